package com.ixritec.imageartlab.controls;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.ixritec.imageartlab.AbstractComponent;
import com.ixritec.imageartlab.GradientMaker;
import com.ixritec.imageartlab.ImageInfo.CurrImage;
import com.ixritec.imageartlab.ImageInfo.ImageSource;
import com.ixritec.imageartlab.MainActivity;
import com.ixritec.imageartlab.R;
import com.ixritec.imageartlab.ShapeObject.ArrowPanel;
import com.ixritec.imageartlab.ShapeObject.BezierPanel;
import com.ixritec.imageartlab.ShapeObject.BoundedShape;
import com.ixritec.imageartlab.ShapeObject.DrawingPanel;
import com.ixritec.imageartlab.ShapeObject.DrawingPanelRenderer;
import com.ixritec.imageartlab.ShapeObject.PerspectiveTool;
import com.ixritec.imageartlab.ShapeObject.ShapeComponent;
import com.ixritec.imageartlab.ShapeObject.ShapesCreatorRenderer;
import com.ixritec.imageartlab.appDefault;
import com.ixritec.imageartlab.commonFuncs;
import com.ixritec.imageartlab.controls.SeekBar.DiscreteSeekBar;
import com.ixritec.imageartlab.controls.functions.uniformScale;
import com.ixritec.imageartlab.controls.widgets.BezierTools;
import com.ixritec.imageartlab.controls.widgets.SeekArc;
import com.ixritec.imageartlab.controls.widgets.ShapeChoiceId;
import com.ixritec.imageartlab.controls.widgets.option_label;
import com.ixritec.imageartlab.controls.widgets.option_toggle;
import com.ixritec.imageartlab.controls.widgets.presets_holder;
import com.ixritec.imageartlab.controls.widgets.removeColorTools;
import com.ixritec.imageartlab.controls.widgets.scrollableLinearLayout;
import com.ixritec.imageartlab.controls.widgets.section_title;
import com.ixritec.imageartlab.controls.widgets.seekArc_ui;
import com.ixritec.imageartlab.controls.widgets.slider_ui;
import com.ixritec.imageartlab.controls.widgets.textureSelector;
import com.ixritec.imageartlab.controls.widgets.unifiedColor_selector;
import com.ixritec.imageartlab.textContainer;
import com.ixritec.imageartlab.undo.History;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.File;
import java.util.ArrayList;

/**
 * Fragment that fills controlsLayout with the editing controls for one option id. Most options
 * also set cancelAction, a Runnable that puts back the values captured when the controls were
 * built. Some set positiveAction, which commits the work when the user accepts.
 */
public class optionExpand extends Fragment {

    /**
     * Root view of this fragment. addControlsForMessage builds nothing while it is null, so the
     * controls can only be added after the view exists.
     */
    View v;
    /**
     * Host activity. It gives access to the selected shape's container, the drawing, arrow, shape
     * and bezier panels, the background, and the overlay effects that the options below edit.
     */
    public MainActivity callback;
    /**
     * References of the objects in a multiple selection. Every align, move, scale and rotate
     * button in the multiple branch passes this list to the text container.
     */
    ArrayList<String> references;
    /**
     * Vertical container that receives every control built here. Views appear in the order they
     * are added.
     */
    LinearLayout controlsLayout;
    ImageButton cancelAbility, resetAbility;
    /**
     * cancelAction undoes an option and positiveAction commits one. A branch that does not need
     * one of them leaves it untouched, so it keeps whatever value it already had.
     */
    Runnable cancelAction, positiveAction;

