/*
 * A texture picker row with a status label, select and delete buttons, and an options panel
 * holding a keep-ratio toggle and a size slider. The constructor builds the panel, converts the
 * starting size into slider progress with the inverse mapping for shape or non-shape mode, and
 * forwards toggle and slider changes to the optional listener. setImagePath shows whether the
 * texture is valid and hides the delete button and the options panel when it is not. Tapping the
 * label does the same as tapping the select button.
 */
package com.ixritec.imageartlab.controls.widgets;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixritec.imageartlab.ImageInfo.ImageSource;
import com.ixritec.imageartlab.R;
import com.ixritec.imageartlab.controls.SeekBar.DiscreteSeekBar;
import com.ixritec.imageartlab.controls.functions.uniformScale;

public class textureSelector extends LinearLayout {

    //views
    TextView textureName;
    /**
     * textureSelect and textureDelete come from the inflated layout; their click handlers are
     * supplied by the caller through the two setter methods.
     */
    ImageButton textureDelete, textureSelect;
    /**
     * Holds the option views built in code; it is added to the layout's content container and
     * hidden together with the delete button.
     */
    LinearLayout addHere;

    textureSelectorInterface selectorInterface = null;

    public textureSelector(final Context context, boolean useShape, ImageSource sourceTexture, boolean keepRatio, int textureSize, textureSelectorInterface listener) {
        super(context);

        //initialize
        inflate(getContext(), R.layout.texture_selector, this);
        // Sizes are handled in tenths of the caller's scale: the label shows textureSize * 10, and
        // the slider value is derived from the same figure.
        final int realSizeInSliderScale = textureSize*10;
        // useShape picks which pair of mappings converts between size and slider progress; the
        // same choice is used in the slider callback.
        final int sliderProgress = useShape? uniformScale.textureSizeShapeInverse(realSizeInSliderScale) : uniformScale.textureSizeInverse(realSizeInSliderScale);

        addHere = new LinearLayout(getContext());
        addHere.setOrientation(VERTICAL);

        //views
        textureName = findViewById(R.id.textureName);
        textureSelect = findViewById(R.id.textureSelect);
        textureDelete = findViewById(R.id.textureDelete);


        selectorInterface = listener;
        // Tapping the name runs whatever click listener is set on the select button, so both act
        // the same.
        textureName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                textureSelect.performClick();
            }
        });

        //prepare image path
        setImagePath(sourceTexture);

        //prepare controls
        section_title titleOptions = new section_title(getContext(), getContext().getString(R.string.option_title_appearance));

        option_label labelKeepRatio = new option_label(getContext(), getContext().getString(R.string.option_label_maintain_ratio), false, 0, option_label.SUFFIX_TYPE_NOTHING);

        // Each change is forwarded only when a listener was supplied.
        option_toggle toggleKeepRatio = new option_toggle(getContext(), keepRatio, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listener !=null)
                    listener.maintainChanged(isChecked);
            }
        });

        option_label labelTextureSize = new option_label(getContext(), getContext().getString(R.string.action_resize), true, textureSize * 10, option_label.SUFFIX_TYPE_PERCENTAGE);
        // The slider only runs from 1 to 17; each position maps to a size through the uniformScale
        // functions.
        slider_ui sliderTextureSize = new slider_ui(getContext(), 1, 17, sliderProgress);
        sliderTextureSize.toggleBubble(false);

        //add components
        addHere.addView(titleOptions);
        addHere.addView(labelKeepRatio);
        addHere.addView(toggleKeepRatio);
        addHere.addView(labelTextureSize);
        addHere.addView(sliderTextureSize);
        ((LinearLayout)findViewById(R.id.contentGoesHere)).addView(addHere);


        //set callback
        sliderTextureSize.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // The label gets the full size, but the listener gets it divided by 10 using
                // integer division. If the mapping returns 57, the label shows 57 and the listener
                // receives 5.
                final int size = useShape? uniformScale.textureSizeShape(value) :uniformScale.textureSize(value);
                labelTextureSize.setValue(size);
                if (listener != null)
                    listener.scaleChanged(size/10);
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });
    }

    public void setNewTextureOnClick(OnClickListener listener){
        textureSelect.setOnClickListener(listener);
    }

    public void setDeleteTextureOnClick(OnClickListener listener){
        textureDelete.setOnClickListener(listener);
    }

    /**
     * One flag controls the delete button, its separator and the options panel, so the options
     * show only while a texture can be deleted.
     */
    public void toggleDeleteButton(boolean canDelete){
        findViewById(R.id.textureDeleteSeparator).setVisibility(canDelete?VISIBLE:GONE);
        textureDelete.setVisibility(canDelete?VISIBLE:GONE);
        addHere.setVisibility(canDelete?VISIBLE:GONE);
    }

    public void setImagePath(ImageSource sourceTexture) {

        // checkValid is called here and again for the visibility toggle below.
        if (sourceTexture.checkValid()) {
            textureName.setText(getContext().getString(R.string.texture_selected));
        } else {
            textureName.setText(getContext().getString(R.string.texture_no_texture));
        }
        toggleDeleteButton(sourceTexture.checkValid());
    }

    public interface textureSelectorInterface {
        void maintainChanged(boolean maintained);
        void scaleChanged(int scale);
    }
}
