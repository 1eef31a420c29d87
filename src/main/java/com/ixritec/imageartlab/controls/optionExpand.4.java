package com.ixritec.imageartlab.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import androidx.fragment.app.Fragment;
import com.ixritec.imageartlab.GradientMaker;
import com.ixritec.imageartlab.ImageInfo.ImageSource;
import com.ixritec.imageartlab.MainActivity;
import com.ixritec.imageartlab.R;
import com.ixritec.imageartlab.ShapeObject.BoundedShape;
import com.ixritec.imageartlab.ShapeObject.ShapeComponent;
import com.ixritec.imageartlab.TextObject.TextComponent;
import com.ixritec.imageartlab.controls.SeekBar.DiscreteSeekBar;
import com.ixritec.imageartlab.controls.widgets.option_label;
import com.ixritec.imageartlab.controls.widgets.slider_ui;
import com.ixritec.imageartlab.controls.widgets.unifiedColor_selector;
import com.ixritec.imageartlab.textContainer;

/**
 * Fragment that routes option-panel controls to the host MainActivity held in callback. Most
 * handlers read callback without a null check, so they only work while attached to a MainActivity.
 */
public class optionExpand extends Fragment {

    public MainActivity callback;
    View v;
    ImageButton resetAbility;

    boolean cancelled = false;

    public void onHueChanged(option_label hue_valueLabel, DiscreteSeekBar seekBar, int value,
                             boolean fromUser) {
        callback.bg_layout.setHue(value);
        hue_valueLabel.setValue(value);
    }

    public void onShapeLabelSelected(option_label radius_valueLabel, slider_ui shapeRadiusSlider,
                                     BoundedShape.ShapeLabel selectedShape) {

        callback.shapesCreatorTool.setShape(selectedShape, false, true);

        // The corner radius applies only to rect, so its label and slider are shown just for that
        // shape and hidden (GONE) otherwise.
        radius_valueLabel.setVisibility(((selectedShape == BoundedShape.ShapeLabel.rect) ?
                View.VISIBLE : View.GONE));
        // The slider copies the label's visibility so the two never disagree, and it restarts at 0
        // on every shape change.
        shapeRadiusSlider.setVisibility(radius_valueLabel.getVisibility());
        shapeRadiusSlider.setBarValue(0);

    }

    public void onBorderRadiusChanged(option_label radius_valueLabel, DiscreteSeekBar seekBar,
                                      int value, boolean fromUser) {
        radius_valueLabel.setValue(value);
        callback.shapesCreatorTool.setBorderRadius(value);
    }

    public void onOpacityChanged(option_label opacity_valueLabel, DiscreteSeekBar seekBar,
                                 int value, boolean fromUser) {
        opacity_valueLabel.setValue(value);
        callback.shapesCreatorTool.setOpacity(value);
    }

    /**
     * Fill types other than TYPE_COLOR or TYPE_GRADIENT change nothing, but the background is
     * still redrawn.
     */
    public void onFillChosen(int fillType, int fillColor,
                             GradientMaker.GradientFill fill) {
        if (fillType == unifiedColor_selector.TYPE_COLOR) {
            callback.shapesCreatorTool.setFillColor(fillColor);
        } else if (fillType == unifiedColor_selector.TYPE_GRADIENT) {
            callback.shapesCreatorTool.setFillGradient(fill);
        }
        callback.updateBackground();
    }

    public void onStrokeWidthChanged(option_label width_valueLabel, DiscreteSeekBar seekBar,
                                     int value, boolean fromUser) {
        width_valueLabel.setValue(value);
        callback.shapesCreatorTool.setStroke_width(value);
    }

    public void onStrokeAlphaChanged(option_label alpha_valueLabel, DiscreteSeekBar seekBar,
                                     int value, boolean fromUser) {
        alpha_valueLabel.setValue(value);
        callback.shapesCreatorTool.setStroke_alpha(value);
    }

