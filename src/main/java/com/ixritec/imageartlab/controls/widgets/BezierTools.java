/*
 * Builds the bezier editing panel. It inflates a layout, then wires the mode selector, the
 * navigation and action buttons and, outside mask mode, the fill and stroke controls, so that user
 * changes reach one OnBezierToolsAction listener. The host calls updateFor when the selected
 * bezier changes, to load that bezier's values into the controls. It calls updateActionsVisibility
 * when the point selection changes, to show only the actions that apply. Scale and rotate swap in
 * a secondary panel holding a slider that is built on first use; OK or cancel swaps back, restores
 * the saved scroll offset and calls commitTransform with true or false.
 */
package com.ixritec.imageartlab.controls.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.ixritec.imageartlab.GradientMaker;
import com.ixritec.imageartlab.R;
import com.ixritec.imageartlab.ShapeObject.BezierPanel;
import com.ixritec.imageartlab.ShapeObject.FillInfo;
import com.ixritec.imageartlab.ShapeObject.customBezier;
import com.ixritec.imageartlab.appDefault;
import com.ixritec.imageartlab.commonFuncs;
import com.ixritec.imageartlab.controls.SeekBar.DiscreteSeekBar;
import com.ixritec.imageartlab.controls.SegmentedSelector;
import com.ixritec.imageartlab.controls.functions.uniformScale;

import java.util.ArrayList;

/**
 * The panel is its own click listener for the navigation and action buttons, while the sliders and
 * selectors get anonymous listeners that forward to the same callback object.
 */
public class BezierTools extends LinearLayout implements View.OnClickListener{

    SegmentedSelector capSelector;
    /**
     * Color button with its stroke disabled, used to show the 1-based index of the selected bezier
     * as a number.
     */
    colorButton currBezier;
    SegmentedSelector bezierMode;
    View removePButton, divideButton,scaleButton,rotButton,openPathButton,closePathButton;
    View fillOptions,strokeOptions;
    ViewGroup navigationOptions,primaryOptions,secondaryOptions;
    LinearLayout scaleOptions,rotateOptions;
    /**
     * Fixed at construction; it decides which segments the mode selector has, whether fill and
     * stroke controls are built and whether the path open and close buttons can appear.
     */
    boolean maskMode;
    OnBezierToolsAction listener = null;//callbacks for tool actions
    /**
     * The fill and stroke controls stay null in mask mode, and the scale and rotate sliders stay
     * null until first opened, which is why updateFor checks each one for null.
     */
    unifiedColor_selector fill_color_selector;
    slider_ui fill_opacity;
    unifiedColor_selector stroke_color_selector;
    slider_ui stroke_width,stroke_opacity;
    slider_ui scaleSlider,rotSlider;
    /**
     * Scroll offset of the outer ScrollView, saved when the secondary panel opens and scrolled
     * back to when it closes.
     */
    int oldScroll = 0;


