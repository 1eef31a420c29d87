/*
 * Dialog for editing one piece of text. It opens with the given text in an EditText, asks for the
 * keyboard, and on OK hands non-empty text to onTextChangedListener.onTextDone. Extra buttons
 * clear the text or switch the whole text between upper and lower case, and the up field remembers
 * which case the toggle applied last.
 */
package com.ixritec.imageartlab;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

public class textEditorDialog extends AlertDialog {

    /**
     * Called once with the final text, when OK is pressed and the text is not empty.
     */
    public interface onTextChangedListener {
        public void onTextDone(String text);
    }

    public final onTextChangedListener onTextChangedL;

    public int dpToPixels(int dp) {
        return  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,getContext().getResources().getDisplayMetrics());
    }
    /**
     * True after the toggle last made the text upper case, so the next press lowercases it. It
     * tracks presses rather than the text, so typing after a toggle does not change it.
     */
    boolean up = false;
    public textEditorDialog(Context context, String text, onTextChangedListener textListener) {
        super(context);
        onTextChangedL = textListener;

        View layout = getLayoutInflater().inflate(R.layout.text_editor_dialog,null);
        setView(layout);
        editArea = layout.findViewById(R.id.text_editor_dialog);
        // The padding is 15 raw pixels on each side, not converted from dp.
        editArea.setPadding(10+5,10+5,10+5,10+5);
        editArea.append(text);

        editArea.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    // Once the field gains focus, the keyboard is asked to stay visible.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        final Button cancel_button = layout.findViewById(R.id.Edit_text_Cancel);
        Button confirm_button = layout.findViewById(R.id.Edit_text_Ok);

        confirm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text closes the dialog without calling the listener, so the caller keeps
                // its previous text.
                if (!editArea.getText().toString().isEmpty()) {
                    onTextChangedL.onTextDone(editArea.getText().toString());
                }
                dismiss();
            }
        });

        final ImageButton clear_allBtn = layout.findViewById(R.id.Edit_text_Clear);
        final ImageButton switch_up = layout.findViewById(R.id.Edit_text_switch);

        switch_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (up){
                   // Replacing the text moves the cursor, so its start position is saved and
                   // restored; for example, a cursor after "hel" in "hello" stays after "HEL".
                   int cur_pos = editArea.getSelectionStart();
                   String lowerText = editArea.getText().toString().toLowerCase();
                   editArea.setText(lowerText);
                   editArea.setSelection(cur_pos);
                   up = false;
               }
               else {
                   int cur_pos = editArea.getSelectionStart();
                   String upperString = editArea.getText().toString().toUpperCase();
                   editArea.setText(upperString);
                   editArea.setSelection(cur_pos);
                   up = true;
               }
            }
        });

        clear_allBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing also resets the toggle, so the next press uppercases.
                editArea.getText().clear();
                up = false;
            }
        });

        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        editArea.setFocusable(true);
        editArea.requestFocus();
        // Focus and a forced keyboard request are made in the constructor. Any exception from the
        // service lookup or the request is ignored.
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editArea, InputMethodManager.SHOW_FORCED);
        } catch (Exception e) {

        }
    }

    EditText editArea;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the window is created, its keyboard mode is set to visible and it is made
        // fullscreen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

}