    public void onStrokeColorChosen(int fillType, int fillColor,
                                    GradientMaker.GradientFill fill) {
        if (fillType == unifiedColor_selector.TYPE_COLOR) {
            callback.shapesCreatorTool.setStroke_colorFill(fillColor);
        } else if (fillType == unifiedColor_selector.TYPE_GRADIENT) {
            callback.shapesCreatorTool.setStroke_gradientFill(fill);
        }
        callback.updateBackground();
    }

    public void onStrokeBlurChanged(option_label blur_valueLabel, DiscreteSeekBar seekBar,
                                    int value, boolean fromUser) {
        blur_valueLabel.setValue(value);
        callback.shapesCreatorTool.setStroke_blur(value);
    }

    public void onStrokeCapChosen(int strokeCapType) {
        // 2 gives SQUARE and 1 gives BUTT; any other value, including out-of-range ones, falls
        // back to ROUND.
        Paint.Cap strokeCap = (strokeCapType == 2) ? Paint.Cap.SQUARE :
                (strokeCapType == 1) ? Paint.Cap.BUTT :
                        Paint.Cap.ROUND; //round by default
        callback.shapesCreatorTool.setStrokeCap(strokeCap);
    }

    /**
     * Every effects slider sends all four slider values together, so the shape always gets a
     * complete effect set, not just the one that moved.
     */
    public void onEffectsSliderChanged1(option_label blur_valueLabel,
                                        slider_ui slider1, slider_ui slider2, slider_ui slider3,
                                        slider_ui slider4, DiscreteSeekBar seekBar,
                                        int value, boolean fromUser) {
        blur_valueLabel.setValue(value);
        getSelectedShape().setEffects(slider1.getBarValue(), slider2.getBarValue(),
                slider3.getBarValue(), slider4.getBarValue());
    }

    public void onEffectsSliderChanged2(option_label blur_valueLabel,
                                        slider_ui slider1, slider_ui slider2, slider_ui slider3,
                                        slider_ui slider4, DiscreteSeekBar seekBar,
                                        int value, boolean fromUser) {
        blur_valueLabel.setValue(value);
        getSelectedShape().setEffects(slider1.getBarValue(), slider2.getBarValue(),
                slider3.getBarValue(), slider4.getBarValue());
    }

    public void onEffectsSliderChanged3(option_label blur_valueLabel,
                                        slider_ui slider1, slider_ui slider2, slider_ui slider3,
                                        slider_ui slider4, DiscreteSeekBar seekBar,
                                        int value, boolean fromUser) {
        blur_valueLabel.setValue(value);
        getSelectedShape().setEffects(slider1.getBarValue(), slider2.getBarValue(),
                slider3.getBarValue(), slider4.getBarValue());
    }

    public void onEffectsSliderChanged4(option_label blur_valueLabel,
                                        slider_ui slider1, slider_ui slider2, slider_ui slider3,
                                        slider_ui slider4, DiscreteSeekBar seekBar,
                                        int value, boolean fromUser) {
        blur_valueLabel.setValue(value);
        getSelectedShape().setEffects(slider1.getBarValue(), slider2.getBarValue(),
                slider3.getBarValue(), slider4.getBarValue());
    }

    public void onEffectsSet(int effect1, int effect2, int effect3, int effect4) {
        getSelectedShape().setEffects(effect1, effect2, effect3, effect4);
    }


    public void onShapeOpacityChanged(option_label blur_valueLabel, DiscreteSeekBar seekBar,
                                      int value, boolean fromUser) {
        blur_valueLabel.setValue(value);
        ShapeComponent shape = getSelectedShape();
        shape.setShapeOpacity(value);
    }


    public void onTextSizeShown(slider_ui textSizeSlider) {
        TextComponent text = getSelectedText();
        float textSize = text.getTextSize();
        // The float size is truncated for the slider, so 17.9 shows as 17.
        textSizeSlider.setBarValue((int) textSize);


    }