    public BezierTools(Context context, final OnBezierToolsAction listener,boolean maskMode) {
        super(context);
        this.maskMode = maskMode;
        // Must run before every findViewById below, since all looked-up views come from this
        // layout attached to this view.
        inflate(context,R.layout.bezier_tools,this);//adding view from xml
        this.listener = listener;
        currBezier = new colorButton(context,unifiedColor_selector.TYPE_COLOR, ContextCompat.getColor(context,R.color.blue_normal),null,false);
        currBezier.disableStroke();
        currBezier.toggleNumberView(true);
        ((ViewGroup)findViewById(R.id.bezier_cHolder)).addView(currBezier);


        ((ViewGroup)findViewById(R.id.mode_labelH)).addView(new option_label(context,getContext().getString(R.string.bezier_mode),false,0,option_label.SUFFIX_TYPE_NOTHING));
        ((ViewGroup)findViewById(R.id.actions_labelH)).addView(new option_label(context,getContext().getString(R.string.actions_option),false,0,option_label.SUFFIX_TYPE_NOTHING));
        bezierMode = findViewById(R.id.bezierModes);
        // Mask mode has two segments, drag and move; otherwise there are three: add, drag, move.
        if(maskMode)
            bezierMode.addItems(new int[]{R.drawable.drag,R.drawable.move24});
        else
            bezierMode.addItems(new int[]{R.drawable.add_node,R.drawable.drag,R.drawable.move24});
        bezierMode.setListener(new SegmentedSelector.OnSegmentedSelect() {
            @Override
            public void selected(int item) {
                if(listener == null)
                    return;
                // Outside mask mode, index 0 maps to addP, 1 to dragP and 2 to moveB, so tapping
                // the middle segment sends dragP.
                if(!maskMode)
                    listener.setCurrMode(item == 2 ? BezierPanel.BezierMode.moveB : (item == 0 ? BezierPanel.BezierMode.addP : BezierPanel.BezierMode.dragP));
                else
                    //item : 0 dragP ,1 moveBezier
                    listener.setCurrMode(item == 1 ? BezierPanel.BezierMode.moveB : BezierPanel.BezierMode.dragP);
            }
        });

        // The fill and stroke holders get generated controls only outside mask mode; in mask mode
        // the slider and selector fields remain null.
        if(!maskMode){
            addFillOptions(findViewById(R.id.bezier_fillH));
            addStrokeOptions(findViewById(R.id.bezier_strokeH));
        }

        openPathButton = findViewById(R.id.bezier_unclose);
        closePathButton = findViewById(R.id.bezier_close);
        // Mask mode hides close path here; the open path button is hidden later by updateFor and
        // updateActionsVisibility, whose conditions include !maskMode.
        if(maskMode)closePathButton.setVisibility(GONE);

        fillOptions = findViewById(R.id.bezier_fillH);
        strokeOptions = findViewById(R.id.bezier_strokeH);

        navigationOptions = findViewById(R.id.bezier_navigationH);
        removePButton = findViewById(R.id.bezier_n_delete);
        divideButton = findViewById(R.id.bezier_divide);
        scaleButton = findViewById(R.id.bezier_scale);
        rotButton = findViewById(R.id.bezier_rotate);

        // Every ImageButton child of the navigation group gets this listener, as do the separately
        // listed action views; onClick then dispatches on the view id.
        addButtonsListeners(navigationOptions,removePButton,divideButton,closePathButton,openPathButton,scaleButton,rotButton);

        final ImageButton ok = findViewById(R.id.bezierActionOK);
        final ImageButton cancel = findViewById(R.id.bezierActionCancel);
        ok.setColorFilter(appDefault.blueHighlightColor);
        cancel.setColorFilter(appDefault.blueHighlightColor);

        // primaryOptions and secondaryOptions are assigned at the end of the constructor; these
        // handlers read them only when clicked, after construction has finished.
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                primaryOptions.setVisibility(VISIBLE);
                secondaryOptions.setVisibility(GONE);
                restoreScroll();
                if(listener != null)listener.commitTransform(true);

            }
        });
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                primaryOptions.setVisibility(VISIBLE);
                secondaryOptions.setVisibility(GONE);
                restoreScroll();
                if(listener != null)listener.commitTransform(false);
            }
        });
        primaryOptions = findViewById(R.id.bezierMainControls);
        secondaryOptions = findViewById(R.id.bezierSecondControls);
        scaleOptions = findViewById(R.id.bezierScaleControls);
        rotateOptions = findViewById(R.id.bezierRotateControls);
    }

    /**
     * The range check also covers an empty list, where size()-1 is -1 and every index is rejected,
     * so nothing is updated.
     */
    public void updateFor(int currSelected, ArrayList<customBezier> beziers){//called when selected index changed
        if(currSelected <0 || currSelected > beziers.size()-1)
            return;

        customBezier b = beziers.get(currSelected);
        currBezier.setNumberToView(currSelected+1);// 1 based

        // Open and close are offered only for beziers with more than one action and outside mask
        // mode; open for a closed contour, close for an open one.
        openPathButton.setVisibility(b.actions.count() >1 && b.closedContour && !maskMode? VISIBLE: GONE);
        closePathButton.setVisibility(b.actions.count() >1&&!b.closedContour && !maskMode? VISIBLE: GONE);


        // Fill applies only to closed contours, so the fill controls are loaded only when that
        // holder was just made visible.
        fillOptions.setVisibility(b.closedContour? VISIBLE: GONE);
        FillInfo fi = b.getFillOptions();
        if(fillOptions.getVisibility() == VISIBLE) {
            if(fill_color_selector != null)fill_color_selector.setParamsQuietly(fi.getFill_type(),fi.getFill_color(),fi.getFill_gradient());
            // Alpha 0-255 becomes a truncated percentage, e.g. alpha 128 gives 50.19, stored as
            // 50.
            if(fill_opacity != null)
                fill_opacity.setBarValue((int)((b.fillAlpha/255.0f)*100));//map to 0-100
        }

        // This method never changes the stroke holder's visibility, so it only reflects what the
        // layout or addStrokeOptions set.
        if(strokeOptions.getVisibility() == VISIBLE) {
            if(stroke_color_selector != null)stroke_color_selector.setParamsQuietly(fi.getStroke_type(),fi.getStroke_color(),fi.getStroke_gradient());
            if(stroke_opacity != null)
                stroke_opacity.setBarValue((int) ((b.strokeAlpha / 255.0f) * 100));//map to 0-100
            if(stroke_width != null)
                stroke_width.setBarValue(b.getFillOptions().getStroke_width());
            if(capSelector != null){
                Paint.Cap strokeCap = b.getFillOptions().getStroke_cap();
                // Index follows the cap selector's item order; a cap other than SQUARE or BUTT
                // selects round.
                capSelector.setSelected(strokeCap == Paint.Cap.SQUARE ? 2 : (strokeCap == Paint.Cap.BUTT ?1:0));//0 round, 1 butt, 2 square
            }
        }
        if(scaleSlider != null){
            // scaleBezierInverse turns the bezier's stored scale back into a slider position, the
            // reverse of the scaleBezier mapping used when the slider moves.
            scaleSlider.setBarValue(uniformScale.scaleBezierInverse(b.getCurrScale()));
        }
        if(rotSlider != null){
            rotSlider.setBarValue(b.getCurrRot());//map to -180 180 ,degrees
        }

    }

    /**
     * Divide is shown unless invert is set, and then only when the selected point is not the last
     * one or the path is closed; rotate and scale need at least two selected points.
     */
    public void updateActionsVisibility(int selectedPcount,boolean isLastSelected,boolean isClosedPath,boolean invert){
        divideButton.setVisibility(!invert && (!isLastSelected || isClosedPath) ? VISIBLE: GONE);//divide
        rotButton.setVisibility(selectedPcount > 1? VISIBLE: GONE);//rotate
        scaleButton.setVisibility(selectedPcount > 1? VISIBLE: GONE);//scale
        closePathButton.setVisibility(selectedPcount > 1&&!isClosedPath && !maskMode? VISIBLE: GONE);
        openPathButton.setVisibility(selectedPcount > 1&&isClosedPath && !maskMode? VISIBLE: GONE);
    }

    public void setMode(BezierPanel.BezierMode mode){
        // The indices follow the non-mask segment order (add 0, drag 1, move 2), one less in mask
        // mode, which has no add segment. The listener is also notified directly.
        bezierMode.setSelected((mode == BezierPanel.BezierMode.addP ? 0:(mode == BezierPanel.BezierMode.dragP? 1:2)) - (maskMode ? 1 : 0));
        if(listener != null)listener.setCurrMode(mode);
    }

    /**
     * Only direct ImageButton children of vg are wired; other child types and nested buttons are
     * skipped unless passed in views.
     */
    private void addButtonsListeners(ViewGroup vg,View... views){
        for(int a =0;a<vg.getChildCount();a++)
            if(vg.getChildAt(a) instanceof ImageButton)
                vg.getChildAt(a).setOnClickListener(this);
        for(View v:views)
            v.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // With no listener every click is ignored, including scale and rotate, whose secondary
        // panels then do not open.
        if(listener == null)return;
        switch (view.getId()){
            case R.id.bezier_next:listener.selectNextBezier();
                break;
            case R.id.bezier_prev:listener.selectPrevBezier();
                break;
            case R.id.bezier_add:listener.addNew();
                break;
            case R.id.bezier_duplicate:listener.copySelected();
                break;
            case R.id.bezier_remove:listener.removeSelectedBezier();
                break;
            case R.id.bezier_n_delete:listener.removeSelectedPoint();
                break;
            case R.id.bezier_close:listener.closeSelected();
                break;
            case R.id.bezier_unclose:listener.openSelected();
                break;
            case R.id.bezier_divide:listener.divideNext();
                break;
            // Saves the scroll first so OK or cancel can return to it, then shows the secondary
            // panel with only the scale sub-panel visible.
            case R.id.bezier_scale:
                saveScroll();
                scaleOptions.setVisibility(VISIBLE);
                rotateOptions.setVisibility(GONE);
                primaryOptions.setVisibility(GONE);
                secondaryOptions.setVisibility(VISIBLE);
                addScaleOptions(scaleOptions);
                break;
            case R.id.bezier_rotate:
                saveScroll();
                scaleOptions.setVisibility(GONE);
                rotateOptions.setVisibility(VISIBLE);
                primaryOptions.setVisibility(GONE);
                secondaryOptions.setVisibility(VISIBLE);
                addRotOptions(rotateOptions);
                break;
        }
    }

    private void saveScroll(){
        // The casts require ScrollView ancestors three and four levels up, otherwise a
        // ClassCastException is thrown; the value left in oldScroll is the fourth-level ancestor's
        // offset.
        oldScroll =((ScrollView)this.getParent().getParent().getParent()).getScrollY();
        oldScroll =((ScrollView)this.getParent().getParent().getParent().getParent()).getScrollY();
    }

    public void restoreScroll(){
        ScrollView sv = ((ScrollView)this.getParent().getParent().getParent());
        final ScrollView parSV = ((ScrollView)this.getParent().getParent().getParent().getParent());
        if(parSV != null)
            parSV.post(new Runnable() {
                public void run() {
                    parSV.smoothScrollTo(0, oldScroll);
                }
            });
    }


    /**
     * Builds the fill section: opacity label and slider, then a label and a color or gradient
     * selector.
     */
    private void addFillOptions(LinearLayout ll){
        ll.setVisibility(VISIBLE);
        final option_label ol = new option_label(getContext(),getContext().getString(R.string.controls_opacity),true,0,option_label.SUFFIX_TYPE_PERCENTAGE);
        fill_opacity = new slider_ui(getContext(),0,100,100);//default
        //create color view
        fill_color_selector = new unifiedColor_selector(getContext(),true,unifiedColor_selector.TYPE_COLOR,Color.WHITE,new GradientMaker.GradientFill());
        fill_color_selector.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
            @Override
            public void colorChanged(int type,int colorUsed,GradientMaker.GradientFill g) {
                // Picking a plain color moves the opacity slider to that color's alpha; a gradient
                // moves it to 100. The opacity listener forwards only fromUser changes, so these
                // programmatic moves do not call setFillOpacity.
                if(type == unifiedColor_selector.TYPE_COLOR)
                    fill_opacity.setBarValue((int) ((Color.alpha(colorUsed) / 255.0f) * 100));//map to 0-100
                else
                    fill_opacity.setBarValue(100);//gradient is always maximum alpha
                if(listener != null)listener.setFill(type,colorUsed,g);
            }
        });
        fill_opacity.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {//map 0-100 to 0 - 255
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                ol.setValue(value);
                // Percent to 0-255 is truncated, e.g. 50 gives 127.5, sent as 127.
                if(fromUser && listener != null)listener.setFillOpacity((int)((value/100.0f)*255));//map 0-100 to 0 - 255 for paint

            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });
        ll.addView(ol);
        ll.addView(fill_opacity);
        ll.addView(new option_label(getContext(),getContext().getString(R.string.fill_color),false,0,option_label.SUFFIX_TYPE_NOTHING));
        ll.addView(fill_color_selector);
    }

    private void addScaleOptions(LinearLayout ll){

        // On later opens the existing slider is only reset to 45, its starting position, and the
        // views are not rebuilt.
        if(scaleSlider != null){
            scaleSlider.setBarValue(45);
            return;
        }

        ll.removeAllViews();
        final option_label ol = new option_label(getContext(),getContext().getString(R.string.action_resize),true,100,option_label.SUFFIX_TYPE_PERCENTAGE);
        //create and store slider
        scaleSlider = new slider_ui(getContext(),0,95,45);
        scaleSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                int mappedPercentage = uniformScale.scaleBezier(value);
                ol.setValue(mappedPercentage);
                if(listener != null && fromUser)listener.scaleBezier(mappedPercentage);
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        ll.addView(ol);
        ll.addView(scaleSlider);
    }

    private void addRotOptions(LinearLayout ll){

        // Reopening the rotate panel only resets the existing slider to zero rotation.
        if(rotSlider != null){
            rotSlider.setBarValue(0);//zero default rotation
            return;
        }

        ll.removeAllViews();
        final option_label ol = new option_label(getContext(),getContext().getString(R.string.controls_rotate),true,0,option_label.SUFFIX_TYPE_DEGREE);

        // Degrees from -180 to 180 are passed to rotateBezier unmapped.
        rotSlider = new slider_ui(getContext(),-180,180,0);
        rotSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                ol.setValue(value);
                if(listener != null && fromUser)listener.rotateBezier(value);
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        ll.addView(ol);
        ll.addView(rotSlider);
    }

    private void addStrokeOptions(LinearLayout ll){
        ll.setVisibility(VISIBLE);

        final option_label ol = new option_label(getContext(),getContext().getString(R.string.option_label_stroke_width),true, customBezier.defaultStrokeWidth,option_label.SUFFIX_TYPE_NOTHING);
        // The maximum is 20dp converted to pixels, so the slider's range depends on screen
        // density.
        stroke_width = new slider_ui(getContext(),0,commonFuncs.dpToPxInt(20), customBezier.defaultStrokeWidth);

        final option_label ol2 = new option_label(getContext(),getContext().getString(R.string.controls_opacity),true,100, option_label.SUFFIX_TYPE_PERCENTAGE);
        stroke_opacity = new slider_ui(getContext(),0,100,100);//set to 100

        //create color view
        stroke_color_selector = new unifiedColor_selector(getContext(),true,unifiedColor_selector.TYPE_COLOR,Color.WHITE,new GradientMaker.GradientFill());

        stroke_width.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {//set stroke width,no mapping
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                ol.setValue(value);
                if(fromUser && listener != null)
                    listener.setStrokeWidth(value);
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        // As with fill, a gradient sets stroke opacity to 100, and programmatic moves are not
        // forwarded to setStrokeOpacity.
        stroke_color_selector.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
            @Override
            public void colorChanged(int type,int colorUsed,GradientMaker.GradientFill g) {
                if(type == unifiedColor_selector.TYPE_COLOR)
                    stroke_opacity.setBarValue((int) ((Color.alpha(colorUsed) / 255.0f) * 100));//map to 0-100
                else
                    stroke_opacity.setBarValue(100);//gradient is always maximum alpha
                if(listener != null)listener.setStroke(type,colorUsed,g);
            }
        });

        stroke_opacity.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {//map 0-100 to 0 - 255
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                ol2.setValue(value);
                if(fromUser&& listener != null)listener.setStrokeOpacity((int)((value/100.0f)*255));//map 0-100 to 0 - 255

            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        capSelector = new SegmentedSelector(getContext());
        capSelector.addItems(new int[]{R.drawable.round_cap24, R.drawable.butt_cap24, R.drawable.square_cap24});
        // Selector index 2 maps to SQUARE, 1 to BUTT and any other index to ROUND, the same order
        // updateFor uses when loading a cap.
        capSelector.setListener(new SegmentedSelector.OnSegmentedSelect() {
            @Override
            public void selected(int index) {
                //0 round, 1 butt, 2 square

                if(listener != null )
                    listener.setStrokeCap(index == 2? Paint.Cap.SQUARE: (index == 1 ? Paint.Cap.BUTT : Paint.Cap.ROUND));
            }
        });

        ll.addView(ol);
        ll.addView(stroke_width);
        // Only the cap selector gets explicit layout params, centring it with a 10dp bottom
        // margin; the other children use the holder's defaults.
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        lp.bottomMargin = commonFuncs.dpToPxInt(10);
        ll.addView(capSelector,lp);//3 cap styles
        ll.addView(ol2);
        ll.addView(stroke_opacity);//slider
        ll.addView(new option_label(getContext(),getContext().getString(R.string.stroke_fill_color),false,0,option_label.SUFFIX_TYPE_NOTHING));
        ll.addView(stroke_color_selector);
    }

    /**
     * Callbacks implemented by the host. commitTransform receives true from OK and false from
     * cancel after a scale or rotate session.
     */
    public interface OnBezierToolsAction{
        void selectNextBezier();
        void selectPrevBezier();
        void addNew();
        void copySelected();
        void removeSelectedBezier();
        void removeSelectedPoint();
        void closeSelected();
        void openSelected();
        void divideNext();
        void setFill(int type,int color, GradientMaker.GradientFill g);
        void setFillOpacity(int alpha);

        void setStroke(int type,int color,GradientMaker.GradientFill g);
        void setStrokeWidth(int width);
        void setStrokeOpacity(int alpha);
        void setStrokeCap(Paint.Cap cap);
        void scaleBezier(int percentage);
        void rotateBezier(int degrees);
        void commitTransform(boolean acceptedChange);
        void setCurrMode(BezierPanel.BezierMode mode);
    }

}
