/*
 * Builds the export dialog: a format spinner choosing PNG or JPEG, and a size spinner that either
 * fills the width and height fields from a preset while keeping the image's aspect ratio or
 * reveals those fields for custom entry. Callers read widthVal, heightVal and getSelectedFormat
 * and attach their own handlers for saving to the gallery, sharing and the per-network share
 * buttons through the setter methods. A restored state skips the preset and shows the previously
 * entered dimensions.
 */
package com.ixritec.imageartlab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

public class export_image_dialog extends AlertDialog {

    Spinner format;

    Spinner quality;
    LinearLayout customDims;

    public EditText widthVal;
    public EditText heightVal;
    public Button gallerySaveButton;
    public Button shareButton;
    View dialogLayout;

    public export_image_dialog(Context context, final int originalWidth, final int originalHeight, boolean isRestored, int restoredWidth, int restoredHeight, boolean usePng ) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        // A cloned inflater wrapped in DialogTheme makes save_dialog inflate with that theme.
        Context contextThemeWrapper = new ContextThemeWrapper(context, R.style.DialogTheme);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        dialogLayout = localInflater.inflate( R.layout.save_dialog, null);

        Rect displayRectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        setView( dialogLayout );

        customDims = dialogLayout.findViewById(R.id.dimensions_panel);
        widthVal = dialogLayout.findViewById(R.id.width_val);
        heightVal = dialogLayout.findViewById(R.id.height_val);

        format = dialogLayout.findViewById(R.id.formatSpinner);
        // Position 1 is PNG, the same mapping getSelectedFormat reads back.
        if( usePng )
            format.setSelection(1);

        quality = dialogLayout.findViewById(R.id.qualiySpinner);

        quality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every preset position overwrites both fields from the original size and hides
                // the custom panel; position 1 only shows the panel and leaves the current values
                // to edit.
                switch(position) {
                    case 0:
                        /**
                         * default preset
                         */
                        applyRes( appDefault.DIM_PRESET_DEFAULT, originalWidth, originalHeight );
                        customDims.setVisibility( View.GONE );
                        break;
                    case 1:
                        /**
                         * custom
                         * allow user settings
                         */
                        customDims.setVisibility( View.VISIBLE );
                        break;
                    case 2:
                        /**
                         * low
                          */
                        applyRes( appDefault.DIM_PRESET_LOW, originalWidth, originalHeight );
                        customDims.setVisibility( View.GONE );
                        break;
                    case 3:
                        /**
                         * default preset
                         */
                        applyRes( appDefault.DIM_PRESET_DEFAULT, originalWidth, originalHeight );
                        customDims.setVisibility( View.GONE );
                        break;
                    case 4:
                        /**
                         * high
                         */
                        applyRes( appDefault.DIM_PRESET_HIGH, originalWidth, originalHeight );
                        customDims.setVisibility( View.GONE );
                        break;
                    case 5:
                        /**
                         * very high
                         */
                        applyRes( appDefault.DIM_PRESET_VERY_HIGH, originalWidth, originalHeight );
                        customDims.setVisibility( View.GONE );
                        break;
                    case 6:
                        /**
                         * ultra
                         */
                        applyRes( appDefault.DIM_PRESET_ULTRA, originalWidth, originalHeight );
                        customDims.setVisibility( View.GONE );
                        break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // A fresh dialog starts with the default preset, while a restored one shows the saved
        // dimensions and selects position 1, whose branch does not overwrite the fields.
        if( !isRestored ) {
            applyRes( appDefault.DIM_PRESET_DEFAULT, originalWidth, originalHeight );
        } else {
            setDims( restoredWidth, restoredHeight );
            customDims.setVisibility( View.VISIBLE );
            quality.setSelection(1);
        }

        gallerySaveButton = dialogLayout.findViewById( R.id.saveToGallery );
        shareButton = dialogLayout.findViewById( R.id.saveShare );

    }

    /**
     * The button setters rely on the constructor having looked up the buttons from the layout.
     */
    public void setOnGalleryButtonClicked(View.OnClickListener listener) {
        gallerySaveButton.setOnClickListener( listener );
    }

    public void setOnSocialMediaShare( View.OnClickListener listener ) {
        LinearLayout sNetLayout = dialogLayout.findViewById(R.id.share_buttons_holder);
        // Attaches the same listener to each ImageButton child of the share row; other child views
        // are left untouched.
        for ( int i=0; i <= sNetLayout.getChildCount(); i++) {
            View v = sNetLayout.getChildAt(i);
            if (v instanceof ImageButton) {
                ImageButton currButton = (ImageButton) v;
                currButton.setOnClickListener( listener );
            }
        }
    }

    public void setOnShareButtonClicked(View.OnClickListener listener) {
        shareButton.setOnClickListener( listener );
    }

    /**
     * Writes the given numbers unchanged, with no aspect-ratio adjustment.
     */
    private void setDims( int targetWidth, int targetHeight ) {
        widthVal.setText( ""+targetWidth );
        heightVal.setText( ""+targetHeight );
    }

    /**
     * Sets the longer side to targetRes and scales the shorter side by the same factor,
     * truncating. For 4000x3000 and 1920, width becomes 1920 and height 3000*0.48 = 1440; for
     * 3000x4000 the result is 1440x1920. A square image takes the first branch.
     */
    public void applyRes( int targetRes, int originalWidth, int originalHeight ) {
        // maintain aspect
        if( originalWidth >= originalHeight) {
            widthVal.setText(""+ targetRes);
            heightVal.setText(""+(int)( originalHeight * ( (float)targetRes / originalWidth )));
        } else {
            widthVal.setText(""+(int)( originalWidth * ( (float)targetRes / originalHeight )));
            heightVal.setText(""+ targetRes);
        }
    }
	@Override
	public void onStart() {
		super.onStart();
		// Hides the status bar while the dialog is started.
		if ( getWindow() != null ) {
		    getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
        }
	}

    /**
     * Any spinner position other than 1 gives JPEG.
     */
    public Bitmap.CompressFormat getSelectedFormat() {
        if( format.getSelectedItemPosition() == 1 )
            return Bitmap.CompressFormat.PNG;
        else
            return Bitmap.CompressFormat.JPEG;
    }
}