    public void onPerspectiveSet(PointF tl, PointF tr, PointF bl, PointF br) {
        getSelectedText().setPerspectivePoints(tl, tr, bl, br);

    }

    public ScrollView getScroller() {
        return (ScrollView) v.findViewById(R.id.scrollView);
    }

    private void setLParamMargin(LinearLayout.LayoutParams lParam, int newMargin) {
        setLParamMarginHor(lParam, newMargin);
        setLParamMarginVer(lParam, newMargin);
    }

    private void setLParamMarginHor(LinearLayout.LayoutParams lParam, int newMargin) {
        lParam.leftMargin = newMargin;
        lParam.rightMargin = newMargin;
    }

    private void setLParamMarginVer(LinearLayout.LayoutParams lParam, int newMargin) {
        lParam.topMargin = newMargin;
        lParam.bottomMargin = newMargin;
    }

    /**
     * Maps the 0..255 alpha channel to 0..100; alpha 128 gives 50.
     */
    private int alphaPercentFromColor(int colorVar) {
        return toPercent(Color.alpha(colorVar), 255);
    }

    /**
     * Returns null when there is no callback or no text container.
     */
    public TextComponent getSelectedText() { // gets from callback
        if (callback == null || callback.textContain == null) {
            return null;
        }
        return callback.textContain.getCurrentText();
    }

    public ShapeComponent getSelectedShape() { // gets from callback
        if (callback == null || callback.textContain == null) {
            return null;
        }
        return callback.textContain.getCurrentShape();
    }

    private ShapeComponent createDummyShape() {
        return new ShapeComponent(v.getContext(), ShapeComponent.SHAPE_TYPE_STICKER,
                new ImageSource(), 2, 2, "dummyS");
    }

    private TextComponent createDummyText() {
        return new TextComponent(v.getContext(), Color.BLACK, "dummyT");
    }

    public textContainer getTextContainer() {
        return callback.textContain;
    }

    /**
     * The cast truncates, so 10 dp at density 2.75 gives 27 px, not 28.
     */
    public int dpToPixels(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    /**
     * Integer math truncates: 128 gives 12800 / 255 = 50.
     */
    public int colorToPercent(int color) {
        return color * 100 / 255;
    }

    /**
     * Also truncates: 50 gives 12750 / 100 = 127, so 128 round-trips to 127.
     */
    public int percentToColor(int percent) {
        return percent * 255 / 100;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Marks the fragment as finished before the host is told editing is done.
        cancelled = true;
        if (getLifecycleActivity() != null) {
            ((MainActivity) getLifecycleActivity()).doneEditing();
        }
        // Methods that read v (getScroller, the dummy creators) only work while it holds the view.
        v = null;
    }


    @Override
    public void onAttach(Context context) {
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        // callback is set only when the activity is a MainActivity; a non-Activity context leaves
        // it unchanged.
        if (activity != null) {
            callback = MainActivity.class.isAssignableFrom(activity.getClass()) ? (MainActivity) activity : null;
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Shows the reset button and replaces any earlier listener; resetAbility must already be
     * bound.
     */
    public void setResetAbility(View.OnClickListener onClick) {
        resetAbility.setVisibility(View.VISIBLE);
        resetAbility.setOnClickListener(onClick);
    }

    /**
     * Computed in float and truncated: toNum(255, 50) is 127.5, which becomes 127.
     */
    public int toNum(int maxNum, int percentToNum) {
        return (int) (((float) maxNum * (float) (percentToNum)) / 100.0f);
    }

    // convert a number to percent value
    public int toPercent(int num, int maxNum) {
        // maxNum 0 gives a float Infinity or NaN, which the int cast turns into Integer.MAX_VALUE
        // or 0, with no exception thrown.
        return (int) (((float) (num) / (float) maxNum) * 100.0f);
    }


}
