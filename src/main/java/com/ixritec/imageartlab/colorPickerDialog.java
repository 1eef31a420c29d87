/*
 * Shows a full-screen colour picker dialog built around a ColorPicker view, with saturation, value
 * and alpha sliders, a preview swatch and a text description. The sliders, the
 * pick-from-background dialog and the advanced RGB/hex dialog all push changes into the picker
 * view. Its change listener then pushes the new colour back to every slider, the swatch and the
 * description, so the picker view is the one holder of the colour. OK passes the picker's colour
 * to the listener.
 */
package com.ixritec.imageartlab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixritec.imageartlab.controls.widgets.PickFromBgDialog;
import com.ixritec.imageartlab.controls.widgets.colorButton;

public class colorPickerDialog extends AlertDialog {

	private DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if( which == DialogInterface.BUTTON_NEGATIVE ) {
				dialog.dismiss();
			} else if( which == DialogInterface.BUTTON_POSITIVE ) {
				// Reports the picker's colour as returned by getColor, which is what the swatch
				// and description display.
				onColorSelectedListener.onColorSelected( colorPickerView.getColor() );
			}
		}
	};

    public ColorPicker colorPickerView;
    public interface OnColorSelectedListener {
    	public void onColorSelected(int color);
    }
    View dialogLayout;
    public final OnColorSelectedListener onColorSelectedListener;

	public colorPickerDialog(Context context, int initialColor, OnColorSelectedListener onColorSelectedListener ) {
		super(context);

		this.onColorSelectedListener = onColorSelectedListener;

	    dialogLayout = getLayoutInflater().inflate( R.layout.color_picker_layout, null);
	    setButton( BUTTON_POSITIVE , context.getString( android.R.string.ok), onClickListener );
	    setButton( BUTTON_NEGATIVE , context.getString( android.R.string.cancel), onClickListener );
	    setView( dialogLayout );

	    colorPickerView = dialogLayout.findViewById(R.id.color_picker_view);
	    // The alpha is passed separately from the packed colour value.
	    colorPickerView.setColor(initialColor, Color.alpha(initialColor));

		LinearLayout mainColorPickerLayout = dialogLayout.findViewById(R.id.colorPicker_layout);
		LinearLayout.LayoutParams pickerLayoutParams = new LinearLayout.LayoutParams( dpToPixels(40), dpToPixels(40) );
		int marginPixels = dpToPixels(3);
		pickerLayoutParams.rightMargin=marginPixels;pickerLayoutParams.leftMargin=marginPixels;pickerLayoutParams.topMargin=marginPixels;pickerLayoutParams.bottomMargin=marginPixels;
		// Swatch placed first in the picker row, starting at initialColor and repainted by the
		// change listener below.
		colorButton newColorButton = new colorButton(dialogLayout.getContext(), 1, initialColor, null,false);
		mainColorPickerLayout.addView( newColorButton, 0, pickerLayoutParams );
		TextView colorDescription = dialogLayout.findViewById( R.id.color_info_text );
		// Description starts from initialColor; later updates come only from the picker's change
		// listener.
		colorDescription.setText( describeColor( initialColor ) );

		// slider types: 1 = saturation, 2 = value, 3 = alpha
		final ColorPickerSlider saturationSlider = dialogLayout.findViewById(R.id.saturation_control);
		saturationSlider.initialize(initialColor, 1 );
		saturationSlider.setColorListener(new ColorPickerSlider.colorSliderEvent() {
			@Override
			public void onColorChanged(float fraction) {
				colorPickerView.setSaturation(fraction);
			}
		});

		final ColorPickerSlider valueSlider = dialogLayout.findViewById(R.id.value_control);
		valueSlider.initialize(initialColor, 2 );
		valueSlider.setColorListener(new ColorPickerSlider.colorSliderEvent() {
			@Override
			public void onColorChanged(float fraction) {
				colorPickerView.setValue(fraction);
			}
		});

		final ColorPickerSlider alphaSlider = dialogLayout.findViewById(R.id.alpha_control);
		alphaSlider.initialize(initialColor, 3 );
		alphaSlider.setColorListener(new ColorPickerSlider.colorSliderEvent() {
			@Override
			public void onColorChanged(float fraction) {
				// Converts the slider fraction to an alpha of 0..255, truncated, e.g. 0.5 gives
				// 127.
				colorPickerView.setAlphaVal( (int)(fraction * 255) );
			}
		});

		dialogLayout.findViewById( R.id.pickFromBg ).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new PickFromBgDialog( dialogLayout.getContext(), new PickFromBgDialog.OnColorPickedBg() {
					@Override
					public void colorPicked(int newColor) {
						// A colour picked from the background replaces the picker colour together
						// with its own alpha.
						colorPickerView.setColor( newColor, Color.alpha( newColor ) );
					}
				}).show();
			}
		});

		// Fan-out point: every change in the picker view refreshes all three sliders with the
		// current alpha and HSV, the swatch and the description text.
		colorPickerView.setOnColorChangedListener(new ColorPicker.ColorChangedListener() {
			@Override
			public void colorChange() {
				int newColor = colorPickerView.getColor();
				saturationSlider.setColor( colorPickerView.getAlphaVal(), colorPickerView.getColorHSV() );
				valueSlider.setColor( colorPickerView.getAlphaVal(), colorPickerView.getColorHSV() );
				alphaSlider.setColor( colorPickerView.getAlphaVal(), colorPickerView.getColorHSV() );
				newColorButton.setDisplayColor( newColor );
				colorDescription.setText( describeColor(newColor) );
			}
		});

		dialogLayout.findViewById( R.id.color_advanced ).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                // Opens the RGB/hex dialog seeded with the current colour; the colour it returns
                // is opaque RGB.
                new colorPickerAdvanced( dialogLayout.getContext(), colorPickerView.getColor(), new colorPickerAdvanced.ColorPickedListener() {
					@Override
					public void colorPicked(int newColor) {
						colorPickerView.setColor( newColor );
					}
				}).show();
			}
		});
	}

	/**
	 * Formats as "#RRGGBB - (a,r,g,b)", e.g. 0x80FF0000 gives "#FF0000 - (128,255,0,0)"; the hex
	 * part leaves out alpha, so alpha appears only in the tuple.
	 */
	public String describeColor( int currentColor ) {
		String descriptor;
		try{
			descriptor = String.format("#%06X", (0xFFFFFF & currentColor))
					+ " - (" + Color.alpha(currentColor)
					+ "," + Color.red(currentColor)
					+ "," + Color.green(currentColor)
					+ "," + Color.blue(currentColor)
					+ ")";
		} catch( Exception e ) {
			descriptor = "error";
		}
		return descriptor;
	}

	@Override
	public void onStart() {
		// Once started, the window is stretched to fill the screen and given the fullscreen flag.
		super.onStart();
		if ( getWindow() != null ) {
			getWindow().setLayout( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Converts density-independent pixels to pixels with the layout's display metrics, so
	 * dialogLayout must be inflated first.
	 */
	public int dpToPixels( int dp ) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dialogLayout.getResources().getDisplayMetrics());
	}

}
