/*
 * Shows a dialog for entering a colour either as separate red, green and blue numbers or as a
 * six-digit hex string, with a preview swatch. The three channel fields write into currRedVal,
 * currGreenVal and currBlueVal, which alone define getCurrentColor and the preview, and each real
 * channel change re-renders the hex field. Hex typing only takes effect when the accept button,
 * revealed by a user edit, is pressed: the text is parsed, spread into the channel fields, then
 * reformatted. The programmaticEdit flag separates the dialog's own hex writes from typing, and OK
 * hands the opaque RGB colour to the listener.
 */
package com.ixritec.imageartlab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixritec.imageartlab.controls.widgets.colorButton;

public class colorPickerAdvanced extends AlertDialog {

	/**
	 * Shared by both buttons: cancel only dismisses, while OK reports the colour built from the
	 * stored channels, so hex text that was typed but not accepted is ignored.
	 */
	private DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if( which == DialogInterface.BUTTON_NEGATIVE ) {
				dialog.dismiss();
			} else if( which == DialogInterface.BUTTON_POSITIVE ) {
				onColorSelectedListener.colorPicked( getCurrentColor() );
			}
		}
	};

    View dialogLayout;
    EditText rValue;
    EditText gValue;
    EditText bValue;
    EditText hexValue;
    ImageButton acceptHex;
    colorButton newColorButton;
    /**
     * Channel values kept within 0..255 by commitEditTextValue and setRGBFields; these, not the
     * text fields, are the current colour.
     */
    int currRedVal = 0;
    int currGreenVal = 0;
    int currBlueVal = 0;
    // set before programmatic hex updates so the accept button stays hidden
    boolean programmaticEdit = false;

    public interface ColorPickedListener {
    	public void colorPicked( int newColor );
    }

    /**
     * Receives the chosen colour when OK is pressed; it is called without a null check.
     */
    public final ColorPickedListener onColorSelectedListener;

	protected colorPickerAdvanced(Context context, int currColor, ColorPickedListener onColorSelectedListener ) {
		super(context);

		this.onColorSelectedListener = onColorSelectedListener;

        dialogLayout = getLayoutInflater().inflate( R.layout.color_picker_advanced, null);
        setView( dialogLayout );
		// Both buttons use the same listener, which tells them apart by the which argument.
		setButton( BUTTON_POSITIVE , context.getString( android.R.string.ok), onClickListener );
		setButton( BUTTON_NEGATIVE , context.getString( android.R.string.cancel), onClickListener );

        rValue = dialogLayout.findViewById(R.id.rValue);
        gValue = dialogLayout.findViewById(R.id.gValue);
        bValue = dialogLayout.findViewById(R.id.bValue);
        hexValue = dialogLayout.findViewById(R.id.hexVal);

        acceptHex = dialogLayout.findViewById(R.id.acceptHex);

        // Each channel watcher parses and clamps its text, and only when the value really changed
        // stores it and refreshes the hex field and preview; the equality check keeps the setText
        // calls made by setRGBFields from re-rendering mid-update.
        rValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                int newVal = commitEditTextValue(rValue);
                if( currRedVal != newVal ){
                    currRedVal = newVal;
                    updateHexField();
                }
            }
        });
        gValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                int newVal = commitEditTextValue(gValue);
                if( currGreenVal != newVal ){
                    currGreenVal = newVal;
                    updateHexField();
                }
            }
        });
        bValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                int newVal = commitEditTextValue(bValue);
                if( currBlueVal != newVal ){
                    currBlueVal = newVal;
                    updateHexField();
                }
            }
        });

        hexValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A user keystroke reveals the accept button, while a write from updateHexField
                // instead consumes the flag, so the flag covers exactly one text change.
                if( !programmaticEdit ) {
                    acceptHex.setVisibility(View.VISIBLE);
                } else {
                    programmaticEdit = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        acceptHex.setOnClickListener(view -> {
            String sValue = hexValue.getText().toString();
            int newColor;
            try{
                // Prefixing lets both "FF8800" and "#FF8800" parse; any alpha in an eight-digit
                // value is dropped later because only the RGB channels are stored.
                if (!sValue.startsWith("#") )
                    sValue = "#" + sValue;
                newColor = Color.parseColor( sValue );
            } catch ( IllegalArgumentException e ){
                // Invalid text falls back to the current colour, so the fields below are rewritten
                // with unchanged values and the hex text is restored to match them.
                newColor = getCurrentColor();
                Toast.makeText(getContext(), R.string.invalid_color, Toast.LENGTH_SHORT).show();
            }
            setRGBFields( newColor );
            acceptHex.setVisibility(View.GONE);
            // Rewrites the hex text in canonical form, e.g. "#ff8800" becomes "FF8800", after the
            // accept button is hidden.
            updateHexField( newColor );
        });

        LinearLayout previewLayout = dialogLayout.findViewById(R.id.color_preview_layout);
        LinearLayout.LayoutParams pickerLayoutParams = new LinearLayout.LayoutParams( dpToPixels(40), dpToPixels(40) );
        int marginPixels = dpToPixels(3);
        pickerLayoutParams.rightMargin=marginPixels;pickerLayoutParams.leftMargin=marginPixels;pickerLayoutParams.topMargin=marginPixels;pickerLayoutParams.bottomMargin=marginPixels;
        pickerLayoutParams.gravity = Gravity.CENTER;
        // Preview swatch, inserted first in the preview row and repainted by updateHexField.
        newColorButton = new colorButton(dialogLayout.getContext(), 1, currColor, null,false);
        previewLayout.addView( newColorButton,0, pickerLayoutParams );

        // Channels are set before the hex field so the preview drawn by updateHexField already
        // shows currColor.
        setRGBFields(currColor);
        updateHexField( currColor );
	}

    /**
     * Writes the low 24 bits of newColor as six uppercase hex digits, e.g. 0xFF00A0FF gives
     * "00A0FF", then moves the cursor to the end. Setting the flag first makes the hex watcher
     * treat this setText as internal. The preview is painted from the stored channels rather than
     * newColor, so callers set the channels before calling this.
     */
    public void updateHexField( int newColor ) {
	    programmaticEdit = true;
        String sHex = null;
	    try{
            sHex = String.format("%06X", (0xFFFFFF & newColor));
        } catch( Exception e ) { }
        if( sHex != null ) {
            hexValue.setText(sHex);
            hexValue.setSelection(hexValue.getText().length());
        }
        newColorButton.setDisplayColor( Color.rgb(currRedVal,currGreenVal,currBlueVal) );
    }

    /**
     * Converts density-independent pixels to pixels with the layout's display metrics, so
     * dialogLayout must already be inflated.
     */
    public int dpToPixels( int dp ) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dialogLayout.getResources().getDisplayMetrics());
    }

    public void updateHexField( ) {
	    updateHexField( getCurrentColor() );
    }

    /**
     * Stores all three channels before writing any text, so each field's watcher sees an unchanged
     * value and does not re-render the hex field halfway through.
     */
    public void setRGBFields( int newColor ) {
        currRedVal = Color.red( newColor );
        currGreenVal = Color.green( newColor );
        currBlueVal = Color.blue( newColor );
        gValue.setText( String.valueOf( currGreenVal ) );
        bValue.setText( String.valueOf( currBlueVal ) );
        rValue.setText( String.valueOf( currRedVal ) );
    }

	/**
	 * Parses the field as an int; a parse failure such as empty text gives 0, and out-of-range
	 * numbers are clamped, e.g. "300" to 255 or "-4" to 0. In those cases the text is rewritten
	 * with the clamped number, which fires the field's watcher again with a valid value. A null
	 * box or text returns 0.
	 */
	public int commitEditTextValue( EditText editBox ) {
	    if( editBox != null && editBox.getText() != null ) {
            int newVal = 0;
            boolean noError = true;
            try {
                newVal = Integer.parseInt( editBox.getText().toString() );
            } catch ( Exception e ) {
                noError = false;
            }
            if( !noError || newVal < 0 || newVal > 255 ) {
                newVal = Math.min( newVal, 255 );
                newVal = Math.max(newVal, 0);
                editBox.setText( String.valueOf( newVal ) );
                editBox.setSelection(editBox.getText().length());
            }
            return newVal;
        }
        return 0;
    }

    /**
     * Color.rgb always yields an opaque colour with alpha 255.
     */
    public int getCurrentColor() {
	    return Color.rgb( currRedVal, currGreenVal, currBlueVal );
    }
}
