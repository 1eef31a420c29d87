/*
 * A feedback dialog that collects a category from a spinner and free text, then hands both to an
 * email app through a mailto send intent. The constructor inflates the layout, wires the OK and
 * Cancel buttons, fills the spinner with three localized labels and focuses the text field with
 * the keyboard raised. OK accepts only messages longer than 15 characters and calls sendMessage,
 * which builds the mail body from getType, getMessage and the info string given at construction. A
 * missing email app or any thrown error is reported with a toast.
 */
package com.ixritec.imageartlab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

public class ContactDialog extends AlertDialog {

    View dialogView;
    Spinner type;
    String info;

    protected ContactDialog(Context context, String info) {
        super(context);
        this.info=info;
        View contactLayout = getLayoutInflater().inflate(R.layout.contact_dialog, null);
        setView(contactLayout);
        contactLayout.findViewById(R.id.contact_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check is strictly greater than 15, so a 15-character message is rejected and
                // a 16-character one is sent; on rejection the dialog stays open.
                if(getMessage().length()>15){
                    sendMessage();
                    // Dismissal runs even when sending fails, because sendMessage catches every
                    // Throwable itself.
                    ContactDialog.this.dismiss();
                }else{
                    Toast.makeText(getContext(), "Message below required length !",Toast.LENGTH_SHORT).show();
                }
            }
        });
        contactLayout.findViewById(R.id.contact_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContactDialog.this.dismiss();
            }
        });
        type=contactLayout.findViewById(R.id.contact_dialog_type);
        // The label order here must match the positions 0, 1 and 2 that getType maps to fixed
        // tags.
        ArrayAdapter<String> typeAdapter=new ArrayAdapter<>(contactLayout.getContext(), android.R.layout.simple_spinner_item,new String[]{contactLayout.getContext().getString(R.string.feedback_bug), contactLayout.getContext().getString(R.string.feedback_idea), contactLayout.getContext().getString(R.string.feedback_question)});
        type.setAdapter(typeAdapter);
        editArea=contactLayout.findViewById(R.id.contact_dialog_content);
        editArea.setPadding(15,15,15,15);
        editArea.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    // Once the field gains focus, the window keeps the soft keyboard visible.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        editArea.setFocusable(true);
        editArea.requestFocus();
        // Any exception while raising the keyboard is ignored, so the dialog is still built
        // without it.
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editArea, InputMethodManager.SHOW_FORCED);
        }catch(Exception e){

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // The dialog window is made fullscreen, hiding the status bar while it shows.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private EditText editArea;

    public String getMessage(){
        // A null text buffer yields an empty string, which then fails the length check.
        return editArea.getText()!=null?editArea.getText().toString():"";
    }

    public String getType(){
        String retType;
        // Positions 0 to 2 give "bug", "idea" and "question"; any other position, including -1
        // when nothing is selected, gives "message".
        switch(type.getSelectedItemPosition()){
            case 0:
                retType="bug";
                break;
            case 1:
                retType="idea";
                break;
            case 2:
                retType="question";
                break;
            default:
                retType="message";
        }
        return retType;
    }

    public void sendMessage(){
        try {
            composeEmail(new String[]{"feedback@contact.example"}, "Feedback For Pixel Art");
        }catch(Throwable th){
            Toast.makeText(getContext(),getContext().getString(R.string.email_load_error),Toast.LENGTH_SHORT).show();
        }
    }

    private void composeEmail(String[] addresses, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // For the first spinner entry the body starts "Feedback (bug) : " followed by a newline, a
        // dash and the message, with the info string appended after blank lines.
        intent.putExtra(Intent.EXTRA_TEXT, "Feedback ("+getType()+") : \n-"+getMessage()+"\n\n\n\nDevice info (don't remove) : "+info);
        // Checking for a handling activity first avoids an exception from startActivity when no
        // email app is installed.
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            getContext().startActivity(intent);
        }else{
            Toast.makeText(getContext(),getContext().getString(R.string.no_email_app),Toast.LENGTH_SHORT).show();

        }
    }
}
