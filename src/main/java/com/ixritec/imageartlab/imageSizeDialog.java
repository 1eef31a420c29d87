/*
 * Shows an alert dialog for choosing an output width and height, with a spinner of fixed presets,
 * two number fields and a label showing the reduced aspect ratio. The constructor fills the fields
 * from the given size before it attaches the text watchers. After that, edits and preset picks
 * flow through commitValue into currWidth and currHeight, and then into updateAspect. Pressing OK
 * passes the current size and the keep-crop switch state to the imageSizeListener. The caller can
 * hide the switch row, but its state is still read.
 */
package com.ixritec.imageartlab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

public class imageSizeDialog extends AlertDialog {

    Spinner preset_spinner;
    private final TextView text_aspect_info;
    private final EditText edit_image_width;
    private final EditText edit_image_height;
    /**
     * Reduced form of currWidth:currHeight, recomputed by updateAspect; the constructor's raw w
     * and h are replaced by it at once.
     */
    int aspectX = 1;
    int aspectY = 1;
    /**
     * The size reported on OK; whenever it comes from the text fields it is at least 1.
     */
    int currHeight = 1;
    int currWidth = 1;
    SwitchCompat keepCropSwitch;
    /**
     * Field initializers run after super(context) and before the constructor body, so the layout
     * already exists when setView and findViewById use it.
     */
    View dialogLayout = getLayoutInflater().inflate(R.layout.image_size_dialog,null);

    protected imageSizeDialog(Context context, boolean showKeepCropSwitch, int w, int h, imageSizeListener listener) {
        super(context);
        this.setView(dialogLayout);
        this.listener = listener;
        this.setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), onClickListener);
        this.setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), onClickListener);
        currWidth = w;
        currHeight = h;

        preset_spinner = dialogLayout.findViewById(R.id.aspectSpinner);

        text_aspect_info = dialogLayout.findViewById(R.id.image_size_aspect);
        edit_image_width = dialogLayout.findViewById(R.id.image_size_width);
        edit_image_height = dialogLayout.findViewById(R.id.image_size_height);
        aspectX = w;
        aspectY = h;
        // The watchers are not attached yet, so filling the fields here does not send them back
        // through commitValue.
        updateAspect();
        updateTextFieldsVal();

        // Selecting a preset applies its size
        preset_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 changes nothing, so selecting the first entry leaves the caller's
                // size as given.
                applyPreset(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        edit_image_width.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change reparses the whole field; an empty field counts as 100 until a
                // number is typed.
                currWidth = commitValue(s);
                updateAspect();
            }
        });


        edit_image_height.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                currHeight = commitValue(s);
                updateAspect();
            }
        });

        // The switch is looked up even when its holder is hidden, because the OK handler always
        // reads it.
        keepCropSwitch = dialogLayout.findViewById(R.id.keep_crop);
        dialogLayout.findViewById(R.id.keep_crop_holder).setVisibility(showKeepCropSwitch ? View.VISIBLE : View.GONE);
    }

    /**
     * Falls back to 100 for null or unparsable text, such as empty text or a number too large for
     * int, then clamps to at least 1: "abc" gives 100, "0" or "-5" gives 1, and "640" gives 640.
     */
    public int commitValue(Editable s){
        int out = 100;
        if (s==null) return out;
        try{
            out = Integer.parseInt(s.toString());
        }catch (Exception ignored){}
        return Math.max(1,out);
    }

    public void updateTextFieldsVal(){
        edit_image_width.setText(String.valueOf(currWidth));
        edit_image_height.setText(String.valueOf(currHeight));
        // Moves each cursor to the end of its new text.
        edit_image_height.setSelection(edit_image_height.getText().length());
        edit_image_width.setSelection(edit_image_width.getText().length());
    }


    /**
     * Setting the text fires both watchers, which store the same values again through commitValue
     * before this method's own updateAspect runs.
     */
    public void setSize(int width,int height){
        currWidth = width;
        currHeight = height;
        edit_image_width.setText(String.valueOf(width));
        edit_image_height.setText(String.valueOf(height));
        edit_image_height.setSelection(edit_image_height.getText().length());
        edit_image_width.setSelection(edit_image_width.getText().length());
        updateAspect();

    }


    /**
     * Maps a spinner position to a fixed size, and positions without a case keep the current size
     * as custom does. setSize runs only when the size changes: from 800x600, position 4 gives
     * 1280x720 and the label becomes 16:9.
     */
    public void applyPreset(int presetID){
        int newWidth = currWidth;
        int newHeight = currHeight;

        switch (presetID) {
            case 0: break; //custom
            case 1: newWidth = 1024; newHeight = 1024; break;
            case 2: newWidth = 1024; newHeight = 1024; break;
            case 3: newWidth = 2560; newHeight = 1440; break;
            case 4: newWidth = 1280; newHeight = 720; break;
            case 5: newWidth = 981; newHeight = 363; break;
            case 6: newWidth = 2120; newHeight = 1192; break;
            case 7: newWidth = 1500; newHeight = 500; break;
            case 9: newWidth = 1080; newHeight = 1080; break;
            case 8: newWidth = 1080; newHeight = 1920; break;
            case 10: newWidth = 236; newHeight = 500; break;
        }

        if (newHeight!=currHeight||newWidth!=currWidth){
                setSize(newWidth, newHeight);
        }

    }



    public void updateAspect(){
        // With 1920 and 1080 the common divisor is 120, giving 16:9.
        int[] ratio = asFraction(currWidth,currHeight);
        aspectX = ratio[0];
        aspectY = ratio[1];
        String out = aspectX+":"+aspectY;
        text_aspect_info.setText(out);
    }
    /**
     * Euclid's algorithm: gcm(1920,1080) steps through (1080,840), (840,240), (240,120) and
     * (120,0), and returns 120.
     */
    public static long gcm(long a, long b) {
        return b==0 ? a : gcm(b, a%b);
    }
    public static int[] asFraction(long a, long b) {
        long gcm = gcm(a, b);
        return new int[]{(int)(a / gcm), (int)(b / gcm)};
    }

    imageSizeListener listener = null;

    public interface imageSizeListener{
        void onSizePicked(int width,int height, boolean keepCrop);
    }

    private DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The negative button dismisses; the positive button hands the size and switch state
            // to the listener when one is set.
            if (which == DialogInterface.BUTTON_NEGATIVE)
                dialog.dismiss();
            else if (which == DialogInterface.BUTTON_POSITIVE)
                if (listener!=null)
                    listener.onSizePicked(currWidth,currHeight,keepCropSwitch.isChecked());
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fullscreen is requested before super.onCreate; if flagging the window throws, the stack
        // trace is printed and the dialog still opens.
        try {  this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);

    }
}