    //Add controls to layout and do jobs for specific actions
    private void addControlsForMessage(final int finalI) {


        // Builds the controls for option id finalI and wires each control to the shape, panel or
        // background it edits. The "type" argument marks a multiple selection. Nothing is built
        // unless both v and callback are set.
        History.ComponentType type = (History.ComponentType) getArguments().getSerializable("type");

        // Both the view and the host activity must be present. Without them every branch below is
        // skipped and the layout stays empty.
        if (v != null && callback != null) {

            // Multiple-selection options act on all referenced objects at once, through the text
            // container, instead of on a single shape.
            if (type == History.ComponentType.multiple) {

                // None of the multiple-selection branches sets a cancelAction. Their edits are
                // applied as they happen, so the cancel button is hidden instead of offering an
                // undo that does nothing.
                cancelAbility.setVisibility(View.GONE);

                // Option 74 aligns the whole selection. The top row holds left, horizontal center
                // and right. The bottom row holds top, vertical center and bottom.
                if (finalI == 74) {

                    scrollableLinearLayout horLayout = new scrollableLinearLayout(v.getContext());
                    scrollableLinearLayout vertLayout = new scrollableLinearLayout(v.getContext());

                    LinearLayout.LayoutParams linearLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    final FrameLayout.LayoutParams buttons = new FrameLayout.LayoutParams(dpToPixels(50), dpToPixels(50));

                    ImageButton alignLeft, alignVer, alignRight, alignTop, alignHor, alignBottom;
                    alignLeft = new ImageButton(v.getContext());
                    alignHor = new ImageButton(v.getContext());
                    alignRight = new ImageButton(v.getContext());
                    alignTop = new ImageButton(v.getContext());
                    alignVer = new ImageButton(v.getContext());
                    alignBottom = new ImageButton(v.getContext());

                    alignLeft.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.round_button_style));
                    alignRight.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));
                    alignTop.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));
                    alignBottom.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));
                    alignHor.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));
                    alignVer.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));


                    alignLeft.setColorFilter(appDefault.blueHighlightColor);
                    alignRight.setColorFilter(appDefault.blueHighlightColor);
                    alignTop.setColorFilter(appDefault.blueHighlightColor);
                    alignBottom.setColorFilter(appDefault.blueHighlightColor);
                    alignHor.setColorFilter(appDefault.blueHighlightColor);
                    alignVer.setColorFilter(appDefault.blueHighlightColor);

                    alignLeft.setImageDrawable(getResources().getDrawable(R.drawable.align_left_controls));
                    alignRight.setImageDrawable(getResources().getDrawable(R.drawable.align_right_controls));
                    alignTop.setImageDrawable(getResources().getDrawable(R.drawable.align_top_controls));
                    alignBottom.setImageDrawable(getResources().getDrawable(R.drawable.align_bottom_controls));
                    alignHor.setImageDrawable(getResources().getDrawable(R.drawable.align_horizontal_center));
                    alignVer.setImageDrawable(getResources().getDrawable(R.drawable.align_vertical_center));


                    alignLeft.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The selection as a whole is aligned by the container, using the
                            // floatObject constant that matches each button.
                            getTextContainer().relativePosObjects(references, textContainer.floatObject.left);
                        }
                    });
                    alignHor.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getTextContainer().relativePosObjects(references, textContainer.floatObject.center_hor);
                        }
                    });
                    alignRight.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getTextContainer().relativePosObjects(references, textContainer.floatObject.right);
                        }
                    });
                    alignTop.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getTextContainer().relativePosObjects(references, textContainer.floatObject.top);
                        }
                    });
                    alignVer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getTextContainer().relativePosObjects(references, textContainer.floatObject.center_ver);
                        }
                    });
                    alignBottom.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getTextContainer().relativePosObjects(references, textContainer.floatObject.bottom);
                        }
                    });

                    // The same params object is shared by all six buttons, so the 5dp side margins
                    // must be set before the add calls below read it.
                    buttons.rightMargin = dpToPixels(5);
                    buttons.leftMargin = dpToPixels(5);
                    linearLayout.gravity = Gravity.CENTER;
                    linearLayout.topMargin = dpToPixels(7);

                    horLayout.add(alignLeft, buttons);
                    horLayout.add(alignHor, buttons);
                    horLayout.add(alignRight, buttons);

                    vertLayout.add(alignTop, buttons);
                    vertLayout.add(alignVer, buttons);
                    vertLayout.add(alignBottom, buttons);

                    controlsLayout.addView(horLayout, linearLayout);
                    controlsLayout.addView(vertLayout, linearLayout);

                } else if (finalI == 70) {

                    final slider_ui sliderSize = new slider_ui(v.getContext(), 6, 70, 20);
                    final option_label sizeLabel = new option_label(v.getContext(), callback.getString(R.string.controls_size), true, 100, 2);

                    sliderSize.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {

                        // Factor already applied to the objects, kept across callbacks so that
                        // each change sends only the relative step.
                        float oldFactor = 1;

                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            float newScale = uniformScale.scaleObjects((value));
                            sizeLabel.setValue((int) newScale);
                            // The container gets the ratio between the new and the old factor, not
                            // the absolute factor. For example, 100% to 150% sends 1.5. A later
                            // move from 150% to 120% sends 1.2 / 1.5 = 0.8, so the objects end at
                            // 1.2 times their size when the controls opened.
                            float factor = newScale / (100);
                            getTextContainer().scaleObjects(references, factor / oldFactor);
                            // The factor has to be stored after scaling. Otherwise the next step
                            // would be computed against an old base and the scales would compound
                            // wrongly.
                            oldFactor = factor;
                        }
                    });

                    controlsLayout.addView(sizeLabel);
                    controlsLayout.addView(sliderSize);

                } else if (finalI == 73) {

                    scrollableLinearLayout horLayout = new scrollableLinearLayout(v.getContext());
                    LinearLayout.LayoutParams linearLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    final FrameLayout.LayoutParams buttons = new FrameLayout.LayoutParams(dpToPixels(50), dpToPixels(50));


                    ImageButton leftBtn, rightBtn, topBtn, bottomBtn;
                    leftBtn = new ImageButton(v.getContext());
                    rightBtn = new ImageButton(v.getContext());
                    topBtn = new ImageButton(v.getContext());
                    bottomBtn = new ImageButton(v.getContext());

                    leftBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));
                    rightBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));
                    topBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));
                    bottomBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));

                    leftBtn.setColorFilter(appDefault.blueHighlightColor);
                    rightBtn.setColorFilter(appDefault.blueHighlightColor);
                    topBtn.setColorFilter(appDefault.blueHighlightColor);
                    bottomBtn.setColorFilter(appDefault.blueHighlightColor);

                    leftBtn.setImageDrawable(getResources().getDrawable(R.drawable.controls_left));
                    rightBtn.setImageDrawable(getResources().getDrawable(R.drawable.controls_right));
                    topBtn.setImageDrawable(getResources().getDrawable(R.drawable.controls_top));
                    bottomBtn.setImageDrawable(getResources().getDrawable(R.drawable.controls_bottom));

                    final option_label labelDistance = new option_label(v.getContext(), callback.getString(R.string.option_label_move_by), true, dpToPixels(3), 5);
                    // The distance slider runs from 1px to 10dp and starts at 3dp, all converted
                    // to pixels. The label starts at the same 3dp value.
                    final slider_ui sliderDistance = new slider_ui(v.getContext(), 1, dpToPixels(10), dpToPixels(3));
                    sliderDistance.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {

                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            labelDistance.setValue(value);
                        }
                    });

                    leftBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each click reads the slider at that moment, so changing the distance
                            // affects the next click only, never earlier moves.
                            getTextContainer().positionObjects(references, -sliderDistance.getBarValue(), 0);
                        }
                    });
                    rightBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getTextContainer().positionObjects(references, sliderDistance.getBarValue(), 0);
                        }
                    });
                    topBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getTextContainer().positionObjects(references, 0, -sliderDistance.getBarValue());
                        }
                    });
                    bottomBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getTextContainer().positionObjects(references, 0, sliderDistance.getBarValue());
                        }
                    });

                    buttons.rightMargin = dpToPixels(5);
                    buttons.leftMargin = dpToPixels(5);
                    linearLayout.gravity = Gravity.CENTER;
                    linearLayout.topMargin = dpToPixels(7);


                    horLayout.add(leftBtn, buttons);
                    horLayout.add(rightBtn, buttons);
                    horLayout.add(topBtn, buttons);
                    horLayout.add(bottomBtn, buttons);

                    controlsLayout.addView(labelDistance);
                    controlsLayout.addView(sliderDistance);
                    controlsLayout.addView(horLayout, linearLayout);

                } else if (finalI == 68) {


                    final slider_ui sliderAngle = new slider_ui(v.getContext(), -180, 180, 0);
                    final option_label labelAngle = new option_label(v.getContext(), callback.getString(R.string.option_angle), true, 0, 1);

                    sliderAngle.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        // Angle already applied, so that each callback rotates only by the
                        // difference.
                        int oldVal = 0;

                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            // The container receives a delta. For example, moving from 30 to 45
                            // rotates by 15, and moving back to 10 rotates by -35. Swapping this
                            // line with the store below would send 0 every time.
                            getTextContainer().rotateObjects(references, value - oldVal);
                            labelAngle.setValue(value);
                            oldVal = value;

                        }
                    });


                    controlsLayout.addView(labelAngle);
                    controlsLayout.addView(sliderAngle);

                }
            }


            // Every branch in this block reads and writes getSelectedShape(). When no shape is
            // selected, none of these options builds anything.
            if (getSelectedShape() != null) {
                // Options 21 and 22 show the sticker picker. 21 is reached when a new sticker was
                // just added, and 22 when an existing sticker is being replaced.
                if (finalI == 21 || finalI == 22) {

                    final presets_holder holder = new presets_holder(v.getContext());
                    LinearLayout tab = new LinearLayout(v.getContext());
                    View.inflate(v.getContext(), R.layout.sticker_type, tab);
                    // The sticker's source is captured before anything changes, so that cancelling
                    // option 22 can put the original image back.
                    final ImageSource imageSource = getSelectedShape().getImageSource();
                    final SegmentedGroup stickerTypeGroup = (SegmentedGroup) tab.findViewById(R.id.segmented_types);

                    // Premium users start on the premium tab. Others start on the sticker tab,
                    // through the setChecked call further down.
                    if (appDefault.isPremium) {
                        final RadioButton button = (RadioButton) stickerTypeGroup.findViewById(R.id.premium_rButton);
                        button.setChecked(true);
                    }
                    // The segmented group is drawn in software mode before its tint colors are
                    // set. The same pattern is repeated for every SegmentedGroup in this method.
                    stickerTypeGroup.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    stickerTypeGroup.setTintColor(Color.parseColor("#222222"), Color.WHITE);

                    LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lParams.gravity = Gravity.CENTER_HORIZONTAL;
                    controlsLayout.addView(tab, lParams);
                    controlsLayout.addView(holder);

                    // Cancelling a new sticker (21) removes the object that was added for it.
                    // Cancelling a replacement (22) restores the source image captured above, with
                    // zero offsets.
                    cancelAction = new Runnable() {
                        @Override
                        public void run() {
                            if(finalI == 21)
                                getTextContainer().removeCurrentObject();
                            else if(finalI == 22)
                                getTextContainer().editCurrShape(ShapeComponent.SHAPE_TYPE_STICKER, imageSource, false, 0, 0);
                        }
                    };

                    positiveAction = new Runnable() {
                        @Override
                        public void run() {
                            //If user adds a new sticker, but positively accepts, we should delete the empty default sticker...
                            if(finalI == 21){
                                if(getSelectedShape().isEmptySticker())
                                    getTextContainer().removeCurrentObject();
                            }
                        }
                    };


                    // The sticker tab is checked before the listener is attached, so this call
                    // does not trigger DoStickersJob. The first load is done explicitly at the end
                    // of the branch.
                    final RadioButton r = (RadioButton) stickerTypeGroup.findViewById(R.id.sticker_rButton);
                    r.setChecked(true);
                    stickerTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            // A user without premium who taps the premium tab is switched back to
                            // the sticker tab, and nothing is loaded for the premium choice.
                            if (checkedId == R.id.premium_rButton && !appDefault.isPremium) {
                                ((RadioButton) stickerTypeGroup.findViewById(R.id.sticker_rButton)).setChecked(true);
                                return;
                            }
                            // Tab codes passed to DoStickersJob are 1 for sticker and 2 for emoji.
                            // Any other checked id, which means premium, maps to 4.
                            int op = (checkedId == R.id.sticker_rButton ? 1 : checkedId == R.id.emoji_rButton ? 2 : 4);
                            DoStickersJob(holder, finalI, op);
                        }
                    });

                    // The first load uses the same codes: 4 for premium users and 1 for everyone
                    // else, matching the tab checked above.
                    DoStickersJob(holder, finalI, appDefault.isPremium ? 4 : 1);
                } else if (finalI == 38) {

                    // The original size is captured so that cancel can restore it exactly. The
                    // sliders only work in whole percents, so they could not bring back the exact
                    // float size.
                    final float originWidth = getSelectedShape().width_f;
                    final float originHeight = getSelectedShape().height_f;

                    // Percent of the container, truncated and never below 1, so it always fits the
                    // 1–100 slider. For example, a 250px shape in a 1000px container shows 25. A
                    // 5px shape shows 1, not 0.
                    int widthPercent = Math.max(1, (int) (originWidth/MainActivity.helperClass.getContainerWidth() * 100));
                    int heightPercent = Math.max(1, (int) (originHeight/MainActivity.helperClass.getContainerHeight() * 100));

                    final option_label constRatio = new option_label(v.getContext(), callback.getString(R.string.option_label_maintain_ratio), false, 0, 3);
                    final option_label widthLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_width), true, widthPercent, 2);
                    final option_label heightLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_height), true, heightPercent, 2);
                    // The ratio toggle starts on, so by default a width change also moves the
                    // height in proportion.
                    final option_toggle constRatioToggle = new option_toggle(v.getContext(), true, null);
                    final slider_ui widthSlider = new slider_ui(v.getContext(), 1, 100, widthPercent);
                    final slider_ui heightSlider = new slider_ui(v.getContext(), 1, 100, heightPercent);
                    controlsLayout.addView(constRatio);
                    controlsLayout.addView(constRatioToggle);
                    controlsLayout.addView(widthLabel);
                    controlsLayout.addView(widthSlider);
                    controlsLayout.addView(heightLabel);
                    controlsLayout.addView(heightSlider);

                    widthSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {

                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            // Only user drags resize the shape. Linked mode sets the other slider
                            // with setBarValue, and this guard stops that update from running the
                            // resize a second time.
                            if(!fromUser)
                                return;

                            float oldWidth = getSelectedShape().width_f;
                            float oldHeight = getSelectedShape().height_f;
                            // Slider percent back to pixels. For example, 40 in a 1000px container
                            // gives 400px.
                            float newWidth = value / 100f * MainActivity.helperClass.getContainerWidth();
                            // The height keeps the current aspect ratio. A 250×100 shape widened
                            // to 400 gets a height of 400 / 250 × 100 = 160.
                            float newHeight = newWidth / oldWidth * oldHeight;

                            // With the ratio toggle off, only the width changes and the old height
                            // is kept.
                            getSelectedShape().setDims(newWidth, constRatioToggle.getState() ? newHeight : oldHeight);

                            widthLabel.setValue(Math.max(1, (int) (newWidth / MainActivity.helperClass.getContainerWidth() * 100)));
                            // In linked mode the height slider and label follow. They are computed
                            // against the container height, with the same floor of 1.
                            if(constRatioToggle.getState()){
                                int heightPV = Math.max(1, (int) (newHeight / MainActivity.helperClass.getContainerHeight() * 100));
                                heightSlider.setBarValue(heightPV);
                                heightLabel.setValue(heightPV);
                            }
                        }
                    });
                    heightSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {

                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            // Same guard as for width. Only user drags resize, so the width slider
                            // can be set programmatically without looping back here.
                            if(!fromUser)
                                return;

                            float oldWidth = getSelectedShape().width_f;
                            float newHeight = value / 100f * MainActivity.helperClass.getContainerHeight();
                            // The width keeps the current aspect ratio, read from the shape before
                            // setDims changes it.
                            float newWidth = newHeight / getSelectedShape().height_f * oldWidth;

                            getSelectedShape().setDims(constRatioToggle.getState() ? newWidth : oldWidth, newHeight);

                            heightLabel.setValue(Math.max(1, (int) (newHeight / MainActivity.helperClass.getContainerHeight() * 100)));
                            if(constRatioToggle.getState()){
                                int widthPV = Math.max(1, (int) (newWidth / MainActivity.helperClass.getContainerWidth() * 100));
                                widthSlider.setBarValue(widthPV);
                                widthLabel.setValue(widthPV);
                            }
                        }
                    });

                    cancelAction = new Runnable() {
                        @Override
                        public void run() {
                            // Cancel restores the float size captured when the controls opened.
                            getSelectedShape().setDims(originWidth, originHeight);
                        }
                    };



                } else if (finalI == 36) {
                    // The starting position is captured for cancel, because every click moves the
                    // shape relative to where it is at that moment.
                    final float originalX = getSelectedShape().getX();
                    final float originalY = getSelectedShape().getY();

                    scrollableLinearLayout horLayout = new scrollableLinearLayout(v.getContext());
                    LinearLayout.LayoutParams linearLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    final FrameLayout.LayoutParams buttons = new FrameLayout.LayoutParams(dpToPixels(50), dpToPixels(50));

                    ImageButton leftBtn, rightBtn, topBtn, bottomBtn;
                    leftBtn = new ImageButton(v.getContext());
                    rightBtn = new ImageButton(v.getContext());
                    topBtn = new ImageButton(v.getContext());
                    bottomBtn = new ImageButton(v.getContext());

                    leftBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));
                    rightBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));
                    topBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));
                    bottomBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));

                    leftBtn.setColorFilter(appDefault.blueHighlightColor);
                    rightBtn.setColorFilter(appDefault.blueHighlightColor);
                    topBtn.setColorFilter(appDefault.blueHighlightColor);
                    bottomBtn.setColorFilter(appDefault.blueHighlightColor);

                    leftBtn.setImageDrawable(getResources().getDrawable(R.drawable.controls_left));
                    rightBtn.setImageDrawable(getResources().getDrawable(R.drawable.controls_right));
                    topBtn.setImageDrawable(getResources().getDrawable(R.drawable.controls_top));
                    bottomBtn.setImageDrawable(getResources().getDrawable(R.drawable.controls_bottom));

                    final option_label labelDistance = new option_label(v.getContext(), callback.getString(R.string.option_label_move_by), true, dpToPixels(3), 5);
                    // The distance runs from 1px to 10dp and starts at 3dp, the same as the
                    // multiple-selection move.
                    final slider_ui sliderDistance = new slider_ui(v.getContext(), 1, dpToPixels(10), dpToPixels(3));
                    sliderDistance.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {

                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            labelDistance.setValue(value);
                        }
                    });

                    leftBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The move is applied to the current x, so repeated clicks add up.
                            // Three clicks at 5px move the shape 15px.
                            getSelectedShape().setX(getSelectedShape().getX() - sliderDistance.getBarValue());
                        }
                    });
                    rightBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getSelectedShape().setX(getSelectedShape().getX() + sliderDistance.getBarValue());
                        }
                    });
                    topBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getSelectedShape().setY(getSelectedShape().getY() - sliderDistance.getBarValue());

                        }
                    });
                    bottomBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getSelectedShape().setY(getSelectedShape().getY() + sliderDistance.getBarValue());
                        }
                    });

                    buttons.rightMargin = dpToPixels(5);
                    buttons.leftMargin = dpToPixels(5);
                    linearLayout.gravity = Gravity.CENTER;
                    linearLayout.topMargin = dpToPixels(7);


                    horLayout.add(leftBtn, buttons);
                    horLayout.add(rightBtn, buttons);
                    horLayout.add(topBtn, buttons);
                    horLayout.add(bottomBtn, buttons);

                    controlsLayout.addView(labelDistance);
                    controlsLayout.addView(sliderDistance);
                    controlsLayout.addView(horLayout, linearLayout);

                    cancelAction = new Runnable() {
                        @Override
                        public void run() {
                            getSelectedShape().setX(originalX);
                            getSelectedShape().setY(originalY);
                        }
                    };

                } else if (finalI == 37) {
                    final float originalX = getSelectedShape().getX();
                    final float originalY = getSelectedShape().getY();

                    scrollableLinearLayout horLayout = new scrollableLinearLayout(v.getContext());
                    scrollableLinearLayout vertLayout = new scrollableLinearLayout(v.getContext());
                    LinearLayout.LayoutParams linearLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    final FrameLayout.LayoutParams buttons = new FrameLayout.LayoutParams(dpToPixels(50), dpToPixels(50));

                    ImageButton alignLeft, alignVer, alignRight, alignTop, alignHor, alignBottom;
                    alignLeft = new ImageButton(v.getContext());
                    alignHor = new ImageButton(v.getContext());
                    alignRight = new ImageButton(v.getContext());
                    alignTop = new ImageButton(v.getContext());
                    alignVer = new ImageButton(v.getContext());
                    alignBottom = new ImageButton(v.getContext());

                    alignLeft.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));
                    alignRight.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));
                    alignTop.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));
                    alignBottom.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));
                    alignHor.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));
                    alignVer.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));


                    alignLeft.setColorFilter(appDefault.blueHighlightColor);
                    alignRight.setColorFilter(appDefault.blueHighlightColor);
                    alignTop.setColorFilter(appDefault.blueHighlightColor);
                    alignBottom.setColorFilter(appDefault.blueHighlightColor);
                    alignHor.setColorFilter(appDefault.blueHighlightColor);
                    alignVer.setColorFilter(appDefault.blueHighlightColor);

                    alignLeft.setImageDrawable(getResources().getDrawable(R.drawable.align_left_controls));
                    alignRight.setImageDrawable(getResources().getDrawable(R.drawable.align_right_controls));
                    alignTop.setImageDrawable(getResources().getDrawable(R.drawable.align_top_controls));
                    alignBottom.setImageDrawable(getResources().getDrawable(R.drawable.align_bottom_controls));
                    alignHor.setImageDrawable(getResources().getDrawable(R.drawable.align_horizontal_center));
                    alignVer.setImageDrawable(getResources().getDrawable(R.drawable.align_vertical_center));


                    alignLeft.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Left and top edges are 0 in container coordinates.
                            getSelectedShape().setX(0);
                        }
                    });
                    alignHor.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Centering subtracts half the shape's width from half the container's
                            // width. For example, a 200px shape in a 1000px container goes to x =
                            // 400.
                            getSelectedShape().setX(MainActivity.helperClass.getContainerWidth() / 2f - getSelectedShape().width_f / 2f);
                        }
                    });
                    alignRight.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Right alignment puts the shape's right edge on the container's edge,
                            // at container width minus shape width.
                            getSelectedShape().setX(MainActivity.helperClass.getContainerWidth() - getSelectedShape().width_f);
                        }
                    });
                    alignTop.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getSelectedShape().setY(0);
                        }
                    });
                    alignVer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Vertical centering uses the same formula with heights. A 100px shape
                            // in an 800px container goes to y = 350.
                            getSelectedShape().setY(MainActivity.helperClass.getContainerHeight() / 2f - getSelectedShape().height_f / 2f);
                        }
                    });
                    alignBottom.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getSelectedShape().setY(MainActivity.helperClass.getContainerHeight() - getSelectedShape().height_f);
                        }
                    });

                    buttons.rightMargin = dpToPixels(5);
                    buttons.leftMargin = dpToPixels(5);
                    linearLayout.gravity = Gravity.CENTER;
                    linearLayout.topMargin = dpToPixels(7);

                    horLayout.add(alignLeft, buttons);
                    horLayout.add(alignHor, buttons);
                    horLayout.add(alignRight, buttons);

                    vertLayout.add(alignTop, buttons);
                    vertLayout.add(alignVer, buttons);
                    vertLayout.add(alignBottom, buttons);

                    controlsLayout.addView(horLayout, linearLayout);
                    controlsLayout.addView(vertLayout, linearLayout);

                    cancelAction = new Runnable() {
                        @Override
                        public void run() {
                            getSelectedShape().setX(originalX);
                            getSelectedShape().setY(originalY);
                        }
                    };

                } else if (finalI == 25) {
                    final int originalRotate = getSelectedShape().angle;
                    final slider_ui sliderAngle = new slider_ui(v.getContext(), -180, 180, originalRotate);
                    final option_label labelAngle = new option_label(v.getContext(), callback.getString(R.string.option_angle), true, originalRotate, 1);
                    // When the user rotates the shape with its on-canvas handle, the slider is
                    // reset to 0.
                    getSelectedShape().setRotationListener(new AbstractComponent.OnHandleRotate() {
                        @Override
                        public final void rotated(int angle) {
                            sliderAngle.setBarValue(0);
                        }
                    });
                    sliderAngle.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {

                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            // rotateShape receives the slider's absolute value, not a difference,
                            // so dragging back to the start returns the shape to that angle.
                            getSelectedShape().rotateShape(sliderAngle.getBarValue());
                            labelAngle.setValue(value);
                        }
                    });

                    cancelAction = new Runnable() {
                        @Override
                        public void run() {
                            // Cancel rotates back to the angle captured when the controls opened.
                            getSelectedShape().rotateShape(originalRotate);
                        }
                    };


                    // Reset is offered only for options that define a neutral value. It moves the
                    // slider to 0, and the slider's listener then applies that value.
                    resetAbility.setVisibility(View.VISIBLE);
                    resetAbility.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sliderAngle.setBarValue(0);
                        }
                    });

                    controlsLayout.addView(labelAngle);
                    controlsLayout.addView(sliderAngle);
                } else if (finalI == 46) {
                    final int originalRotateX = getSelectedShape().getTextRotationX();
                    final int originalRotateY = getSelectedShape().getTextRotationY();
                    final slider_ui sliderAngleX = new slider_ui(v.getContext(), -180, 180, originalRotateX);
                    final option_label labelAngleX = new option_label(v.getContext(), callback.getString(R.string.option_label_x_axis), true, originalRotateX, 1);
                    final slider_ui sliderAngleY = new slider_ui(v.getContext(), -180, 180, originalRotateY);
                    final option_label labelAngleY = new option_label(v.getContext(), callback.getString(R.string.option_label_y_axis), true, originalRotateY, 1);

                    sliderAngleX.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {

                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            // Both axes are sent on every change, each read from its own slider,
                            // so moving one axis keeps the other as it was.
                            getSelectedShape().rotate3d(sliderAngleX.getBarValue(), sliderAngleY.getBarValue());
                            labelAngleX.setValue(value);
                        }
                    });
                    sliderAngleY.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {

                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            getSelectedShape().rotate3d(sliderAngleX.getBarValue(), sliderAngleY.getBarValue());
                            labelAngleY.setValue(value);

                        }
                    });

                    cancelAction = new Runnable() {
                        @Override
                        public void run() {
                            // Cancel restores both captured axis angles in one call.
                            getSelectedShape().rotate3d(originalRotateX, originalRotateY);
                        }
                    };

                    resetAbility.setVisibility(View.VISIBLE);
                    resetAbility.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reset sets both axes to 0. Each setBarValue goes through its
                            // slider's listener, which sends both axes.
                            sliderAngleX.setBarValue(0);
                            sliderAngleY.setBarValue(0);
                        }
                    });

                    controlsLayout.addView(labelAngleX);
                    controlsLayout.addView(sliderAngleX);
                    controlsLayout.addView(labelAngleY);
                    controlsLayout.addView(sliderAngleY);
                } else if (finalI == 91) {

                    // All four values are captured so that cancel can restore them together
                    // through _lambda$addControlsForMessage$15$optionExpand.
                    final int originalHue = getSelectedShape().getHue();
                    final int originalSat = getSelectedShape().getSaturation();
                    final int originalBra = getSelectedShape().getBrightness();
                    final int originalCon = getSelectedShape().getContrast();

                    final slider_ui hueSlider = new slider_ui(v.getContext(), -180, 180, originalHue);
                    final option_label hueLabel = new option_label(v.getContext(), callback.getString(R.string.effect_hue), true, originalHue, 3);

                    final slider_ui saturationSlider = new slider_ui(v.getContext(), -100, 100, originalSat);
                    final option_label saturationLabel = new option_label(v.getContext(), callback.getString(R.string.effect_saturation), true, originalSat, 3);

                    final slider_ui brightnessSlider = new slider_ui(v.getContext(), -100, 100, originalBra);
                    final option_label brightnessLabel = new option_label(v.getContext(), callback.getString(R.string.effect_brightness), true, originalBra, 3);

                    final slider_ui contrastSlider = new slider_ui(v.getContext(), 0, 100, originalCon);
                    final option_label contrastLabel = new option_label(v.getContext(), callback.getString(R.string.effect_contrast), true, originalCon, 3);

                    hueSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser) {
                            // The handler receives all four sliders, so each change can send the
                            // full set of values together.
                            _lambda$addControlsForMessage$11$optionExpand(hueLabel, hueSlider, saturationSlider,
                                    brightnessSlider, contrastSlider, seekBar, progress, fromUser);
                        }
                    });

                    saturationSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser) {
                            _lambda$addControlsForMessage$12$optionExpand(hueLabel, hueSlider, saturationSlider,
                                    brightnessSlider, contrastSlider, seekBar, progress, fromUser);
                        }
                    });

                    brightnessSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser) {
                            _lambda$addControlsForMessage$13$optionExpand(saturationLabel, hueSlider, saturationSlider,
                                    brightnessSlider, contrastSlider, seekBar, progress, fromUser);
                        }
                    });

                    contrastSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser) {
                            _lambda$addControlsForMessage$14$optionExpand(brightnessLabel, hueSlider, saturationSlider,
                                    brightnessSlider, contrastSlider, seekBar, progress, fromUser);
                        }
                    });

                    cancelAction = new Runnable() {
                        @Override
                        public void run() {
                            // The originals are passed in the order hue, brightness, saturation,
                            // contrast.
                            _lambda$addControlsForMessage$15$optionExpand(originalHue, originalBra, originalSat, originalCon);
                        }
                    };

                    resetAbility.setVisibility(View.VISIBLE);
                    resetAbility.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reset sets all four sliders to 0, contrast included, even though
                            // contrast's range starts at 0.
                            hueSlider.setBarValue(0);
                            saturationSlider.setBarValue(0);
                            brightnessSlider.setBarValue(0);
                            contrastSlider.setBarValue(0);
                        }
                    });

                    controlsLayout.addView(hueLabel);
                    controlsLayout.addView(hueSlider);
                    controlsLayout.addView(saturationLabel);
                    controlsLayout.addView(saturationSlider);
                    controlsLayout.addView(contrastLabel);
                    controlsLayout.addView(brightnessSlider);
                    controlsLayout.addView(brightnessLabel);
                    controlsLayout.addView(contrastSlider);
                } else if (finalI == 57) {

                    final int originalOpacity = getSelectedShape().getShapeOpacity();
                    final boolean originalShadowInclude = getSelectedShape().isShapeOpacityShadowInclude();

                    final option_label upperLabel = new option_label(v.getContext(), callback.getString(R.string.controls_opacity), true, originalOpacity, 2);
                    final slider_ui strokeOpacity = new slider_ui(v.getContext(), 0, 100, originalOpacity);
                    final option_label shadowIncludeLabel = new option_label(v.getContext(), callback.getString(R.string.option_affect_shadow), false, 0, 3);
                    final option_toggle shadowIncludeToggle = new option_toggle(v.getContext(), originalShadowInclude, new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // The shadow toggle writes to the shape immediately. Cancel restores
                            // both the captured opacity and the captured flag.
                            getSelectedShape().setShapeOpacityShadowInclude(isChecked);
                        }
                    });

                    strokeOpacity.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {

                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            _lambda$addControlsForMessage$16$optionExpand(upperLabel, seekBar, value, fromUser);
                        }
                    });

                    controlsLayout.addView(upperLabel);
                    controlsLayout.addView(strokeOpacity);
                    controlsLayout.addView(shadowIncludeLabel);
                    controlsLayout.addView(shadowIncludeToggle);

                    cancelAction = new Runnable() {
                        @Override
                        public void run() {
                            getSelectedShape().setShapeOpacity(originalOpacity);
                            getSelectedShape().setShapeOpacityShadowInclude(originalShadowInclude);
                        }
                    };
                } else if (finalI == -83){
                    // Mask state and in/out mode are captured for cancel before the panel or
                    // toggles change anything.
                    final boolean originalMask = getSelectedShape().isBezierMaskEnabled();
                    final boolean originalMaskType = getSelectedShape().isBezierMaskIn();
                    final BezierTools bezierTools = new BezierTools(v.getContext(), callback.bezierPanel, true);
                    // Panel options are restored before mask mode starts on the selected shape.
                    callback.bezierPanel.restoreOptions();
                    callback.bezierPanel.initiateMaskMode(null, getSelectedShape());
                    callback.bezierPanel.setListener(new BezierPanel.OnBezierPanelAction() {
                        @Override
                        public void selectionChanged(int selectedCount) {
                            // The tools row follows the panel: the selected point count, path
                            // count, undo/redo/remove availability and the current mode.
                            bezierTools.updateFor(selectedCount, callback.bezierPanel.customBeziers);
                        }

                        @Override
                        public void pathChanged(int pathsCount, boolean canUndo, boolean canRedo, boolean canRemove) {
                            bezierTools.updateActionsVisibility(pathsCount, canUndo, canRedo, canRemove);
                        }

                        @Override
                        public void updateMode(BezierPanel.BezierMode m) {
                            bezierTools.setMode(m);
                        }
                    });

                    LinearLayout out = new LinearLayout(v.getContext());
                    View.inflate(v.getContext(), R.layout.mask_mode, out);

                    final SegmentedGroup g = (SegmentedGroup) out.findViewById(R.id.segmented_mask_mode);
                    final RadioButton out_rButton = (RadioButton) out.findViewById(R.id.out_rButton);
                    final RadioButton in_rButton = (RadioButton) out.findViewById(R.id.in_rButton);
                    g.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    g.setTintColor(Color.parseColor("#222222"), Color.WHITE);
                    // Choosing "in" stores true and any other choice stores false. The listener is
                    // attached before the initial check below, so that check also sends the
                    // captured mode back to the shape.
                    g.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            getSelectedShape().setBezierMaskIn(checkedId == R.id.in_rButton);
                        }
                    });
                    if(originalMaskType)
                        in_rButton.setChecked(true);
                    else
                        out_rButton.setChecked(true);

                    final LinearLayout maskHolder = new LinearLayout(v.getContext());
                    maskHolder.setOrientation(LinearLayout.VERTICAL);
                    // The mask controls are visible only while the mask is enabled, both on open
                    // and after each toggle change.
                    maskHolder.setVisibility(originalMask ? View.VISIBLE:View.GONE);
                    option_toggle masktoggle = new option_toggle(v.getContext(), originalMask, new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            maskHolder.setVisibility(isChecked ? View.VISIBLE:View.GONE);
                            getSelectedShape().setBezierMaskEnabled(isChecked);
                        }
                    });

                    maskHolder.addView(new option_label(v.getContext(), callback.getString(R.string.mask_mode), false, 0, 0));
                    maskHolder.addView(out);

                    // A thin grey divider, 1dp high with 15dp side and 5dp vertical margins,
                    // separating the mask mode row from the bezier tools.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, commonFuncs.dpToPxInt(1));
                    params.leftMargin = params.rightMargin = dpToPixels(15);
                    params.topMargin = params.bottomMargin = dpToPixels(5);
                    View horDiv = new View(v.getContext());
                    horDiv.setBackgroundColor(Color.parseColor("#d0d0d0"));
                    maskHolder.addView(horDiv, params);
                    maskHolder.addView(bezierTools);

                    controlsLayout.addView(masktoggle);
                    controlsLayout.addView(maskHolder);

                    positiveAction = new Runnable() {
                        @Override
                        public void run() {
                            // On accept, the shape's current bounds are stored next to the paths
                            // under key "BcR2". The rectangle is taken at accept time, so it
                            // reflects any move or resize made while editing.
                            RectF rectRef = new RectF(getSelectedShape().getX(), getSelectedShape().getY(),getSelectedShape().getX() + getSelectedShape().width_f,getSelectedShape().getY() + getSelectedShape().height_f);
                            Bundle b = callback.bezierPanel.pathsToBundle(false);
                            b.putStringArrayList("BcR2", commonFuncs.rectFToArr(rectRef));
                            getSelectedShape().setBezierMaskBundle(b);
                        }
                    };

                    cancelAction = new Runnable() {
                        @Override
                        public void run() {
                            // Cancel writes the captured flags directly to the fields instead of
                            // going through the setters, then clears the mask path.
                            getSelectedShape().bezierMaskEnabled = originalMask;
                            getSelectedShape().bezierMaskIn = originalMaskType;
                            getSelectedShape().setBezierMaskPath(null);
                        }
                    };
                } else if (finalI == 85) {
                    final textureSelector sel = new textureSelector(v.getContext(), true, getSelectedShape().getTextureSrc(),
                            getSelectedShape().isTextureMaintainAspect(), getSelectedShape().getTextureScale(), new textureSelector.textureSelectorInterface() {
                        @Override
                        public void scaleChanged(int newScale) {
                            getSelectedShape().setTextureScale(newScale);
                        }

                        @Override
                        public void maintainChanged(boolean maintain) {
                            getSelectedShape().setTextureMaintainAspect(maintain);
                        }
                    });
                    sel.setNewTextureOnClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.pickNewTexture(true);
                        }
                    });
                    sel.setDeleteTextureOnClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Deleting the texture also shows an empty ImageSource in the
                            // selector, so the preview matches the shape.
                            getSelectedShape().removeTexture();
                            sel.setImagePath(new ImageSource());
                        }
                    });

                    // No cancelAction is set here, so the cancel button is hidden.
                    cancelAbility.setVisibility(View.GONE);
                    controlsLayout.addView(sel);
                }
                else if (finalI == 52) {

                    // Two lists are fetched: originalToler for cancel and tolerCopy for editing.
                    // The first entry of tolerCopy seeds the tools below, so the list must have at
                    // least one entry when this opens.
                    final ArrayList<ShapeComponent.ColorTolerance> originalToler = getSelectedShape().getRemoveColorsTolerances(true);
                    final ArrayList<ShapeComponent.ColorTolerance> tolerCopy = getSelectedShape().getRemoveColorsTolerances(false);
                    final boolean originalEnabled = getSelectedShape().isRemoveColorEnabled();
                    final int originalBlur = getSelectedShape().getRemoveColorBlur();


                    // The color-picker prompt is inflated hidden. It replaces the remove controls
                    // only while a color is being picked on the canvas.
                    final LinearLayout colorPicker = (LinearLayout) ((Activity) (v.getContext())).getLayoutInflater().inflate(R.layout.pick_color_prompt, null);
                    colorPicker.setVisibility(View.GONE);
                    final ImageButton ok = (ImageButton) colorPicker.findViewById(R.id.buttonColorPickerOk);
                    final ImageButton cancel = (ImageButton) colorPicker.findViewById(R.id.buttonColorPickerCancel);
                    ok.setColorFilter(appDefault.blueHighlightColor);
                    cancel.setColorFilter(appDefault.blueHighlightColor);



                    final LinearLayout removeColorHolder = new LinearLayout(v.getContext());
                    final LinearLayout removeHolder = new LinearLayout(v.getContext());
                    removeColorHolder.setVisibility(originalEnabled ? View.VISIBLE:View.GONE);
                    removeColorHolder.setOrientation(LinearLayout.VERTICAL);
                    removeHolder.setOrientation(LinearLayout.VERTICAL);
                    final option_toggle removeToggle = new option_toggle(v.getContext(), originalEnabled, new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            removeColorHolder.setVisibility(isChecked ? View.VISIBLE:View.GONE);
                            getSelectedShape().setRemoveColorEnabled(isChecked);

                        }
                    });

                    LinearLayout.LayoutParams cont = new LinearLayout.LayoutParams(dpToPixels(35), dpToPixels(35));
                    cont.bottomMargin = dpToPixels(5);
                    cont.topMargin = dpToPixels(5);
                    cont.leftMargin = dpToPixels(5);
                    cont.rightMargin = dpToPixels(5);
                    cont.gravity = Gravity.CENTER;

                    LinearLayout.LayoutParams params23 = new LinearLayout.LayoutParams(dpToPixels(50), dpToPixels(50));
                    params23.bottomMargin = dpToPixels(5);
                    params23.topMargin = dpToPixels(5);
                    params23.leftMargin = dpToPixels(5);
                    params23.rightMargin = dpToPixels(5);
                    params23.gravity = Gravity.CENTER;

                    // The remove tool starts on the color of the first list entry.
                    final removeColorTools removeTool = new removeColorTools(v.getContext(), tolerCopy.get(0).c);

                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Leaving the picker restores the holder according to the toggle
                            // state, shows the toggle again, hides the prompt and turns the canvas
                            // picker off. Cancel keeps the current color. OK copies the picked
                            // color into the tool first.
                            removeColorHolder.setVisibility(removeToggle.getState() ? View.VISIBLE:View.GONE);
                            removeToggle.setVisibility(View.VISIBLE);
                            colorPicker.setVisibility(View.GONE);
                            callback.colorPickerTool.disable();
                        }
                    });

                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeTool.setCurrColor(callback.colorPickerTool.getPickedColor());

                            removeColorHolder.setVisibility(removeToggle.getState() ? View.VISIBLE:View.GONE);
                            removeToggle.setVisibility(View.VISIBLE);
                            colorPicker.setVisibility(View.GONE);
                            callback.colorPickerTool.disable();
                        }
                    });

                    // Tolerances are stored ten times larger than shown. A stored t of 350 shows
                    // as 35. The slider position comes from removeColorToleranceInverse applied to
                    // the shown value.
                    final option_label tolerLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_tolerance), true, tolerCopy.get(0).t / 10, 3);
                    final slider_ui tolerSlider = new slider_ui(v.getContext(), 0, 100, uniformScale.removeColorToleranceInverse((tolerCopy.get(0).t/10)));

                    final option_label smoothEdgeLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_smooth_edge), true, originalBlur, 3);
                    // The edge blur runs from 0 to 20 and starts at the shape's current blur.
                    final slider_ui smoothEdgeSlider = new slider_ui(v.getContext(), 0, 20, originalBlur);

                    removeTool.setListener(new removeColorTools.OnRemoveColorToolsAction() {
                        @Override
                        public void changedColor(int c) {
                            // The current entry's color is changed in tolerCopy, the shape is
                            // redrawn with it, and the tool is updated to show the new color.
                            removeTool.modifyCurrentColor(tolerCopy, c);
                            getSelectedShape().fullRedraw();
                            removeTool.setCurrColor(c);
                        }

                        @Override
                        public void pickColor() {
                            // Picking does nothing when the activity has no color picker tool.
                            if(callback.colorPickerTool == null)
                                return;
                            removeColorHolder.setVisibility(View.GONE);
                            removeToggle.setVisibility(View.GONE);
                            colorPicker.setVisibility(View.VISIBLE);
                            // The canvas picker is limited to the shape's bounds and given the
                            // shape as its target.
                            callback.colorPickerTool.enable(new RectF(getSelectedShape().getX(),
                                    getSelectedShape().getY(),
                                    getSelectedShape().getX() + getSelectedShape().getShapeWidth(),
                                    getSelectedShape().getY() + getSelectedShape().getShapeHeight()),
                                    getSelectedShape());
                        }

                        @Override
                        public void requestAdd() {
                            // A new entry is appended, the shape is redrawn, the new last entry is
                            // selected, and the slider moves to its tolerance.
                            tolerCopy.add(new ShapeComponent.ColorTolerance(-1, 100));
                            getSelectedShape().fullRedraw();
                            removeTool.setCurrIndex(tolerCopy, tolerCopy.size()-1);
                            updateDisplayedTolerance();
                        }

                        private void updateDisplayedTolerance() {
                            //Update view to show current color tolerance
                            tolerSlider.setBarValue(uniformScale.removeColorToleranceInverse(tolerCopy.get(removeTool.getCurrIndex()).t/10));
                        }

                        @Override
                        public void requestRemove() {
                            // The last remaining entry can never be removed, and an index past the
                            // end is ignored, so the list always keeps at least one entry.
                            if(tolerCopy.size() <= 1 || removeTool.getCurrIndex() >= tolerCopy.size())
                                return;
                            tolerCopy.remove(removeTool.getCurrIndex());
                            getSelectedShape().fullRedraw();
                            // After a removal, the previous entry is selected, staying at 0 when
                            // the first entry was removed. For example, removing index 2 of 3
                            // selects index 1, and removing index 0 selects the new index 0.
                            removeTool.setCurrIndex(tolerCopy, Math.max(removeTool.getCurrIndex()-1, 0));
                            updateDisplayedTolerance();
                        }

                        @Override
                        public void requestNext() {
                            // Next stops at the last entry and previous stops at index 0. Both
                            // leave the selection unchanged at the ends.
                            if(removeTool.getCurrIndex() + 1 >= tolerCopy.size())
                                return;
                            removeTool.setCurrIndex(tolerCopy, removeTool.getCurrIndex()+1);
                            updateDisplayedTolerance();

                        }

                        @Override
                        public void requestPrev() {
                            if(removeTool.getCurrIndex() -1 < 0)
                                return;
                            removeTool.setCurrIndex(tolerCopy, removeTool.getCurrIndex()-1);
                            updateDisplayedTolerance();
                        }
                    });

                    // The slider's bubble is turned off. The label above shows the mapped
                    // tolerance, not the raw slider position.
                    tolerSlider.toggleBubble(false);
                    tolerSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            // Slider position to shown tolerance through uniformScale, then times
                            // 10 for storage. A shown tolerance of 35 is stored as 350.
                            int newTol = uniformScale.removeColorTolerance(value);
                            tolerLabel.setValue(newTol);
                            //Send actual value changed
                            int t = (newTol * 10);
                            // Only the selected entry's tolerance changes, and the shape is
                            // redrawn after each change.
                            removeTool.modifyCurrentTolerance(tolerCopy, t);
                            Log.d("RemoveColor", "slider val : "+value+", sent : "+t);
                            getSelectedShape().fullRedraw();

                        }
                    });

                    smoothEdgeSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {

                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            getSelectedShape().setRemoveColorBlur(value);
                            smoothEdgeLabel.setValue(value);
                        }
                    });


                    LinearLayout.LayoutParams colorSelectorLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    LinearLayout.LayoutParams horLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The card holding the tool and tolerance slider gets 4dp side and 8dp
                    // vertical margins. Its inner holder gets 8dp side and 3dp vertical margins.
                    setLParamMarginHor(colorSelectorLayoutParams, dpToPixels(4));
                    setLParamMarginVer(colorSelectorLayoutParams, dpToPixels(8));
                    setLParamMarginHor(horLayoutParams, dpToPixels(8));
                    setLParamMarginVer(horLayoutParams, dpToPixels(3));

                    LinearLayout horLayout = new LinearLayout(v.getContext());
                    horLayout.setBackgroundDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.card_bg));

                    removeHolder.addView(removeTool);
                    removeHolder.addView(tolerLabel);
                    removeHolder.addView(tolerSlider);
                    horLayout.addView(removeHolder, horLayoutParams);

                    removeColorHolder.addView(horLayout, colorSelectorLayoutParams);
                    removeColorHolder.addView(smoothEdgeLabel);
                    removeColorHolder.addView(smoothEdgeSlider);

                    // The picker prompt is added first, so it appears at the top while the toggle
                    // and remove controls are hidden.
                    controlsLayout.addView(colorPicker);
                    controlsLayout.addView(removeToggle);
                    controlsLayout.addView(removeColorHolder);




                    cancelAction = new Runnable() {
                        @Override
                        public void run() {

                            // Cancel restores the enabled flag, the blur and the captured original
                            // tolerance list in one call. Whatever was done to tolerCopy is
                            // dropped.
                            getSelectedShape().setRemoveColorOptions(originalEnabled, originalBlur, originalToler);
                        }
                    };
                } else if (finalI == 35) {
                    final boolean originalEnabled = getSelectedShape().isColorOverlayEnabled();
                    final int originalColor = getSelectedShape().getColorOverlayColor();
                    final int originalFillType = getSelectedShape().getColorOverlayFillType();
                    final GradientMaker.GradientFill originalGradFill = getSelectedShape().getColorOverlayGradient();

                    final LinearLayout overlayHolder = new LinearLayout(v.getContext());
                    overlayHolder.setVisibility(originalEnabled ? View.VISIBLE : View.GONE);
                    overlayHolder.setOrientation(LinearLayout.VERTICAL);
                    // The selector opens on the shape's current fill type, color and gradient.
                    final unifiedColor_selector colorSel = new unifiedColor_selector(v.getContext(), true, originalFillType, originalColor, originalGradFill);
                    option_toggle colorOverlayToggle = new option_toggle(v.getContext(), originalEnabled, new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            overlayHolder.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                            getSelectedShape().setColorOverlayEnabled(isChecked);
                        }
                    });
                    colorSel.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
                        @Override
                        public void colorChanged(int type, int color, GradientMaker.GradientFill gradientFill) {
                            // A color change keeps the shape's current enabled state, so picking a
                            // color while the overlay is off does not turn it on.
                            getSelectedShape().setColorOverlay(getSelectedShape().isColorOverlayEnabled(), type, color, gradientFill);
                        }
                    });


                    controlsLayout.addView(colorOverlayToggle);

                    LinearLayout.LayoutParams params22 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params22.topMargin = dpToPixels(7);
                    controlsLayout.addView(overlayHolder, params22);
                    overlayHolder.addView(colorSel);


                    final Runnable undoAction = new Runnable() {
                        @Override
                        public void run() {
                            getSelectedShape().setColorOverlay(originalEnabled, originalFillType, originalColor, originalGradFill);
                        }
                    };

                    cancelAction = undoAction;


                } else if (finalI == 27) {

                    final boolean originalEnabled = getSelectedShape().getShadowEnabled();
                    final int origColor = getSelectedShape().getShadowColor();
                    final int origRadius = getSelectedShape().getShadow_radius();
                    final int origDx = getSelectedShape().getShadow_dx();
                    final int origDy = getSelectedShape().getShadow_dy();

                    final LinearLayout shadowHolder = new LinearLayout(v.getContext());
                    shadowHolder.setVisibility(originalEnabled ? View.VISIBLE : View.GONE);
                    shadowHolder.setOrientation(LinearLayout.VERTICAL);
                    final unifiedColor_selector shadowColor = new unifiedColor_selector(v.getContext(), false, unifiedColor_selector.TYPE_COLOR, origColor, null);
                    final option_label blurLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_blur_radius), true, origRadius, 3);
                    final slider_ui blurSlider = new slider_ui(v.getContext(), 0, 25, origRadius);
                    final option_label dxLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_offset_x), true, origDx, 3);
                    final slider_ui DxSlider = new slider_ui(v.getContext(), -dpToPixels(70), dpToPixels(70), origDx);
                    final option_label dyLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_offset_y), true, origDy, 3);
                    final slider_ui DySlider = new slider_ui(v.getContext(), -dpToPixels(70), dpToPixels(70), origDy);

                    final option_toggle shadowToggle = new option_toggle(v.getContext(), originalEnabled, new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            shadowHolder.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                            // setShadow always takes all five values, so each control sends its
                            // own new value together with the others read from the sliders, the
                            // toggle and the color selector.
                            getSelectedShape().setShadow(isChecked, blurSlider.getBarValue(), DxSlider.getBarValue(), DySlider.getBarValue(), shadowColor.getCurrColor());
                        }
                    });
                    blurSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            getSelectedShape().setShadow(shadowToggle.getState(), value, DxSlider.getBarValue(), DySlider.getBarValue(), shadowColor.getCurrColor());
                            blurLabel.setValue(value);
                        }
                    });
                    DxSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            getSelectedShape().setShadow(shadowToggle.getState(), blurSlider.getBarValue(), value, DySlider.getBarValue(), shadowColor.getCurrColor());
                            blurLabel.setValue(value);
                        }
                    });
                    DySlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            getSelectedShape().setShadow(shadowToggle.getState(), blurSlider.getBarValue(), DxSlider.getBarValue(), value, shadowColor.getCurrColor());
                            dxLabel.setValue(value);
                        }
                    });
                    shadowColor.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
                        @Override
                        public void colorChanged(int type, int color, GradientMaker.GradientFill gradientFill) {
                            getSelectedShape().setShadow(shadowToggle.getState(), blurSlider.getBarValue(), DxSlider.getBarValue(), DySlider.getBarValue(), color);
                        }
                    });


                    shadowHolder.addView(shadowColor);
                    shadowHolder.addView(blurLabel);
                    shadowHolder.addView(blurSlider);
                    shadowHolder.addView(dyLabel);
                    shadowHolder.addView(DxSlider);
                    shadowHolder.addView(dxLabel);
                    shadowHolder.addView(DySlider);
                    controlsLayout.addView(shadowToggle);
                    controlsLayout.addView(shadowHolder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    cancelAction = new Runnable() {
                        @Override
                        public void run() {
                            // Cancel restores enabled, radius, offsets and color from the values
                            // captured at open.
                            getSelectedShape().setShadow(originalEnabled, origRadius, origDx, origDy, origColor);
                        }
                    };

                } else if (finalI == 62) {

                    final boolean originalEnabled = getSelectedShape().getInnerShadowEnabled();
                    final int origColor = getSelectedShape().getInnerShadowColor();
                    final int origRadius = getSelectedShape().getInnerShadow_radius();
                    final int origDx = getSelectedShape().getInnerShadow_dx();
                    final int origDy = getSelectedShape().getInnerShadow_dy();

                    final LinearLayout innerShadowHolder = new LinearLayout(v.getContext());
                    innerShadowHolder.setVisibility(originalEnabled ? View.VISIBLE : View.GONE);
                    innerShadowHolder.setOrientation(LinearLayout.VERTICAL);
                    final unifiedColor_selector shadowColor = new unifiedColor_selector(v.getContext(), false, unifiedColor_selector.TYPE_COLOR, origColor, null);
                    final option_label blurLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_blur_radius), true, origRadius, 3);
                    final slider_ui blurSlider = new slider_ui(v.getContext(), 0, 25, origRadius);
                    final option_label dxLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_offset_x), true, origDx, 3);
                    final slider_ui DxSlider = new slider_ui(v.getContext(), -dpToPixels(70), dpToPixels(70), origDx);
                    final option_label dyLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_offset_y), true, origDy, 3);
                    final slider_ui DySlider = new slider_ui(v.getContext(), -dpToPixels(70), dpToPixels(70), origDy);

                    final option_toggle shadowToggle = new option_toggle(v.getContext(), originalEnabled, new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            innerShadowHolder.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                            // Each control sends the full set of five values. The toggle passes
                            // the slider values, so switching it back on restores what is shown.
                            getSelectedShape().setInnerShadow(isChecked, blurSlider.getBarValue(), DxSlider.getBarValue(), DySlider.getBarValue(), shadowColor.getCurrColor());
                        }
                    });
                    blurSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            getSelectedShape().setInnerShadow(shadowToggle.getState(), value, DxSlider.getBarValue(), DySlider.getBarValue(), shadowColor.getCurrColor());
                            blurLabel.setValue(value);
                        }
                    });
                    DxSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            getSelectedShape().setInnerShadow(shadowToggle.getState(), blurSlider.getBarValue(), value, DySlider.getBarValue(), shadowColor.getCurrColor());
                            blurLabel.setValue(value);
                        }
                    });
                    DySlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            getSelectedShape().setInnerShadow(shadowToggle.getState(), blurSlider.getBarValue(), DxSlider.getBarValue(), value, shadowColor.getCurrColor());
                            dxLabel.setValue(value);
                        }
                    });
                    shadowColor.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
                        @Override
                        public void colorChanged(int type, int color, GradientMaker.GradientFill gradientFill) {
                            getSelectedShape().setInnerShadow(shadowToggle.getState(), blurSlider.getBarValue(), DxSlider.getBarValue(), DySlider.getBarValue(), color);
                        }
                    });


                    innerShadowHolder.addView(shadowColor);
                    innerShadowHolder.addView(blurLabel);
                    innerShadowHolder.addView(blurSlider);
                    innerShadowHolder.addView(dyLabel);
                    innerShadowHolder.addView(DxSlider);
                    innerShadowHolder.addView(dxLabel);
                    innerShadowHolder.addView(DySlider);
                    controlsLayout.addView(shadowToggle);
                    controlsLayout.addView(innerShadowHolder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    cancelAction = new Runnable() {
                        @Override
                        public void run() {
                            getSelectedShape().setInnerShadow(originalEnabled, origRadius, origDx, origDy, origColor);
                        }
                    };

                } else if (finalI == 59) {
                    final boolean originalEnabled = getSelectedShape().getStrokeEnabled();
                    final int originalColor = getSelectedShape().getStrokeColor();
                    final int originalStrokeWidth = getSelectedShape().getStrokeRadius();
                    final LinearLayout strokeHolder = new LinearLayout(v.getContext());
                    strokeHolder.setVisibility(originalEnabled ? View.VISIBLE : View.GONE);
                    strokeHolder.setOrientation(LinearLayout.VERTICAL);
                    final unifiedColor_selector strokeColor = new unifiedColor_selector(v.getContext(), false, unifiedColor_selector.TYPE_COLOR, originalColor, null);
                    final option_label strLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_stroke_width), true, originalStrokeWidth, 3);
                    final slider_ui strSlider = new slider_ui(v.getContext(), 1, 30, originalStrokeWidth);
                    final option_toggle strToggle = new option_toggle(v.getContext(), originalEnabled, new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            strokeHolder.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                            // setStroke takes enabled, width and color together, so each control
                            // fills in the other two from the current controls.
                            getSelectedShape().setStroke(isChecked, strSlider.getBarValue(), strokeColor.getCurrColor());
                        }
                    });
                    strSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            getSelectedShape().setStroke(strToggle.getState(), value, strokeColor.getCurrColor());
                            strLabel.setValue(value);
                        }
                    });
                    strokeColor.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
                        @Override
                        public void colorChanged(int type, int color, GradientMaker.GradientFill gradientFill) {
                            getSelectedShape().setStroke(strToggle.getState(), strSlider.getBarValue(), color);
                        }
                    });

                    strokeHolder.addView(strokeColor);
                    strokeHolder.addView(strLabel);
                    strokeHolder.addView(strSlider);

                    controlsLayout.addView(strToggle);
                    controlsLayout.addView(strokeHolder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    cancelAction = new Runnable() {
                        @Override
                        public void run() {
                            getSelectedShape().setStroke(originalEnabled, originalStrokeWidth, originalColor);
                        }
                    };
                } else if (finalI == 61) {
                    final Boolean originalEnabled = getSelectedShape().isEmbossEnabled();
                    final int originalLightAngle = getSelectedShape().getEmbossLightAngle();
                    final int originalIntensity = getSelectedShape().getEmbossIntensity();
                    final int originalAmbient = getSelectedShape().getEmbossAmbient();
                    final int originalHardness = getSelectedShape().getEmbossHardness();
                    final int originalBevel = getSelectedShape().getEmbossBevel();


                    final LinearLayout linearLayout = new LinearLayout(v.getContext());

                    linearLayout.setVisibility(originalEnabled ? View.VISIBLE : View.GONE);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    option_toggle embossToggle = new option_toggle(v.getContext(), originalEnabled, new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            linearLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                            // The toggle sends the shape's own stored emboss values, not the
                            // slider values, and changes only the enabled flag.
                            getSelectedShape().setEmboss(isChecked, getSelectedShape().getEmbossLightAngle(), getSelectedShape().getEmbossIntensity(), getSelectedShape().getEmbossAmbient(), getSelectedShape().getEmbossHardness(), getSelectedShape().getEmbossBevel());
                        }
                    });
                    final option_label lightLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_light_direction), true, originalLightAngle, 1);
                    seekArc_ui seekArc = new seekArc_ui(v.getContext(), originalLightAngle, new SeekArc.OnSeekArcChangeListener() {
                        @Override
                        public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                            // Each control changes one emboss value and reads the other five back
                            // from the shape, so all six values always travel together.
                            getSelectedShape().setEmboss(getSelectedShape().isEmbossEnabled(), progress, getSelectedShape().getEmbossIntensity(), getSelectedShape().getEmbossAmbient(), getSelectedShape().getEmbossHardness(), getSelectedShape().getEmbossBevel());
                            lightLabel.setValue(progress);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekArc seekArc) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekArc seekArc) {

                        }
                    });
                    seekArc.ignoreInterceptTouchFor(getScroller());
                    final option_label intensLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_intensity), true, originalIntensity, 3);
                    slider_ui intensitySlider = new slider_ui(v.getContext(), 0, 100, originalIntensity);
                    final option_label ambientLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_ambient_light), true, originalAmbient, 3);
                    slider_ui ambientSlider = new slider_ui(v.getContext(), 0, 100, originalAmbient);
                    final option_label hardnessLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_specular_hardness), true, originalHardness, 3);
                    slider_ui hardnessSlider = new slider_ui(v.getContext(), 0, 100, originalHardness);
                    final option_label bevelLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_bevel), true, originalBevel, 3);
                    slider_ui bevelSlider = new slider_ui(v.getContext(), 1, 100, originalBevel);

                    intensitySlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            getSelectedShape().setEmboss(getSelectedShape().isEmbossEnabled(), getSelectedShape().getEmbossLightAngle(), value, getSelectedShape().getEmbossAmbient(), getSelectedShape().getEmbossHardness(), getSelectedShape().getEmbossBevel());
                            bevelLabel.setValue(value);
                        }
                    });

                    ambientSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            getSelectedShape().setEmboss(getSelectedShape().isEmbossEnabled(), getSelectedShape().getEmbossLightAngle(), getSelectedShape().getEmbossIntensity(), value, getSelectedShape().getEmbossHardness(), getSelectedShape().getEmbossBevel());
                            intensLabel.setValue(value);
                        }
                    });

                    hardnessSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            getSelectedShape().setEmboss(getSelectedShape().isEmbossEnabled(), getSelectedShape().getEmbossLightAngle(), getSelectedShape().getEmbossIntensity(), getSelectedShape().getEmbossAmbient(), value, getSelectedShape().getEmbossBevel());
                            ambientLabel.setValue(value);
                        }
                    });

                    bevelSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            getSelectedShape().setEmboss(getSelectedShape().isEmbossEnabled(), getSelectedShape().getEmbossLightAngle(), getSelectedShape().getEmbossIntensity(), getSelectedShape().getEmbossAmbient(), getSelectedShape().getEmbossHardness(), value);
                            hardnessLabel.setValue(value);
                        }
                    });

                    linearLayout.addView(lightLabel);
                    linearLayout.addView(seekArc);
                    linearLayout.addView(new section_title(v.getContext(), callback.getString(R.string.advanced)));
                    linearLayout.addView(bevelLabel);
                    linearLayout.addView(intensitySlider);
                    linearLayout.addView(intensLabel);
                    linearLayout.addView(ambientSlider);
                    linearLayout.addView(ambientLabel);
                    linearLayout.addView(hardnessSlider);
                    linearLayout.addView(hardnessLabel);
                    linearLayout.addView(bevelSlider);
                    controlsLayout.addView(embossToggle);
                    controlsLayout.addView(linearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    cancelAction = new Runnable() {
                        @Override
                        public void run() {
                            // Cancel restores all six captured emboss values in one call.
                            getSelectedShape().setEmboss(originalEnabled, originalLightAngle, originalIntensity, originalAmbient, originalHardness, originalBevel);
                        }
                    };
                } else if (finalI == 63) {
                    // The depth slider is a percentage of one of two base lengths: a fixed 120dp,
                    // or 60% of the container's diagonal.
                    final int observableMin = dpToPixels(120);
                    // For example, an 800×600 container has a 1000px diagonal, so the larger base
                    // is 600px.
                    final int observableMaxLen = (int) (0.6f * Math.sqrt(Math.pow(MainActivity.helperClass.getContainerHeight(), 2) + Math.pow(MainActivity.helperClass.getContainerWidth(), 2)));

                    final boolean originalEnabled = getSelectedShape().isThreeDEnabled();
                    final int originalViewType = getSelectedShape().getThreeDViewType();
                    final int originalDepth = getSelectedShape().getThreeDDepth();
                    final int originalFillType = getSelectedShape().getThreeDDepthFillType();
                    final int originalFillColor = getSelectedShape().getThreeDDepthColorFill();
                    final GradientMaker.GradientFill originalFillGradient = getSelectedShape().getThreeDDepthGradientFill();
                    final boolean originalIsDepthAutomatic = getSelectedShape().isThreeDDepthColorAutomatic();
                    final int originalDepthDarken = getSelectedShape().getThreeDDepthDarken();
                    final boolean originalStroke = getSelectedShape().isThreeDStokeInclude();

                    final int originalTextRotateX = getSelectedShape().getTextRotationX();
                    final int originalTextRotateY = getSelectedShape().getTextRotationY();
                    final int originalTextRotateZ = getSelectedShape().angle;
                    final int originalObliqueAngle = getSelectedShape().getThreeDObliqueAngle();

                    final boolean origLightingEnabled = getSelectedShape().isThreeDLightingEnabled();
                    // The lighting angle is read from the emboss light angle. Light direction is
                    // shared between emboss and 3D lighting.
                    final int origLightingAngle = getSelectedShape().getEmbossLightAngle();
                    final int origLightingIntensity = getSelectedShape().getThreeDLightingIntensity();
                    final int origLightingShadow = getSelectedShape().getThreeDLightingShadow();
                    final int origLightingSpecularHardness = getSelectedShape().getThreeDLightingSpecularHardness();

                    final LinearLayout threeDHolder = new LinearLayout(v.getContext());
                    threeDHolder.setVisibility(originalEnabled ? View.VISIBLE : View.GONE);
                    threeDHolder.setOrientation(LinearLayout.VERTICAL);
                    final option_toggle threeDToggle = new option_toggle(v.getContext(), originalEnabled, new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            threeDHolder.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                            getSelectedShape().set3dEnabled(isChecked);
                        }
                    });


                    LinearLayout segmentedHolder = new LinearLayout(v.getContext());
                    View.inflate(v.getContext(), R.layout.type_preset, segmentedHolder);

                    SegmentedGroup g = (SegmentedGroup) segmentedHolder.findViewById(R.id.segmented_types);
                    g.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    g.setTintColor(Color.parseColor("#222222"), Color.WHITE);

                    final RadioButton perspective_rButton = (RadioButton) g.findViewById(R.id.perspective_rButton);
                    final RadioButton oblique_rButton = (RadioButton) g.findViewById(R.id.oblique_rButton);


                    // The depth is turned into a percentage against the 60%-diagonal base when the
                    // fill type is 3, and against 120dp otherwise. The label and the slider use
                    // the same conversion.
                    final option_label depthLab = new option_label(v.getContext(), callback.getString(R.string.depth1), true, toPercent(originalDepth, originalFillType == 3 ? observableMaxLen : observableMin), 3);
                    final slider_ui depthSlider = new slider_ui(v.getContext(), 1, 100, toPercent(originalDepth, originalFillType == 3 ? observableMaxLen : observableMin));
                    final option_label depthColorLab = new option_label(v.getContext(), callback.getString(R.string.depth_color), false, 0, 3);
                    final unifiedColor_selector depthFilLColor = new unifiedColor_selector(v.getContext(), true, originalFillType, originalFillColor, originalFillGradient);
                    // Automatic mode is set on the selector from the shape's state, and the
                    // automatic option is shown with that same state.
                    depthFilLColor.setIsAutomatic(originalIsDepthAutomatic);
                    depthFilLColor.setShowAutomatic(true, originalIsDepthAutomatic);
                    final option_label darkenLab = new option_label(v.getContext(), callback.getString(R.string.darken), true, originalDepthDarken, 2);
                    final slider_ui darkenSlider = new slider_ui(v.getContext(), 0, 100, originalDepthDarken);
                    final option_label extrudeStrokeLabel = new option_label(v.getContext(), callback.getString(R.string.extrude_stroke), false, 0, 3);
                    final option_toggle extrudeStrokeToggle = new option_toggle(v.getContext(), originalStroke, new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // The extrude-stroke toggle resends the current depth, darken and
                            // quality with only the stroke flag changed.
                            getSelectedShape().set3dDepth(getSelectedShape().getThreeDDepth(), getSelectedShape().getThreeDDepthDarken(), getSelectedShape().getThreeDQuality(), isChecked);
                        }
                    });
                    final option_label xRotLabel = new option_label(v.getContext(), callback.getString(R.string.x_rot), true, originalTextRotateX, 1);
                    // X and y rotation are limited here to -80 to 80. Z rotation keeps the full
                    // -180 to 180.
                    final slider_ui xRotSlider = new slider_ui(v.getContext(), -80, 80, originalTextRotateX);
                    final option_label yRotLabel = new option_label(v.getContext(), callback.getString(R.string.y_rot), true, originalTextRotateY, 1);
                    final slider_ui yRotSlider = new slider_ui(v.getContext(), -80, 80, originalTextRotateY);
                    final option_label zRotLabel = new option_label(v.getContext(), callback.getString(R.string.z_rot), true, originalTextRotateZ, 1);
                    final slider_ui zRotSlider = new slider_ui(v.getContext(), -180, 180, originalTextRotateZ);
                    final option_label obliqueAngleLabel = new option_label(v.getContext(), "oblique angle", true, originalObliqueAngle, 1);
                    final seekArc_ui obliqueAngle = new seekArc_ui(v.getContext(), originalObliqueAngle, new SeekArc.OnSeekArcChangeListener() {
                        @Override
                        public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                            // The oblique angle is applied directly from the arc's progress.
                            getSelectedShape().set3dObliqueAngle(progress);
                            obliqueAngleLabel.setValue(progress);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekArc seekArc) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekArc seekArc) {
                        }
                    });
                    obliqueAngle.ignoreInterceptTouchFor(getScroller());

                    final LinearLayout xyanglesHolder = new LinearLayout(v.getContext());
                    final LinearLayout obliqueAngleHolder = new LinearLayout(v.getContext());
                    xyanglesHolder.setOrientation(LinearLayout.VERTICAL);
                    obliqueAngleHolder.setOrientation(LinearLayout.VERTICAL);
                    xyanglesHolder.addView(xRotLabel);
                    xyanglesHolder.addView(xRotSlider);
                    xyanglesHolder.addView(yRotLabel);
                    xyanglesHolder.addView(yRotSlider);

                    obliqueAngleHolder.addView(obliqueAngleLabel);
                    obliqueAngleHolder.addView(obliqueAngle);

                    final LinearLayout lightHolder = new LinearLayout(v.getContext());
                    lightHolder.setOrientation(LinearLayout.VERTICAL);
                    final option_toggle lightingEnableToggle = new option_toggle(v.getContext(), origLightingEnabled, new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            lightHolder.setVisibility(isChecked ? View.VISIBLE:View.GONE);
                            // The lighting toggle resends the current angle, intensity, shadow and
                            // hardness with only the enabled flag changed.
                            getSelectedShape().set3dLighting(isChecked, getSelectedShape().getEmbossLightAngle(), getSelectedShape().getThreeDLightingIntensity(), getSelectedShape().getThreeDLightingShadow(), getSelectedShape().getThreeDLightingSpecularHardness());
                        }
                    });

                    final option_label lightingDirLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_light_direction), true, origLightingAngle, 1);
                    seekArc_ui seekArc = new seekArc_ui(v.getContext(), origLightingAngle, new SeekArc.OnSeekArcChangeListener() {
                        @Override
                        public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                            // The direction arc stores the angle through setEmboss. set3dLighting
                            // calls later read it back with getEmbossLightAngle, so the 3D
                            // lighting and the emboss share one angle.
                            getSelectedShape().setEmboss(getSelectedShape().isEmbossEnabled(), progress, getSelectedShape().getEmbossIntensity(), getSelectedShape().getEmbossAmbient(), getSelectedShape().getEmbossHardness(), getSelectedShape().getEmbossBevel());
                            lightingDirLabel.setValue(progress);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekArc seekArc) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekArc seekArc) {

                        }
                    });
                    seekArc.ignoreInterceptTouchFor(getScroller());
                    final option_label lightingIntensityLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_intensity), true, origLightingIntensity, 3);
                    slider_ui lightingIntensitySlider = new slider_ui(v.getContext(), 0, 100, origLightingIntensity);
                    final option_label lightingShadowLabel = new option_label(v.getContext(), callback.getString(R.string.shadow), true, origLightingShadow, 3);
                    slider_ui lightingShadowSlider = new slider_ui(v.getContext(), 0, 100, origLightingShadow);
                    final option_label lightingHardnessLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_specular_hardness), true, origLightingSpecularHardness, 3);
                    slider_ui lightingHardnessSlider= new slider_ui(v.getContext(), 0, 100, origLightingSpecularHardness);

                    lightHolder.addView(lightingDirLabel);
                    lightHolder.addView(seekArc);
                    lightHolder.addView(lightingIntensityLabel);
                    lightHolder.addView(lightingIntensitySlider);
                    lightHolder.addView(lightingShadowLabel);
                    lightHolder.addView(lightingShadowSlider);
                    lightHolder.addView(lightingHardnessLabel);
                    lightHolder.addView(lightingHardnessSlider);

                    // view type 1 is perspective, 3 is oblique
                    if(originalViewType == 1){
                        perspective_rButton.setChecked(true);
                        xyanglesHolder.setVisibility(View.VISIBLE);
                        obliqueAngleHolder.setVisibility(View.GONE);
                    } else if(originalViewType == 3){
                        oblique_rButton.setChecked(true);
                        xyanglesHolder.setVisibility(View.GONE);
                        obliqueAngleHolder.setVisibility(View.VISIBLE);
                    }

                    // Switching type stores 3 for oblique and 1 for perspective, and shows either
                    // the oblique arc or the x/y sliders.
                    g.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            if(checkedId == R.id.oblique_rButton){
                                getSelectedShape().set3dViewType(3);
                                xyanglesHolder.setVisibility(View.GONE);
                                obliqueAngleHolder.setVisibility(View.VISIBLE);
                            } else if (checkedId == R.id.perspective_rButton){
                                getSelectedShape().set3dViewType(1);
                                xyanglesHolder.setVisibility(View.VISIBLE);
                                obliqueAngleHolder.setVisibility(View.GONE);
                            }
                        }
                    });

                    DiscreteSeekBar.OnProgressChangeListener depthListener = new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            // The percentage goes back to pixels against the base chosen from the
                            // fill type captured at open. Depth color changes made here do not
                            // change which base is used.
                            getSelectedShape().set3dDepth(toNum(value, originalFillType == 3 ? observableMaxLen : observableMin), getSelectedShape().getThreeDDepthDarken(), getSelectedShape().getThreeDQuality(), getSelectedShape().isThreeDStokeInclude());
                            depthLab.setValue(value);
                        }
                    };
                    depthSlider.setNotifyValueChange(depthListener);
                    depthFilLColor.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
                        @Override
                        public void colorChanged(int type, int color, GradientMaker.GradientFill gradientFill) {
                            // The automatic flag is read from the selector on each change and
                            // stored with the type, color and gradient.
                            getSelectedShape().set3dDepthColor(type, color, gradientFill, depthFilLColor.isAutomatic());
                        }
                    });
                    darkenSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            getSelectedShape().set3dDepth(getSelectedShape().getThreeDDepth(), value, getSelectedShape().getThreeDQuality(), getSelectedShape().isThreeDStokeInclude());
                            darkenLab.setValue(value);
                        }
                    });


                    xRotSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            // Each axis slider sends its new value and keeps the other axis as the
                            // shape currently stores it.
                            getSelectedShape().rotate3d(value, getSelectedShape().getTextRotationY());
                            xRotLabel.setValue(value);
                        }
                    });
                    yRotSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            getSelectedShape().rotate3d(getSelectedShape().getTextRotationX(), value);
                            yRotLabel.setValue(value);
                        }
                    });
                    zRotSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            // Z rotation is the shape's plane angle, the same one option 25 edits.
                            getSelectedShape().rotateShape(value);
                            zRotLabel.setValue(value);
                        }
                    });

                    lightingIntensitySlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            // Each lighting slider changes one value and rereads the others from
                            // the shape, including the shared emboss angle.
                            getSelectedShape().set3dLighting(getSelectedShape().isThreeDLightingEnabled(), getSelectedShape().getEmbossLightAngle(), value, getSelectedShape().getThreeDLightingShadow(), getSelectedShape().getThreeDLightingSpecularHardness());
                            lightingIntensityLabel.setValue(value);
                        }
                    });

                    lightingShadowSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            getSelectedShape().set3dLighting(getSelectedShape().isThreeDLightingEnabled(), getSelectedShape().getEmbossLightAngle(), getSelectedShape().getThreeDLightingIntensity(), value, getSelectedShape().getThreeDLightingSpecularHardness());
                            lightingShadowLabel.setValue(value);
                        }
                    });

                    lightingHardnessSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            getSelectedShape().set3dLighting(getSelectedShape().isThreeDLightingEnabled(), getSelectedShape().getEmbossLightAngle(), getSelectedShape().getThreeDLightingIntensity(), getSelectedShape().getThreeDLightingShadow(), value);
                            lightingHardnessLabel.setValue(value);
                        }
                    });

                    final option_label viewTypeLab = new option_label(v.getContext(), callback.getString(R.string.view_type), false, 0, 3);
                    threeDHolder.addView(viewTypeLab);
                    threeDHolder.addView(segmentedHolder);

                    threeDHolder.addView(new section_title(v.getContext(), callback.getString(R.string.depth)));
                    threeDHolder.addView(depthLab);
                    threeDHolder.addView(depthSlider);
                    threeDHolder.addView(depthColorLab);
                    threeDHolder.addView(depthFilLColor);
                    threeDHolder.addView(darkenLab);
                    threeDHolder.addView(darkenSlider);

                    //Extrude stroke option only when the shape has a stroke
                    if(getSelectedShape().getStrokeEnabled()){
                        threeDHolder.addView(extrudeStrokeLabel);
                        threeDHolder.addView(extrudeStrokeToggle);
                    }

                    threeDHolder.addView(new section_title(v.getContext(), callback.getString(R.string.rotation_3d)));
                    threeDHolder.addView(xyanglesHolder);
                    threeDHolder.addView(obliqueAngleHolder);
                    threeDHolder.addView(zRotLabel);
                    threeDHolder.addView(zRotSlider);
                    threeDHolder.addView(new section_title(v.getContext(), callback.getString(R.string.simulate_lighting)));
                    threeDHolder.addView(lightingEnableToggle);
                    threeDHolder.addView(lightHolder);
                    controlsLayout.addView(threeDToggle);
                    controlsLayout.addView(threeDHolder);


                    final Runnable a = new Runnable() {
                        @Override
                        public void run() {
                            // The restores run between freezeFullRedraw and UnFreezeFullRedraw.
                            // The z rotation is applied only after the unfreeze call.
                            getSelectedShape().freezeFullRedraw();

                            getSelectedShape().set3dEnabled(originalEnabled);
                            getSelectedShape().set3dViewType(originalViewType);
                            // The current quality is passed through unchanged, because it is not
                            // among the captured values.
                            getSelectedShape().set3dDepth(originalDepth, originalDepthDarken, getSelectedShape().getThreeDQuality(), originalStroke);
                            getSelectedShape().set3dDepthColor(originalFillType, originalFillColor, originalFillGradient, originalIsDepthAutomatic);
                            getSelectedShape().set3dLighting(origLightingEnabled, origLightingAngle, origLightingIntensity, origLightingShadow, origLightingSpecularHardness);
                            getSelectedShape().set3dObliqueAngle(originalObliqueAngle);
                            getSelectedShape().rotate3d(originalTextRotateX, originalTextRotateY);

                            getSelectedShape().UnFreezeFullRedraw();
                            getSelectedShape().rotateShape(originalTextRotateZ);
                        }
                    };
                    cancelAction = a;


                }
            }

            // Option -30 is freehand drawing. It requires the drawing panel and resets it to its
            // defaults each time it opens.
            if (callback.drawingPanel != null && finalI == -30) {

                callback.drawingPanel.setVisibility(View.VISIBLE);
                callback.drawingPanel.restoreOptions();
                // The defaults are black, a 5dp pen, no blur, no fill, no neon and no dashes. The
                // controls below start at the same values, so panel and controls agree on open.
                callback.drawingPanel.setCurrColor(Color.BLACK);
                callback.drawingPanel.setCurrStrokeWidth(dpToPixels(5));
                callback.drawingPanel.setCurrBlur(0);
                callback.drawingPanel.setCurrFill(false);
                callback.drawingPanel.setCurrNeon(false);
                callback.drawingPanel.setCurrDashed(false);

                LinearLayout drawingTools = new LinearLayout(v.getContext());
                drawingTools.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams linearLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                final LinearLayout.LayoutParams buttons = new LinearLayout.LayoutParams(dpToPixels(40), dpToPixels(40));

                ImageButton undo, clear;
                final ImageButton eraser;
                undo = new ImageButton(v.getContext());
                clear = new ImageButton(v.getContext());
                eraser = new ImageButton(v.getContext());
                undo.setBackgroundDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.round_button_style));
                clear.setBackgroundDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.round_button_style));
                eraser.setBackgroundDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.round_button_style));
                undo.setColorFilter(appDefault.blueHighlightColor);
                clear.setColorFilter(appDefault.blueHighlightColor);
                eraser.setColorFilter(appDefault.blueHighlightColor);
                undo.setImageDrawable(getResources().getDrawable(R.drawable.controls_undo));
                clear.setImageDrawable(getResources().getDrawable(R.drawable.controls_clear));
                eraser.setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.draw_erase));

                undo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.drawingPanel.undo();
                    }
                });
                clear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.drawingPanel.clearMe();
                    }
                });

                final unifiedColor_selector drawingColor = new unifiedColor_selector(v.getContext(), false, unifiedColor_selector.TYPE_COLOR, Color.BLACK, null);
                eraser.setOnClickListener(new View.OnClickListener() {
                    // Eraser state is kept in the click listener. Each click flips it, marks the
                    // button as selected, and switches the pen type.
                    boolean eraserEnabled = false;

                    @Override
                    public void onClick(View v) {

                        eraserEnabled = !eraserEnabled;

                        eraser.setSelected(eraserEnabled);
                        callback.drawingPanel.setCurrPenType(eraserEnabled ? DrawingPanel.PenType.eraser : DrawingPanel.PenType.default_pen);
                        // The color selector is hidden while erasing, since the eraser does not
                        // use a color.
                        drawingColor.setVisibility(eraserEnabled ? View.GONE:View.VISIBLE);
                    }
                });

                buttons.rightMargin = dpToPixels(5);
                buttons.leftMargin = dpToPixels(5);
                linearLayout.gravity = Gravity.CENTER;

                drawingTools.addView(undo, buttons);
                drawingTools.addView(clear, buttons);
                drawingTools.addView(eraser, buttons);

                controlsLayout.addView(drawingTools, linearLayout);
                drawingColor.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
                    @Override
                    public void colorChanged(int type, int color, GradientMaker.GradientFill gradientFill) {
                        callback.drawingPanel.setCurrColor(color);
                    }
                });


                final option_label stroke_label = new option_label(v.getContext(), callback.getString(R.string.option_label_pen_size), true, dpToPixels(5), 3);
                // The pen size runs from 1px to 40dp and starts at the panel's current width. The
                // label starts at 5dp.
                final slider_ui stroke_slider = new slider_ui(v.getContext(), 1, dpToPixels(40), callback.drawingPanel.getCurrStrokeWidth());

                final option_label smoothness_text = new option_label(v.getContext(), getString(R.string.smoothness), true, callback.drawingPanel.getSmoothness(), 2);
                final slider_ui smoothness_slide = new slider_ui(v.getContext(), 0, 100, callback.drawingPanel.getSmoothness());
                smoothness_slide.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        callback.drawingPanel.setSmoothness(value);
                        smoothness_text.setValue(value);
                    }
                });


                final option_label blurLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_blur_radius), true, 0, 3);
                final slider_ui blurSlider = new slider_ui(v.getContext(), 0, 25, 0);


                final option_toggle filLToggle = new option_toggle(v.getContext(), false, null);
                final option_toggle dashedToggle = new option_toggle(v.getContext(), false, null);
                filLToggle.setOnCheckedChange(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Fill and dashed cannot both be on. Turning one on switches the other off
                        // before the panel is updated.
                        if(dashedToggle.getState() && isChecked)
                            dashedToggle.toggle(false);
                        callback.drawingPanel.setCurrFill(isChecked);
                    }
                });
                dashedToggle.setOnCheckedChange(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(filLToggle.getState() && isChecked)
                            filLToggle.toggle(false);
                        callback.drawingPanel.setCurrDashed(isChecked);
                    }
                });
                final option_toggle neonToggle = new option_toggle(v.getContext(), false, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        callback.drawingPanel.setCurrNeon(isChecked);
                    }
                });

                filLToggle.setToggleLabel(callback.getString(R.string.drawing_fill));
                dashedToggle.setToggleLabel(callback.getString(R.string.drawing_dashed));
                neonToggle.setToggleLabel(callback.getString(R.string.drawing_neon));
                stroke_slider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        callback.drawingPanel.setCurrStrokeWidth(value);
                        stroke_label.setValue(value);
                    }
                });
                blurSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        callback.drawingPanel.setCurrBlur(value);
                        blurLabel.setValue(value);
                    }
                });


                controlsLayout.addView(drawingColor);
                controlsLayout.addView(stroke_label);
                controlsLayout.addView(stroke_slider);
                controlsLayout.addView(smoothness_text);
                controlsLayout.addView(smoothness_slide);
                controlsLayout.addView(filLToggle);
                controlsLayout.addView(dashedToggle);
                controlsLayout.addView(neonToggle);
                controlsLayout.addView(blurLabel);
                controlsLayout.addView(blurSlider);



                positiveAction = new Runnable() {
                    @Override
                    public void run() {
                        // Accepting with nothing drawn shows an error and adds no shape.
                        if(callback.drawingPanel.drawingsEmpty()){
                            Toast.makeText(v.getContext(), callback.getString(R.string.error_no_draw), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The drawing is rendered at a factor of 2, so every crop coordinate is
                        // later halved to get container coordinates.
                        Bitmap bm = DrawingPanelRenderer.getBitmapFromDrawing(callback.drawingPanel, 2);

                        Rect clip = DrawingPanelRenderer.getAutoCropBound(bm);
                        // A -1 on any edge of the crop bound means there is no content to keep. An
                        // error is shown and no shape or file is created.
                        if(clip.right == -1  || clip.left == -1 || clip.top == -1 || clip.bottom == -1){
                            Toast.makeText(v.getContext(), callback.getString(R.string.error_no_draw), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        bm = DrawingPanelRenderer.autoCropBitmap(bm, clip);
                        // Halving maps the 2× bitmap back to the canvas. For example, a crop of
                        // (40, 60, 240, 160) places the shape at (20, 30) with size 100×50.
                        float x = (float) clip.left/(float)2, y = (float) clip.top/(float)2;
                        float wid_f = clip.width()/(float)2, hei_f = clip.height()/(float)2;
                        // The cropped bitmap is saved to a newly named cache file, and the new
                        // shape's image source points to it.
                        File file = commonFuncs.getCacheFile(commonFuncs.generateName("drawing"), v.getContext());
                        commonFuncs.saveFile(bm, file, 1);
                        getTextContainer().addNewShape(ShapeComponent.SHAPE_TYPE_DRAWING, new ImageSource(file.getPath()), false, x, y, wid_f, hei_f);
                    }
                };
            }

            // Option -84 is the arrow editor. Size sliders run from 10 to 60 and are shown as
            // percentages. A fill section and a stroke section follow.
            if (callback.arrowPanel != null && finalI == -84) {
                // Labels start at 200 to match the slider's starting value of 20, which is shown
                // as 20 × 10.
                final option_label beginSize = new option_label(v.getContext(), getString(R.string.begin_size), true, 200, 2);
                final slider_ui beginSizeSlider = new slider_ui(v.getContext(), 10, 60, 20);
                final SegmentedSelector startSelect = new SegmentedSelector(v.getContext());
                final HorizontalScrollView scrolkl = new HorizontalScrollView(v.getContext());
                startSelect.addItems(ArrowPanel.getArrowInstances());


                final SegmentedSelector endSelects = new SegmentedSelector(v.getContext());
                final HorizontalScrollView scrolkr = new HorizontalScrollView(v.getContext());
                endSelects.addItems(ArrowPanel.getArrowInstances());

                final option_label endSize = new option_label(v.getContext(), getString(R.string.end_size), true, 200, 2);
                final slider_ui endSizeSlider = new slider_ui(v.getContext(), 10, 60, 20);

                // When an existing arrow is being edited, that shape is hidden with hideTemp so
                // only the panel's version is seen.
                if (callback.arrowPanel.editShapeReference != null)
                    callback.arrowPanel.editShapeReference.hideTemp();

                callback.arrowPanel.initiate(new ArrowPanel.OnArrowListener() {
                    @Override
                    public void startChanged(ArrowPanel.ArrowHead newStart) {
                        // Heads that cannot be resized show 100 and hide their slider. Adjustable
                        // heads show the slider value times 10.
                        if(newStart.isAdjustableSize()){
                            beginSize.setValue(beginSizeSlider.getBarValue() * 10);
                            beginSizeSlider.setVisibility(View.VISIBLE);
                        }else{
                            beginSize.setValue(100);
                            beginSizeSlider.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void endChanged(ArrowPanel.ArrowHead newEnd) {
                        if(newEnd.isAdjustableSize()){
                            endSize.setValue(endSizeSlider.getBarValue() * 10);
                            endSizeSlider.setVisibility(View.VISIBLE);
                        }else{
                            endSize.setValue(100);
                            endSizeSlider.setVisibility(View.GONE);
                        }
                    }
                });

                startSelect.setListener(new SegmentedSelector.OnSegmentedSelect() {
                    @Override
                    public void selected(int id) {
                        callback.arrowPanel.setStartArrowHead(startSelect.getArrowHeadFromId(id));
                    }
                });

                endSelects.setListener(new SegmentedSelector.OnSegmentedSelect() {
                    @Override
                    public void selected(int id) {
                        callback.arrowPanel.setEndArrowHead(endSelects.getArrowHeadFromId(id));
                    }
                });

                // The initial heads are selected after the select listeners are attached, so these
                // choices reach the panel: end index 1, start index 0.
                endSelects.setSelected(1);
                startSelect.setSelected(0);

                final option_label middleSize = new option_label(v.getContext(), callback.getString(R.string.controls_size), true, ArrowPanel.defaultMiddleSize, 3);
                // The middle size runs from 1px to 50dp and starts at
                // ArrowPanel.defaultMiddleSize.
                final slider_ui middleSizeSlider = new slider_ui(v.getContext(), 1, dpToPixels(50), ArrowPanel.defaultMiddleSize);

                beginSizeSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        beginSize.setValue(value * 10);
                        // A slider value of 10 to 60 becomes a multiplier of 1.0 to 6.0, and the
                        // label shows 100 to 600. For example, 25 shows 250 and sends 2.5.
                        callback.arrowPanel.setBeginArrowMultiplier(value/10f);
                    }
                });

                endSizeSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        endSize.setValue(value * 10);
                        callback.arrowPanel.setEndArrowMultiplier(value/10f);
                    }
                });

                middleSizeSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        middleSize.setValue(value);
                        callback.arrowPanel.setArrowSize(value);
                    }
                });

                final option_label fill_opacity_text = new option_label(v.getContext(), callback.getString(R.string.controls_opacity), true, 100, 2);
                final slider_ui fillOpacity = new slider_ui(v.getContext(), 0, 100, 100);
                fillOpacity.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        fill_opacity_text.setValue(value);
                        // Only changes flagged as from the user reach the panel. The color
                        // listener below moves this bar itself after it has already set the fill.
                        if (fromUser)
                            callback.arrowPanel.setFillOpacity(value);
                    }
                });
                final unifiedColor_selector color_selector = new unifiedColor_selector(v.getContext(), true, unifiedColor_selector.TYPE_COLOR, Color.WHITE, new GradientMaker.GradientFill());
                color_selector.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
                    @Override
                    public void colorChanged(int type, int color, GradientMaker.GradientFill gradientFill) {
                        callback.arrowPanel.setFill(type, color, gradientFill);
                        // For a plain color, the bar follows the color's alpha on a 0–100 scale:
                        // alpha × 0.39215687, which is about 100/255, truncated. Alpha 255 gives
                        // 100 and alpha 128 gives 50. Gradients always show 100.
                        fillOpacity.setBarValue(type == unifiedColor_selector.TYPE_GRADIENT ? 100 : (int) (Color.alpha(color) * 0.39215687f));
                    }
                });
                final option_label stroke_width = new option_label(v.getContext(), callback.getString(R.string.option_label_stroke_width), true, callback.arrowPanel.fillOptions.getStroke_width(), 3);
                final slider_ui strokeWidSlide = new slider_ui(v.getContext(), 0, dpToPixels(20), callback.arrowPanel.fillOptions.getStroke_width());
                strokeWidSlide.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        stroke_width.setValue(value);
                        callback.arrowPanel.setStrokeWidth(value);
                    }
                });
                final option_label stroke_opacity = new option_label(v.getContext(), callback.getString(R.string.controls_opacity), true, 50, 2);
                final slider_ui strokeOpacitySlider = new slider_ui(v.getContext(), 0, 100, 50);
                strokeOpacitySlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        stroke_opacity.setValue(value);
                        // Same guard as the fill opacity. The stroke color listener sets this bar
                        // after calling setStroke.
                        if (fromUser)
                            callback.arrowPanel.setStrokeOpacity(value);
                    }
                });

                final unifiedColor_selector stroke_color_selector = new unifiedColor_selector(v.getContext(), true, unifiedColor_selector.TYPE_COLOR, Color.GRAY, new GradientMaker.GradientFill());
                stroke_color_selector.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
                    @Override
                    public void colorChanged(int type, int color, GradientMaker.GradientFill gradientFill) {
                        callback.arrowPanel.setStroke(type, color, gradientFill);
                        // The stroke opacity bar follows the stroke color's alpha with the same
                        // 0–100 mapping, or shows 100 for gradients.
                        strokeOpacitySlider.setBarValue(type == unifiedColor_selector.TYPE_GRADIENT ? 100 : (int) (Color.alpha(color) * 0.39215687f));
                    }
                });


                LinearLayout.LayoutParams params34 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params34.gravity = Gravity.CENTER_HORIZONTAL;
                params34.topMargin = params34.bottomMargin = commonFuncs.dpToPxInt(10);

                controlsLayout.addView(middleSize);
                controlsLayout.addView(middleSizeSlider);

                controlsLayout.addView(beginSize);
                controlsLayout.addView(beginSizeSlider);
                scrolkl.addView(startSelect);
                scrolkr.addView(endSelects);

                controlsLayout.addView(scrolkl, params34);
                controlsLayout.addView(endSize);
                controlsLayout.addView(endSizeSlider);
                controlsLayout.addView(scrolkr, params34);


                controlsLayout.addView(new section_title(v.getContext(), callback.getString(R.string.fill_fill)));
                controlsLayout.addView(fill_opacity_text);
                controlsLayout.addView(fillOpacity);
                controlsLayout.addView(new option_label(v.getContext(), callback.getString(R.string.fill_color), false, 0, 3));
                controlsLayout.addView(color_selector);
                controlsLayout.addView(new section_title(v.getContext(), callback.getString(R.string.fill_stroke)));
                controlsLayout.addView(stroke_width);
                controlsLayout.addView(strokeWidSlide);
                controlsLayout.addView(stroke_opacity);
                controlsLayout.addView(strokeOpacitySlider);
                controlsLayout.addView(new option_label(v.getContext(), callback.getString(R.string.stroke_fill_color), false, 0, 3));
                controlsLayout.addView(stroke_color_selector);

                positiveAction = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The panel's data is bundled before rendering, so that the shape gets
                            // the arrow data after its image has been written.
                            Bundle b = callback.arrowPanel.toBundle();
                            Bitmap bm = callback.arrowPanel.getBitmapFromBezierPanel(2);
                            File file = commonFuncs.getCacheFile(commonFuncs.generateName("drawingArrow"), v.getContext());
                            Rect clip = DrawingPanelRenderer.getAutoCropBound(bm);

                            // An empty crop shows an error and returns before any shape is added
                            // or changed. The file named above is left unwritten.
                            if(clip.right == -1  || clip.left == -1 || clip.top == -1 || clip.bottom == -1){
                                Toast.makeText(v.getContext(), callback.getString(R.string.error_save_image), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            float x = (float) clip.left/(float)2, y = (float) clip.top/(float)2;
                            float wid_f = clip.width()/(float)2, hei_f = clip.height()/(float)2;
                            commonFuncs.saveFile(DrawingPanelRenderer.autoCropBitmap(bm, clip), file, 1);
                            String ref;
                            // Editing an existing arrow saves its state first, then points it to
                            // the new file at the new size.
                            if(callback.arrowPanel.editShapeReference != null) {
                                ref = callback.arrowPanel.editShapeReference.reference;
                                callback.saveCurrShapeState(callback.arrowPanel.editShapeReference);
                                callback.arrowPanel.editShapeReference.editSrc(ShapeComponent.SHAPE_TYPE_ARROW, new ImageSource(file.getPath()), true, wid_f, hei_f);
                                // The position is reset only when the panel reports changed
                                // geometry. Rotation goes back to 0 and the shape moves to the
                                // crop origin. Otherwise the shape keeps its rotation and
                                // position.
                                if(callback.arrowPanel.changedGeometry){
                                    callback.arrowPanel.editShapeReference.rotateShape(0);
                                    callback.arrowPanel.editShapeReference.setX(x);
                                    callback.arrowPanel.editShapeReference.setY(y);
                                }
                            }
                            else
                                ref = getTextContainer().addNewShape(ShapeComponent.SHAPE_TYPE_ARROW, new ImageSource(file.getPath()), false, x, y, wid_f, hei_f);

                            // Both paths end with a reference, and the shape found by it receives
                            // the arrow bundle.
                            ShapeComponent sh = getTextContainer().getShapeByRef(ref);
                            sh.setArrowData(b);
                        } catch (Exception err){
                            Toast.makeText(v.getContext(), callback.getString(R.string.error_save_image), Toast.LENGTH_SHORT).show();
                        }
                    }
                };
            }

            // Option -60 is the shape creator. The tool is initialized and any shape being edited
            // is hidden temporarily.
            if (callback.shapesCreatorTool != null && finalI == -60) {

                callback.shapesCreatorTool.init();
                if(callback.shapesCreatorTool.editShapeReference != null)
                    callback.shapesCreatorTool.editShapeReference.hideTemp();

                final option_label roundLabel = new option_label(v.getContext(), getString(R.string.option_label_radius), true, 0, 2);
                final slider_ui roundnessSlider = new slider_ui(v.getContext(), 0, 100, 0);

                // The shape chooser starts on a rectangle. Its size is 70×55dp, centered, with a
                // 5dp bottom margin.
                final ShapeChoiceId id = new ShapeChoiceId(v.getContext(), BoundedShape.ShapeLabel.rect);
                LinearLayout.LayoutParams params77 = new LinearLayout.LayoutParams(dpToPixels(70), dpToPixels(55));
                params77.gravity = Gravity.CENTER;
                params77.bottomMargin = dpToPixels(5);

                final option_label opacLabel = new option_label(v.getContext(), callback.getString(R.string.controls_opacity), true, 100, 2);
                final slider_ui opacitySlider = new slider_ui(v.getContext(), 0, 100, 100);
                final unifiedColor_selector fillSelector = new unifiedColor_selector(v.getContext(), true, unifiedColor_selector.TYPE_COLOR, Color.WHITE, new GradientMaker.GradientFill());

                final option_label strokeLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_stroke_width), true, 0,3);
                final slider_ui strokeSlider = new slider_ui(v.getContext(), 0, dpToPixels(20), 0);


                final option_label strokeOpacLabel = new option_label(v.getContext(), callback.getString(R.string.controls_opacity), true, 100, 2);
                final slider_ui strokeOpacitySlider = new slider_ui(v.getContext(), 0, 100, 100);

                final unifiedColor_selector strokeColorSelector = new unifiedColor_selector(v.getContext(), true, unifiedColor_selector.TYPE_COLOR, Color.WHITE, new GradientMaker.GradientFill());
                final option_label blurLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_blur_radius), true, 0, 3);
                final slider_ui blurSlider = new slider_ui(v.getContext(), 0, 25, 0);

                final SegmentedSelector segmentedSelector = new SegmentedSelector(getContext());
                segmentedSelector.addItems(new int[]{R.drawable.round_cap24, R.drawable.butt_cap24, R.drawable.square_cap24});

                // The controls are filled from the tool's state before any listener below is
                // attached, so setting them does not send changes back to the tool.
                callback.shapesCreatorTool.updateControlsFromBundle(id, roundLabel, roundnessSlider, opacLabel, opacitySlider, fillSelector, strokeLabel, strokeSlider, strokeOpacLabel, strokeOpacitySlider, strokeColorSelector, segmentedSelector, blurLabel, blurSlider);


                LinearLayout.LayoutParams params78 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params78.gravity = Gravity.CENTER;
                params78.bottomMargin = commonFuncs.dpToPxInt(10);

                id.setChangeListener(new ShapeChoiceId.shapeChangeEvent() {
                    @Override
                    public void onShapeChanged(BoundedShape.ShapeLabel label) {
                        // A shape change also goes to the handler with the roundness label and
                        // slider.
                        _lambda$addControlsForMessage$1$optionExpand(roundLabel, roundnessSlider, label);
                    }
                });

                roundnessSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        _lambda$addControlsForMessage$2$optionExpand(roundLabel, seekBar, value, fromUser);
                    }
                });
                opacitySlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        _lambda$addControlsForMessage$3$optionExpand(opacLabel, seekBar, value, fromUser);
                    }
                });

                fillSelector.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
                    @Override
                    public void colorChanged(int type, int color, GradientMaker.GradientFill gradientFill) {
                        _lambda$addControlsForMessage$4$optionExpand(type, color, gradientFill);
                    }
                });
                strokeSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        _lambda$addControlsForMessage$5$optionExpand(strokeLabel, seekBar, value, fromUser);
                    }
                });
                strokeOpacitySlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        _lambda$addControlsForMessage$6$optionExpand(strokeOpacLabel, seekBar, value, fromUser);
                    }
                });
                strokeColorSelector.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
                    @Override
                    public void colorChanged(int type, int color, GradientMaker.GradientFill gradientFill) {
                        _lambda$addControlsForMessage$7$optionExpand(type, color, gradientFill);
                    }
                });

                blurSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        _lambda$addControlsForMessage$8$optionExpand(blurLabel, seekBar, value, fromUser);
                    }
                });

                segmentedSelector.setListener(new SegmentedSelector.OnSegmentedSelect() {
                    @Override
                    public void selected(int id) {
                        _lambda$addControlsForMessage$9$optionExpand(id);
                    }
                });

                controlsLayout.addView(id, params77);
                controlsLayout.addView(roundLabel);
                controlsLayout.addView(roundnessSlider);


                controlsLayout.addView(new section_title(v.getContext(), callback.getString(R.string.fill_fill)));
                controlsLayout.addView(opacLabel);
                controlsLayout.addView(opacitySlider);
                controlsLayout.addView(new option_label(v.getContext(), callback.getString(R.string.fill_color), false, 0, 3));
                controlsLayout.addView(fillSelector);
                controlsLayout.addView(new section_title(v.getContext(), callback.getString(R.string.fill_stroke)));
                controlsLayout.addView(strokeLabel);
                controlsLayout.addView(strokeSlider);
                controlsLayout.addView(strokeOpacLabel);
                controlsLayout.addView(strokeOpacitySlider);
                controlsLayout.addView(new option_label(v.getContext(), callback.getString(R.string.stroke_fill_color), false, 0, 3));
                controlsLayout.addView(strokeColorSelector);

                controlsLayout.addView(segmentedSelector, params78);

                controlsLayout.addView(blurLabel);
                controlsLayout.addView(blurSlider);


                positiveAction = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle b = callback.shapesCreatorTool.toBundle();
                            Rect r = callback.shapesCreatorTool.getBoundingBox();

                            // An invalid bounding box shows an error and saves nothing.
                            if(!commonFuncs.isValidRect(r)) {
                                Toast.makeText(v.getContext(), callback.getString(R.string.error_save_image), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // The shape is rendered at factor 2 inside its bounding box. Here the
                            // box itself gives the placement and size, so nothing is halved.
                            Bitmap bm = ShapesCreatorRenderer.getBitmapFromShape(callback.shapesCreatorTool, 2, r);
                            File file = commonFuncs.getCacheFile(commonFuncs.generateName("drawingShape"), v.getContext());
                            commonFuncs.saveFile(bm, file, 1);
                            String ref;
                            if(callback.shapesCreatorTool.editShapeReference != null) {
                                ref = callback.shapesCreatorTool.editShapeReference.reference;
                                callback.saveCurrShapeState(callback.shapesCreatorTool.editShapeReference);
                                callback.shapesCreatorTool.editShapeReference.editSrc(ShapeComponent.SHAPE_TYPE_SHAPE, new ImageSource(file.getPath()), true, r.width(), r.height());
                                // As with arrows, rotation is reset and the shape moved to the box
                                // origin only when the tool reports changed geometry.
                                if(callback.shapesCreatorTool.changedGeometry) {
                                    callback.shapesCreatorTool.editShapeReference.rotateShape(0);
                                    callback.shapesCreatorTool.editShapeReference.setX(r.left);
                                    callback.shapesCreatorTool.editShapeReference.setY(r.top);
                                }
                            }
                            else
                                ref = getTextContainer().addNewShape(ShapeComponent.SHAPE_TYPE_SHAPE, new ImageSource(file.getPath()), false, r.left, r.top, r.width(), r.height());

                            getTextContainer().getShapeByRef(ref).setShapeData(b);
                        } catch(Exception err){
                            err.printStackTrace();
                        }
                    }
                };
            }

            // Option -82 is the bezier drawing editor.
            if (callback.bezierPanel != null && finalI == -82){
                final BezierTools bezierTools = new BezierTools(v.getContext(), callback.bezierPanel, false);
                // The shape being edited is read before restoreOptions and written back
                // afterwards, so it survives the reset.
                final ShapeComponent currSelected = callback.bezierPanel.editShapeReference;
                callback.bezierPanel.restoreOptions();
                callback.bezierPanel.editShapeReference = currSelected;
                if(callback.bezierPanel.editShapeReference != null)
                    callback.bezierPanel.editShapeReference.hideTemp();

                callback.bezierPanel.initiate();
                callback.bezierPanel.setListener(new BezierPanel.OnBezierPanelAction() {
                    @Override
                    public void selectionChanged(int selectedCount) {
                        bezierTools.updateFor(selectedCount, callback.bezierPanel.customBeziers);
                    }

                    @Override
                    public void pathChanged(int pathsCount, boolean canUndo, boolean canRedo, boolean canRemove) {
                        bezierTools.updateActionsVisibility(pathsCount, canUndo, canRedo, canRemove);
                    }

                    @Override
                    public void updateMode(BezierPanel.BezierMode m) {
                        bezierTools.setMode(m);
                    }
                });


                positiveAction = new Runnable() {
                    @Override
                    public void run() {
                        try{
                            Bundle b = callback.bezierPanel.pathsToBundle(true);
                            // The bezier bundle stores the whole container rectangle under "BcR2".
                            // The mask option stores the shape's own bounds under the same key.
                            b.putStringArrayList("BcR2", commonFuncs.rectFToArr(new RectF(0, 0, MainActivity.helperClass.getContainerWidth(), MainActivity.helperClass.getContainerHeight())));
                            Bitmap bm = callback.bezierPanel.getBitmapFromBezierPanel(2);
                            File file = commonFuncs.getCacheFile(commonFuncs.generateName("drawingBezier"), v.getContext());
                            Rect clip = DrawingPanelRenderer.getAutoCropBound(bm);

                            if(clip.right == -1  || clip.left == -1 || clip.top == -1 || clip.bottom == -1){
                                Toast.makeText(v.getContext(), callback.getString(R.string.error_save_image), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            float x = (float) clip.left/(float)2, y = (float) clip.top/(float)2;
                            float wid_f = clip.width()/(float)2, hei_f = clip.height()/(float)2;

                            commonFuncs.saveFile(DrawingPanelRenderer.autoCropBitmap(bm, clip), file, 1);
                            String ref;
                            if(callback.bezierPanel.editShapeReference != null) {
                                ref = callback.bezierPanel.editShapeReference.reference;
                                // An edited bezier keeps its displayed scale. The new crop is
                                // scaled by the smaller of the width and height ratios between the
                                // old and new size. For example, an old 300×200 shape with a new
                                // 150×150 crop gives min(2, 1.33) = 1.33 and a size of 200×200.
                                float oldRatio =  Math.min(callback.bezierPanel.editShapeReference.width_f / wid_f, callback.bezierPanel.editShapeReference.height_f / hei_f );
                                callback.saveCurrShapeState(callback.bezierPanel.editShapeReference);
                                // The scaled size is truncated to whole pixels before editSrc.
                                callback.bezierPanel.editShapeReference.editSrc(ShapeComponent.SHAPE_TYPE_BEZIER, new ImageSource(file.getPath()), true, (int) (wid_f*oldRatio), (int) (hei_f * oldRatio));
                            }
                            else
                                ref = getTextContainer().addNewShape(ShapeComponent.SHAPE_TYPE_BEZIER, new ImageSource(file.getPath()), false, x, y, wid_f, hei_f);
                            getTextContainer().getShapeByRef(ref).setBezierShapeData(b);
                        } catch(Exception err){
                            err.printStackTrace();
                        }
                    }
                };

                controlsLayout.addView(bezierTools);
            }

            // Option 33 sets the background fill to a color or a gradient.
            if(finalI == 33){
                final int originalType = callback.usedImage.getType();
                final int currColor = callback.usedImage.getCurrColor();
                final GradientMaker.GradientFill currGradFill = callback.usedImage.getCurrGradient();
                final unifiedColor_selector color_selector;
                // Background types other than color or gradient open the selector in color mode.
                // The captured originalType is still what cancel restores.
                color_selector = new unifiedColor_selector(v.getContext(), true, originalType != unifiedColor_selector.TYPE_COLOR && originalType != unifiedColor_selector.TYPE_GRADIENT ? unifiedColor_selector.TYPE_COLOR : originalType, currColor, currGradFill);
                color_selector.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
                    @Override
                    public void colorChanged(int type, int color, GradientMaker.GradientFill gradientFill) {

                        // The background is updated after every change. Types other than color or
                        // gradient change nothing but still trigger the update.
                        if (type == unifiedColor_selector.TYPE_COLOR)
                            callback.usedImage.setAsColor(color);
                        else if (type == unifiedColor_selector.TYPE_GRADIENT)
                            callback.usedImage.setAsGradient(gradientFill);
                        callback.updateBackground();
                    }
                });

                final Runnable a = new Runnable() {
                    @Override
                    public void run() {
                        callback.setBgFillOptions(originalType, currColor, currGradFill);
                    }
                };

                controlsLayout.addView(color_selector);
                cancelAction = a;

            } else if(finalI == 43) {
                // A copy of the current background image is taken before any preset loads, and
                // cancel puts that copy back.
                final CurrImage copy = callback.usedImage.copy();
                copy.shouldUnloadBitmap = true;
                presets_holder holder = new presets_holder(v.getContext());
                controlsLayout.addView(holder);
                cancelAction = new Runnable() {
                    @Override
                    public void run() {
                        callback.setUsedImage(copy);
                        // The true argument forces the background to refresh when the copy is put
                        // back.
                        callback.updateBackground(true);
                    }
                };

                DoBgImagesJob(holder, finalI);

            }

            if (callback.bg_layout != null) {
                // Options 53, 54 and 56 adjust background brightness, contrast and saturation.
                // Each one restores its captured value on cancel and resets to 0.
                if(finalI == 53){

                    final int originalBrightness = callback.bg_layout.getBrightness();
                    // Brightness runs from -100 to 100.
                    final slider_ui brightSlider = new slider_ui(v.getContext(), -100, 100, originalBrightness);
                    final option_label brightLabel = new option_label(v.getContext(), callback.getString(R.string.effect_brightness), true, originalBrightness, 3);
                    brightSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            callback.bg_layout.setBrightness(value);
                            brightLabel.setValue(value);

                        }
                    });

                    final Runnable a = new Runnable() {
                        @Override
                        public void run() {
                            callback.bg_layout.setBrightness(originalBrightness);
                        }
                    };

                    controlsLayout.addView(brightLabel);
                    controlsLayout.addView(brightSlider);

                    cancelAction = a;
                    resetAbility.setVisibility(View.VISIBLE);
                    resetAbility.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            brightSlider.setBarValue(0);
                        }
                    });

                } else if(finalI == 54){

                    final int originalContrast = callback.bg_layout.getContrast();
                    // Contrast runs from 0 to 100, so a reset to 0 moves it to the lowest end of
                    // its range.
                    final slider_ui contrastSlider = new slider_ui(v.getContext(), 0, 100, originalContrast);
                    final option_label contrastLabel = new option_label(v.getContext(), callback.getString(R.string.effect_contrast), true, originalContrast, 3);
                    contrastSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            callback.bg_layout.setContrast(value);
                            contrastLabel.setValue(value);

                        }
                    });

                    final Runnable a = new Runnable() {
                        @Override
                        public void run() {
                            callback.bg_layout.setContrast(originalContrast);
                        }
                    };

                    controlsLayout.addView(contrastLabel);
                    controlsLayout.addView(contrastSlider);

                    cancelAction = a;
                    resetAbility.setVisibility(View.VISIBLE);
                    resetAbility.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            contrastSlider.setBarValue(0);
                        }
                    });

                }

                if(finalI == 56){

                    final int originalSaturation = callback.bg_layout.getSaturation();
                    // Saturation runs from -100 to 100.
                    final slider_ui saturationSlider = new slider_ui(v.getContext(), -100, 100, originalSaturation);
                    final option_label saturationLabel = new option_label(v.getContext(), callback.getString(R.string.effect_saturation), true, originalSaturation, 3);
                    saturationSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            callback.bg_layout.setSaturation(value);
                            saturationLabel.setValue(value);
                        }
                    });

                    final Runnable a = new Runnable() {
                        @Override
                        public void run() {
                            callback.bg_layout.setSaturation(originalSaturation);
                        }
                    };

                    controlsLayout.addView(saturationLabel);
                    controlsLayout.addView(saturationSlider);

                    cancelAction = a;
                    resetAbility.setVisibility(View.VISIBLE);
                    resetAbility.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            saturationSlider.setBarValue(0);
                        }
                    });

                }
            }

            if (callback.perspectiveTool == null || getSelectedShape() != null && finalI == 51) {
                // The four perspective points are copied into new PointF objects. The shape's own
                // point objects are handed to the tool and may be changed, and cancel needs the
                // values as they were at open.
                final PointF origPs = new PointF(getSelectedShape().perspectivePoint1.x, getSelectedShape().perspectivePoint1.y);
                final PointF origPs2 = new PointF(getSelectedShape().perspectivePoint2.x, getSelectedShape().perspectivePoint2.y);
                final PointF origPs3 = new PointF(getSelectedShape().perspectivePoint3.x, getSelectedShape().perspectivePoint3.y);
                final PointF origPs4 = new PointF(getSelectedShape().perspectivePoint4.x, getSelectedShape().perspectivePoint4.y);
                final boolean origPsEnabled = getSelectedShape().isPerspectiveEnabled();

                callback.perspectiveTool.setComponentReference(getSelectedShape());
                callback.perspectiveTool.setVisibility(View.VISIBLE);
                callback.perspectiveTool.setPerspectiveToolInterface(new PerspectiveTool.PerspectiveToolInterface() {
                    @Override
                    public void handlesDragged(PointF point1, PointF point2, PointF point3, PointF point4) {
                        // Each handle drag sets all four perspective points on the shape.
                        getSelectedShape().setPerspectivePoints(point1, point2, point3, point4);
                    }
                });
                // The handles start on the shape's current points, inside the shape's current
                // bounds.
                callback.perspectiveTool.setHandles(getSelectedShape().perspectivePoint1, getSelectedShape().perspectivePoint2, getSelectedShape().perspectivePoint3, getSelectedShape().perspectivePoint4, new RectF(getSelectedShape().getX(), getSelectedShape().getY(), getSelectedShape().getX() + getSelectedShape().getShapeWidth(), getSelectedShape().getY() + getSelectedShape().getShapeHeight()));

                option_toggle perspectiveToggle = new option_toggle(v.getContext(), origPsEnabled, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        getSelectedShape().setPerspectiveEnabled(isChecked);
                    }
                });

                ImageButton resetPerspectiveBtn = new ImageButton(v.getContext());
                resetPerspectiveBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));
                resetPerspectiveBtn.setColorFilter(appDefault.blueHighlightColor);
                resetPerspectiveBtn.setImageDrawable(getResources().getDrawable(R.drawable.controls_clear));
                resetPerspectiveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reset restores the shape's points and moves the handles to match. The
                        // bounds argument is omitted here.
                        getSelectedShape().restorePerspectivePoints();
                        callback.perspectiveTool.setHandles(getSelectedShape().perspectivePoint1, getSelectedShape().perspectivePoint2, getSelectedShape().perspectivePoint3, getSelectedShape().perspectivePoint4);
                    }
                });

                LinearLayout.LayoutParams reap = new LinearLayout.LayoutParams(dpToPixels(50), dpToPixels(50));
                reap.gravity = Gravity.CENTER_HORIZONTAL;

                controlsLayout.addView(perspectiveToggle);
                controlsLayout.addView(resetPerspectiveBtn, reap);

                cancelAction = new Runnable() {
                    @Override
                    public void run() {
                        // Cancel restores the enabled flag first, then the four copied points.
                        getSelectedShape().setPerspectiveEnabled(origPsEnabled);
                        getSelectedShape().setPerspectivePoints(origPs, origPs2, origPs3, origPs4);
                    }
                };
            }

            // Option 55 adjusts the background hue from -180 to 180. Cancel restores the captured
            // hue and reset moves it to 0.
            if(finalI == 55){

                final int originalHue = callback.bg_layout.getHue();
                final slider_ui hueSlider = new slider_ui(v.getContext(), -180, 180, originalHue);
                final option_label hueLabel = new option_label(v.getContext(), callback.getString(R.string.effect_hue), true, originalHue, 3);
                hueSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        _lambda$addControlsForMessage$0$optionExpand(hueLabel, seekBar, value, fromUser);
                    }
                });

                controlsLayout.addView(hueLabel);
                controlsLayout.addView(hueSlider);

                cancelAction = new Runnable() {
                    @Override
                    public void run() {
                        callback.bg_layout.setHue(originalHue);
                    }
                };
                resetAbility.setVisibility(View.VISIBLE);
                resetAbility.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hueSlider.setBarValue(0);
                    }
                });

            }

            // Option 40 is the vignette overlay. On and off is the view's visibility, and alpha
            // runs from 30 to 255.
            if (finalI == 40) {

                // The visibility is captured as the raw int and restored as is on cancel. The
                // toggle itself only ever sets VISIBLE or GONE.
                final int originalVisibility = callback.vignetteEffect.getVisibility();
                boolean vignetteEnabled = callback.vignetteEffect.getVisibility() == View.VISIBLE;
                final int originalColor = callback.vignetteEffect.getVignetteColor();
                final int originalAlpha = callback.vignetteEffect.getVignetteColorAlpha();

                final LinearLayout vignetteHolder = new LinearLayout(v.getContext());
                vignetteHolder.setVisibility(vignetteEnabled ? View.VISIBLE : View.GONE);
                vignetteHolder.setOrientation(LinearLayout.VERTICAL);

                final unifiedColor_selector colorSelect = new unifiedColor_selector(v.getContext(), false, unifiedColor_selector.TYPE_COLOR, originalColor, null);
                final option_toggle togg1 = new option_toggle(v.getContext(), vignetteEnabled, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        vignetteHolder.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        // The overlay is shown or hidden together with its controls.
                        callback.vignetteEffect.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    }
                });
                colorSelect.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
                    @Override
                    public void colorChanged(int type, int color, GradientMaker.GradientFill gradientFill) {
                        callback.vignetteEffect.setVignetteColor(color);
                    }
                });

                final option_label alphaLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_alpha), true, originalAlpha, 3);
                final slider_ui strokeSlider = new slider_ui(v.getContext(), 30, 255, originalAlpha);
                strokeSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        alphaLabel.setValue(value);
                        callback.vignetteEffect.setVignetteAlpha(value);
                    }
                });


                controlsLayout.addView(togg1);
                LinearLayout.LayoutParams params22 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params22.topMargin = dpToPixels(7);
                controlsLayout.addView(vignetteHolder, params22);
                vignetteHolder.addView(colorSelect);
                vignetteHolder.addView(alphaLabel);
                vignetteHolder.addView(strokeSlider);


                final Runnable a = new Runnable() {
                    @Override
                    public void run() {
                        callback.vignetteEffect.setVignetteAlpha(originalAlpha);
                        callback.vignetteEffect.setVignetteColor(originalColor);
                        callback.vignetteEffect.setVisibility(originalVisibility);
                    }
                };

                cancelAction = a;

            } else if(finalI ==41){
                final int origVisibility = callback.quoteEffect.getVisibility();
                boolean quoteEnabled = callback.quoteEffect.getVisibility() == View.VISIBLE;
                final int origAlpha = callback.quoteEffect.getEffectAlpha();
                final int origNum = callback.quoteEffect.getNumberToRepeat();

                final LinearLayout quoteHolder = new LinearLayout(v.getContext());
                quoteHolder.setVisibility(quoteEnabled ? View.VISIBLE : View.GONE);
                quoteHolder.setOrientation(LinearLayout.VERTICAL);

                option_toggle alphaToggle = new option_toggle(v.getContext(), quoteEnabled, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        quoteHolder.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        callback.quoteEffect.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    }
                });

                final option_label alphaLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_alpha), true, origAlpha, 3);
                final option_label enhanceLabel= new option_label(v.getContext(), callback.getString(R.string.option_label_enhance), true, origNum, 3);
                final slider_ui alphaSlider = new slider_ui(v.getContext(), 30, 100, origAlpha);
                alphaSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        alphaLabel.setValue(value);
                        callback.quoteEffect.setEffectAlpha(value);
                    }
                });
                final slider_ui enhanceSlider = new slider_ui(v.getContext(), 2, 15, origNum);
                enhanceSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        enhanceLabel.setValue(value);
                        callback.quoteEffect.setNumberToRepeat(value);
                    }
                });

                controlsLayout.addView(alphaToggle);
                LinearLayout.LayoutParams params22 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params22.topMargin = dpToPixels(7);
                controlsLayout.addView(quoteHolder, params22);
                quoteHolder.addView(alphaLabel);
                quoteHolder.addView(alphaSlider);

                quoteHolder.addView(enhanceLabel);
                quoteHolder.addView(enhanceSlider);

                final Runnable a = new Runnable() {
                    @Override
                    public void run() {
                        callback.quoteEffect.setEffectAlpha(origAlpha);
                        callback.quoteEffect.setNumberToRepeat(origNum);
                        callback.quoteEffect.setVisibility(origVisibility);
                    }
                };

                cancelAction = a;

            } else if(finalI ==42){
                final int origVisibility = callback.stripesEffect.getVisibility();
                boolean stripesEnabled = callback.stripesEffect.getVisibility() == View.VISIBLE;
                final int origAlpha = callback.stripesEffect.getEffectAlpha();
                final int origNum = callback.stripesEffect.getNumberToRepeat();

                final LinearLayout stripesHolder = new LinearLayout(v.getContext());
                stripesHolder.setVisibility(stripesEnabled ? View.VISIBLE : View.GONE);
                stripesHolder.setOrientation(LinearLayout.VERTICAL);

                option_toggle alphaToggle = new option_toggle(v.getContext(), stripesEnabled, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        stripesHolder.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        callback.stripesEffect.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    }
                });

                final option_label alphaLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_alpha), true, origAlpha, 3);
                final option_label repeatLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_repeat), true, origNum, 3);
                final slider_ui alphaSlider = new slider_ui(v.getContext(), 5, 255, origAlpha);
                alphaSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        alphaLabel.setValue(value);
                        callback.stripesEffect.setEffectAlpha(value);
                    }
                });
                final slider_ui repeatSlider = new slider_ui(v.getContext(), 2, 15, origNum);
                repeatSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        repeatLabel.setValue(value);
                        callback.stripesEffect.setNumberToRepeat(value);
                    }
                });

                controlsLayout.addView(alphaToggle);
                LinearLayout.LayoutParams params22 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params22.topMargin = dpToPixels(7);
                controlsLayout.addView(stripesHolder, params22);
                stripesHolder.addView(alphaLabel);
                stripesHolder.addView(alphaSlider);

                stripesHolder.addView(repeatLabel);
                stripesHolder.addView(repeatSlider);

                final Runnable a = new Runnable() {
                    @Override
                    public void run() {
                        callback.stripesEffect.setEffectAlpha(origAlpha);
                        callback.stripesEffect.setNumberToRepeat(origNum);
                        callback.stripesEffect.setVisibility(origVisibility);
                    }
                };

                cancelAction = a;

            }

            if (callback.perspectiveTool == null) {

                final option_label beginSize = new option_label(v.getContext(), getString(R.string.begin_size), true, 200, 2);
                final slider_ui beginSizeSlider = new slider_ui(v.getContext(), 10, 60, 20);
                final SegmentedSelector startSelect = new SegmentedSelector(v.getContext());
                final HorizontalScrollView scrolkl = new HorizontalScrollView(v.getContext());
                startSelect.addItems(ArrowPanel.getArrowInstances());


                final SegmentedSelector endSelects = new SegmentedSelector(v.getContext());
                final HorizontalScrollView scrolkr = new HorizontalScrollView(v.getContext());
                endSelects.addItems(ArrowPanel.getArrowInstances());

                final option_label endSize = new option_label(v.getContext(), getString(R.string.end_size), true, 200, 2);
                final slider_ui endSizeSlider = new slider_ui(v.getContext(), 10, 60, 20);
            }
            if(callback.arrowPanel.editShapeReference != null){
                final option_label beginSize = new option_label(v.getContext(), getString(R.string.begin_size), true, 200, 2);
                final slider_ui beginSizeSlider = new slider_ui(v.getContext(), 10, 60, 20);
                final SegmentedSelector startSelect = new SegmentedSelector(v.getContext());
                final HorizontalScrollView scrolkl = new HorizontalScrollView(v.getContext());
                startSelect.addItems(ArrowPanel.getArrowInstances());


                final SegmentedSelector endSelects = new SegmentedSelector(v.getContext());
                final HorizontalScrollView scrolkr = new HorizontalScrollView(v.getContext());
                endSelects.addItems(ArrowPanel.getArrowInstances());

                final option_label endSize = new option_label(v.getContext(), getString(R.string.end_size), true, 200, 2);
                final slider_ui endSizeSlider = new slider_ui(v.getContext(), 10, 60, 20);


                callback.arrowPanel.initiate(new ArrowPanel.OnArrowListener() {
                    @Override
                    public void startChanged(ArrowPanel.ArrowHead newStart) {
                        if(newStart.isAdjustableSize()){
                            beginSize.setValue(beginSizeSlider.getBarValue() * 10);
                            beginSizeSlider.setVisibility(View.VISIBLE);
                        }else{
                            beginSize.setValue(100);
                            beginSizeSlider.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void endChanged(ArrowPanel.ArrowHead newEnd) {
                        if(newEnd.isAdjustableSize()){
                            endSize.setValue(endSizeSlider.getBarValue() * 10);
                            endSizeSlider.setVisibility(View.VISIBLE);
                        }else{
                            endSize.setValue(100);
                            endSizeSlider.setVisibility(View.GONE);
                        }
                    }
                });

                startSelect.setListener(new SegmentedSelector.OnSegmentedSelect() {
                    @Override
                    public void selected(int id) {
                        callback.arrowPanel.setStartArrowHead(startSelect.getArrowHeadFromId(id));
                    }
                });

                endSelects.setListener(new SegmentedSelector.OnSegmentedSelect() {
                    @Override
                    public void selected(int id) {
                        callback.arrowPanel.setEndArrowHead(endSelects.getArrowHeadFromId(id));
                    }
                });

                endSelects.setSelected(1);
                startSelect.setSelected(0);

                final option_label middleSize = new option_label(v.getContext(), callback.getString(R.string.controls_size), true, ArrowPanel.defaultMiddleSize, 3);
                final slider_ui middleSizeSlider = new slider_ui(v.getContext(), 1, dpToPixels(50), ArrowPanel.defaultMiddleSize);

                beginSizeSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        beginSize.setValue(value * 10);
                        callback.arrowPanel.setBeginArrowMultiplier(value/10f);
                    }
                });

                endSizeSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        endSize.setValue(value * 10);
                        callback.arrowPanel.setEndArrowMultiplier(value/10f);
                    }
                });

                middleSizeSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        middleSize.setValue(value);
                        callback.arrowPanel.setArrowSize(value);
                    }
                });

                final option_label fill_opacity_text = new option_label(v.getContext(), callback.getString(R.string.controls_opacity), true, 100, 2);
                final slider_ui fillOpacity = new slider_ui(v.getContext(), 0, 100, 100);
                fillOpacity.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        fill_opacity_text.setValue(value);
                        if (fromUser)
                            callback.arrowPanel.setFillOpacity(value);
                    }
                });
                final unifiedColor_selector color_selector = new unifiedColor_selector(v.getContext(), true, unifiedColor_selector.TYPE_COLOR, Color.WHITE, new GradientMaker.GradientFill());
                color_selector.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
                    @Override
                    public void colorChanged(int type, int color, GradientMaker.GradientFill gradientFill) {
                        callback.arrowPanel.setFill(type, color, gradientFill);
                        fillOpacity.setBarValue(type == unifiedColor_selector.TYPE_GRADIENT ? 100 : (int) (Color.alpha(color) * 0.39215687f));
                    }
                });
                final option_label stroke_width = new option_label(v.getContext(), callback.getString(R.string.option_label_stroke_width), true, callback.arrowPanel.fillOptions.getStroke_width(), 3);
                final slider_ui strokeWidSlide = new slider_ui(v.getContext(), 0, dpToPixels(20), callback.arrowPanel.fillOptions.getStroke_width());
                strokeWidSlide.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        stroke_width.setValue(value);
                        callback.arrowPanel.setStrokeWidth(value);
                    }
                });
                final option_label stroke_opacity = new option_label(v.getContext(), callback.getString(R.string.controls_opacity), true, 50, 2);
                final slider_ui strokeOpacitySlider = new slider_ui(v.getContext(), 0, 100, 50);
                strokeOpacitySlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        stroke_opacity.setValue(value);
                        if (fromUser)
                            callback.arrowPanel.setStrokeOpacity(value);
                    }
                });

                final unifiedColor_selector stroke_color_selector = new unifiedColor_selector(v.getContext(), true, unifiedColor_selector.TYPE_COLOR, Color.GRAY, new GradientMaker.GradientFill());
                stroke_color_selector.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
                    @Override
                    public void colorChanged(int type, int color, GradientMaker.GradientFill gradientFill) {
                        callback.arrowPanel.setStroke(type, color, gradientFill);
                        strokeOpacitySlider.setBarValue(type == unifiedColor_selector.TYPE_GRADIENT ? 100 : (int) (Color.alpha(color) * 0.39215687f));
                    }
                });


                LinearLayout.LayoutParams params34 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params34.gravity = Gravity.CENTER_HORIZONTAL;
                params34.topMargin = params34.bottomMargin = commonFuncs.dpToPxInt(10);

                controlsLayout.addView(middleSize);
                controlsLayout.addView(middleSizeSlider);

                controlsLayout.addView(beginSize);
                controlsLayout.addView(beginSizeSlider);
                scrolkl.addView(startSelect);
                scrolkr.addView(endSelects);

                controlsLayout.addView(scrolkl, params34);
                controlsLayout.addView(endSize);
                controlsLayout.addView(endSizeSlider);
                controlsLayout.addView(scrolkr, params34);


                controlsLayout.addView(new section_title(v.getContext(), callback.getString(R.string.fill_fill)));
                controlsLayout.addView(fill_opacity_text);
                controlsLayout.addView(fillOpacity);
                controlsLayout.addView(new option_label(v.getContext(), callback.getString(R.string.fill_color), false, 0, 3));
                controlsLayout.addView(color_selector);
                controlsLayout.addView(new section_title(v.getContext(), callback.getString(R.string.fill_stroke)));
                controlsLayout.addView(stroke_width);
                controlsLayout.addView(strokeWidSlide);
                controlsLayout.addView(stroke_opacity);
                controlsLayout.addView(strokeOpacitySlider);
                controlsLayout.addView(new option_label(v.getContext(), callback.getString(R.string.stroke_fill_color), false, 0, 3));
                controlsLayout.addView(stroke_color_selector);

                positiveAction = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle b = callback.arrowPanel.toBundle();
                            Bitmap bm = callback.arrowPanel.getBitmapFromBezierPanel(2);
                            File file = commonFuncs.getCacheFile(commonFuncs.generateName("drawingArrow"), v.getContext());
                            Rect clip = DrawingPanelRenderer.getAutoCropBound(bm);

                            if(clip.right == -1  || clip.left == -1 || clip.top == -1 || clip.bottom == -1){
                                Toast.makeText(v.getContext(), callback.getString(R.string.error_save_image), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            float x = (float) clip.left/(float)2, y = (float) clip.top/(float)2;
                            float wid_f = clip.width()/(float)2, hei_f = clip.height()/(float)2;
                            commonFuncs.saveFile(DrawingPanelRenderer.autoCropBitmap(bm, clip), file, 1);
                            String ref;
                            if(callback.arrowPanel.editShapeReference != null) {
                                ref = callback.arrowPanel.editShapeReference.reference;
                                callback.saveCurrShapeState(callback.arrowPanel.editShapeReference);
                                callback.arrowPanel.editShapeReference.editSrc(ShapeComponent.SHAPE_TYPE_ARROW, new ImageSource(file.getPath()), true, wid_f, hei_f);
                                if(callback.arrowPanel.changedGeometry){
                                    callback.arrowPanel.editShapeReference.rotateShape(0);
                                    callback.arrowPanel.editShapeReference.setX(x);
                                    callback.arrowPanel.editShapeReference.setY(y);
                                }
                            }
                            else
                                ref = getTextContainer().addNewShape(ShapeComponent.SHAPE_TYPE_ARROW, new ImageSource(file.getPath()), false, x, y, wid_f, hei_f);

                            ShapeComponent sh = getTextContainer().getShapeByRef(ref);
                            sh.setArrowData(b);
                        } catch (Exception err){
                            Toast.makeText(v.getContext(), callback.getString(R.string.error_save_image), Toast.LENGTH_SHORT).show();
                        }
                    }
                };


            }

            if (callback.bezierPanel == null) {
                callback.shapesCreatorTool.init();
            }

            if(callback.shapesCreatorTool.editShapeReference != null){
                final option_label roundLabel = new option_label(v.getContext(), getString(R.string.option_label_radius), true, 0, 2);
                final slider_ui roundnessSlider = new slider_ui(v.getContext(), 0, 100, 0);

                final ShapeChoiceId id = new ShapeChoiceId(v.getContext(), BoundedShape.ShapeLabel.rect);
                LinearLayout.LayoutParams params77 = new LinearLayout.LayoutParams(dpToPixels(70), dpToPixels(55));
                params77.gravity = Gravity.CENTER;
                params77.bottomMargin = dpToPixels(5);

                final option_label opacLabel = new option_label(v.getContext(), callback.getString(R.string.controls_opacity), true, 100, 2);
                final slider_ui opacitySlider = new slider_ui(v.getContext(), 0, 100, 100);
                final unifiedColor_selector fillSelector = new unifiedColor_selector(v.getContext(), true, unifiedColor_selector.TYPE_COLOR, Color.WHITE, new GradientMaker.GradientFill());

                final option_label strokeLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_stroke_width), true, 0,3);
                final slider_ui strokeSlider = new slider_ui(v.getContext(), 0, dpToPixels(20), 0);


                final option_label strokeOpacLabel = new option_label(v.getContext(), callback.getString(R.string.controls_opacity), true, 100, 2);
                final slider_ui strokeOpacitySlider = new slider_ui(v.getContext(), 0, 100, 100);

                final unifiedColor_selector strokeColorSelector = new unifiedColor_selector(v.getContext(), true, unifiedColor_selector.TYPE_COLOR, Color.WHITE, new GradientMaker.GradientFill());
                final option_label blurLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_blur_radius), true, 0, 3);
                final slider_ui blurSlider = new slider_ui(v.getContext(), 0, 25, 0);

                final SegmentedSelector segmentedSelector = new SegmentedSelector(getContext());
                segmentedSelector.addItems(new int[]{R.drawable.round_cap24, R.drawable.butt_cap24, R.drawable.square_cap24});

                callback.shapesCreatorTool.updateControlsFromBundle(id, roundLabel, roundnessSlider, opacLabel, opacitySlider, fillSelector, strokeLabel, strokeSlider, strokeOpacLabel, strokeOpacitySlider, strokeColorSelector, segmentedSelector, blurLabel, blurSlider);


                LinearLayout.LayoutParams params78 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params78.gravity = Gravity.CENTER;
                params78.bottomMargin = commonFuncs.dpToPxInt(10);

                id.setChangeListener(new ShapeChoiceId.shapeChangeEvent() {
                    @Override
                    public void onShapeChanged(BoundedShape.ShapeLabel label) {
                        _lambda$addControlsForMessage$1$optionExpand(roundLabel, roundnessSlider, label);
                    }
                });

                roundnessSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        _lambda$addControlsForMessage$2$optionExpand(roundLabel, seekBar, value, fromUser);
                    }
                });
                opacitySlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        _lambda$addControlsForMessage$3$optionExpand(opacLabel, seekBar, value, fromUser);
                    }
                });

                fillSelector.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
                    @Override
                    public void colorChanged(int type, int color, GradientMaker.GradientFill gradientFill) {
                        _lambda$addControlsForMessage$4$optionExpand(type, color, gradientFill);
                    }
                });
                strokeSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        _lambda$addControlsForMessage$5$optionExpand(strokeLabel, seekBar, value, fromUser);
                    }
                });
                strokeOpacitySlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        _lambda$addControlsForMessage$6$optionExpand(strokeOpacLabel, seekBar, value, fromUser);
                    }
                });
                strokeColorSelector.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
                    @Override
                    public void colorChanged(int type, int color, GradientMaker.GradientFill gradientFill) {
                        _lambda$addControlsForMessage$7$optionExpand(type, color, gradientFill);
                    }
                });

                blurSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        _lambda$addControlsForMessage$8$optionExpand(blurLabel, seekBar, value, fromUser);
                    }
                });

                segmentedSelector.setListener(new SegmentedSelector.OnSegmentedSelect() {
                    @Override
                    public void selected(int id) {
                        _lambda$addControlsForMessage$9$optionExpand(id);
                    }
                });

                controlsLayout.addView(id, params77);
                controlsLayout.addView(roundLabel);
                controlsLayout.addView(roundnessSlider);


                controlsLayout.addView(new section_title(v.getContext(), callback.getString(R.string.fill_fill)));
                controlsLayout.addView(opacLabel);
                controlsLayout.addView(opacitySlider);
                controlsLayout.addView(new option_label(v.getContext(), callback.getString(R.string.fill_color), false, 0, 3));
                controlsLayout.addView(fillSelector);
                controlsLayout.addView(new section_title(v.getContext(), callback.getString(R.string.fill_stroke)));
                controlsLayout.addView(strokeLabel);
                controlsLayout.addView(strokeSlider);
                controlsLayout.addView(strokeOpacLabel);
                controlsLayout.addView(strokeOpacitySlider);
                controlsLayout.addView(new option_label(v.getContext(), callback.getString(R.string.stroke_fill_color), false, 0, 3));
                controlsLayout.addView(strokeColorSelector);

                controlsLayout.addView(segmentedSelector, params78);

                controlsLayout.addView(blurLabel);
                controlsLayout.addView(blurSlider);


                positiveAction = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle b = callback.shapesCreatorTool.toBundle();
                            Rect r = callback.shapesCreatorTool.getBoundingBox();

                            if(!commonFuncs.isValidRect(r)) {
                                Toast.makeText(v.getContext(), callback.getString(R.string.error_save_image), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            Bitmap bm = ShapesCreatorRenderer.getBitmapFromShape(callback.shapesCreatorTool, 2, r);
                            File file = commonFuncs.getCacheFile(commonFuncs.generateName("drawingShape"), v.getContext());
                            commonFuncs.saveFile(bm, file, 1);
                            String ref;
                            if(callback.shapesCreatorTool.editShapeReference != null) {
                                ref = callback.shapesCreatorTool.editShapeReference.reference;
                                callback.saveCurrShapeState(callback.shapesCreatorTool.editShapeReference);
                                callback.shapesCreatorTool.editShapeReference.editSrc(ShapeComponent.SHAPE_TYPE_SHAPE, new ImageSource(file.getPath()), true, r.width(), r.height());
                                if(callback.shapesCreatorTool.changedGeometry) {
                                    callback.shapesCreatorTool.editShapeReference.rotateShape(0);
                                    callback.shapesCreatorTool.editShapeReference.setX(r.left);
                                    callback.shapesCreatorTool.editShapeReference.setY(r.top);
                                }
                            }
                            else
                                ref = getTextContainer().addNewShape(ShapeComponent.SHAPE_TYPE_SHAPE, new ImageSource(file.getPath()), false, r.left, r.top, r.width(), r.height());

                            getTextContainer().getShapeByRef(ref).setShapeData(b);
                        } catch(Exception err){
                            err.printStackTrace();
                        }
                    }
                };

            }

            DrawingPanel drawingPanel = callback.drawingPanel;
            getSelectedShape();
        }
    }


}
