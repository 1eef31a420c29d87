package com.ixritec.imageartlab.controls;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.ixritec.imageartlab.AbstractComponent;
import com.ixritec.imageartlab.GradientMaker;
import com.ixritec.imageartlab.ImageInfo.ImageSource;
import com.ixritec.imageartlab.MainActivity;
import com.ixritec.imageartlab.R;
import com.ixritec.imageartlab.ShapeObject.BezierPanel;
import com.ixritec.imageartlab.ShapeObject.PerspectiveTool;
import com.ixritec.imageartlab.TextObject.CustomTextView;
import com.ixritec.imageartlab.appDefault;
import com.ixritec.imageartlab.commonFuncs;
import com.ixritec.imageartlab.controls.SeekBar.DiscreteSeekBar;
import com.ixritec.imageartlab.controls.functions.interval;
import com.ixritec.imageartlab.controls.functions.spansIntervals;
import com.ixritec.imageartlab.controls.widgets.BezierTools;
import com.ixritec.imageartlab.controls.widgets.SeekArc;
import com.ixritec.imageartlab.controls.widgets.option_label;
import com.ixritec.imageartlab.controls.widgets.option_toggle;
import com.ixritec.imageartlab.controls.widgets.scrollableLinearLayout;
import com.ixritec.imageartlab.controls.widgets.section_title;
import com.ixritec.imageartlab.controls.widgets.seekArc_ui;
import com.ixritec.imageartlab.controls.widgets.slider_ui;
import com.ixritec.imageartlab.controls.widgets.textSelector;
import com.ixritec.imageartlab.controls.widgets.textureSelector;
import com.ixritec.imageartlab.controls.widgets.unifiedColor_selector;
import com.ixritec.imageartlab.undo.History;

import info.hoang8f.android.segmented.SegmentedGroup;

/**
 * Fragment that shows the expanded controls for one option of the selected text. All the controls
 * are added to controlsLayout.
 */
public class optionExpand extends Fragment {

    public MainActivity callback;
    View v;
    /**
     * Runnables set by the branch that built the panel: one restores the values captured on entry,
     * the other saves the result.
     */
    Runnable cancelAction;
    Runnable positiveAction;

    /**
     * Buttons shared by every branch; each branch shows, hides or wires them as it needs.
     */
    ImageButton cancelAbility;
    ImageButton resetAbility;
    LinearLayout controlsLayout;

    /**
     * Builds the expanded panel for one option code in msg. Each branch first snapshots the
     * selected text's current values. It then adds controls that change the text live, and sets
     * cancelAction so those snapshot values can be put back. If no text is selected, nothing is
     * added and neither action is set.
     */
    private void addControlsForMessage1(int msg)
    {
        History.ComponentType functionComponent = (History.ComponentType)getArguments().getSerializable("type");

        if (getSelectedText() == null)
        {
            return;
        }
        if (msg == -16)
        {
            // Bezier mask
            final boolean initialMaskEnabled = getSelectedText().isBezierMaskEnabled();
            final boolean initialMaskIn = getSelectedText().isBezierMaskIn();

            BezierTools toolbar = new BezierTools(v.getContext(), callback.bezierPanel, true);

            // Options are restored before mask mode starts for this text.
            callback.bezierPanel.restoreOptions();
            callback.bezierPanel.initiateMaskMode(getSelectedText(), null);

            // Bezier panel events only update the toolbar; the mask itself is saved by
            // positiveAction.
            callback.bezierPanel.setListener(new BezierPanel.OnBezierPanelAction() {
                @Override
                public void selectionChanged(int selectedPoint)
                {

                    toolbar.updateFor(selectedPoint, callback.bezierPanel.customBeziers);
                }

                @Override
                public void pathChanged(int selectedPoint, boolean canForward, boolean canBack, boolean canResize)
                {

                    toolbar.updateActionsVisibility(selectedPoint, canForward, canBack, canResize);
                }

                @Override
                public void updateMode(BezierPanel.BezierMode currentMode)
                {

                    toolbar.setMode(currentMode);
                }
            });

            LinearLayout modeLayout = new LinearLayout(v.getContext());
            View.inflate(v.getContext(), R.layout.mask_mode, modeLayout);

            SegmentedGroup chooserContainer = modeLayout.findViewById(R.id.segmented_mask_mode);

            RadioButton outRButton = modeLayout.findViewById(R.id.out_rButton);
            RadioButton inRButton = modeLayout.findViewById(R.id.in_rButton);

            chooserContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            // -1 is opaque white as an ARGB int, the same value as Color.WHITE.
            int buttonWhite = -1;
            int buttonSelected = Color.parseColor("#222222");
            chooserContainer.setTintColor(buttonSelected, buttonWhite);
            chooserContainer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {

                    getSelectedText().setBezierMaskIn(checkedId == R.id.in_rButton);
                }
            });

            // The initial check runs after the listener is attached. It therefore calls
            // setBezierMaskIn once with the value the text already holds.
            if (initialMaskIn)
            {
                inRButton.setChecked(true);
            }
            else
            {
                outRButton.setChecked(true);
            }

            LinearLayout maskControls = new LinearLayout(v.getContext());
            maskControls.setOrientation(LinearLayout.VERTICAL);
            // The mask controls show only while the mask is enabled, and the toggle below keeps
            // them in step.
            maskControls.setVisibility(initialMaskEnabled ? View.VISIBLE : View.GONE);

            option_toggle maskToggle = new option_toggle(v.getContext(), initialMaskEnabled, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {

                    maskControls.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    getSelectedText().setBezierMaskEnabled(isChecked);
                }
            });

            maskControls.addView(new option_label(v.getContext(), callback.getString(R.string.mask_mode), false, 0, 0));
            maskControls.addView(modeLayout);

            LinearLayout.LayoutParams divLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, commonFuncs.dpToPxInt(1));
            divLayout.leftMargin = divLayout.rightMargin = dpToPixels(15);
            divLayout.topMargin = divLayout.bottomMargin = dpToPixels(5);
            View divider = new View(v.getContext());
            divider.setBackgroundColor(Color.parseColor("#d0d0d0"));

            maskControls.addView(divider, divLayout);
            maskControls.addView(toolbar);

            controlsLayout.addView(maskToggle);
            controlsLayout.addView(maskControls);

            // The mask is committed only when the panel is confirmed. The paths are stored
            // together with the text's bounds at that moment.
            positiveAction = new Runnable() {
                @Override
                public void run()
                {

                    // The bounds are read when the panel is confirmed, not on entry, so they match
                    // the text's position when the mask is saved.
                    RectF rect = getSelectedText().getBoundsRect();

                    Bundle bundle = callback.bezierPanel.pathsToBundle(false);

                    // Store the component bounds with the paths
                    bundle.putStringArrayList("BcR2", commonFuncs.rectFToArr(rect));

                    getSelectedText().setBezierMaskBundle(bundle);
                }
            };

            // Cancel writes the two flags straight to the fields and clears the mask path. The
            // stored bundle is not touched here.
            cancelAction = new Runnable() {
                @Override
                public void run()
                {
                    getSelectedText().bezierMaskEnabled = initialMaskEnabled;
                    getSelectedText().bezierMaskIn = initialMaskIn;
                    getSelectedText().setBezierMaskPath(null);
                }
            };
        }
        else if (msg == 5)
        {
            final int initialAngle = getSelectedText().angle;
            // The angle ranges from -180 to 180 degrees and starts at the text's current angle.
            final slider_ui angleSlider = new slider_ui(v.getContext(), -180, 180, initialAngle);
            // Rotating with the on-canvas handle moves this slider, so both controls show the same
            // angle.
            getSelectedText().setRotationListener(new AbstractComponent.OnHandleRotate() {
                @Override
                public void rotated(int degrees)
                {

                    angleSlider.setBarValue(degrees);
                }
            });

            final option_label angleLabel = new option_label(v.getContext(), callback.getString(R.string.option_angle), true, initialAngle, 1);
            angleSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {

                    // The text gets the slider's bar value, while the label gets the raw progress.
                    int sanitize = angleSlider.getBarValue();
                    getSelectedText().rotateText(sanitize);
                    angleLabel.setValue(progress);
                }
            });

            // Cancel rotates back to the angle captured on entry.
            cancelAction = new Runnable() {
                @Override
                public void run()
                {
                    getSelectedText().rotateText(initialAngle);
                }
            };

            resetAbility.setVisibility(View.VISIBLE);
            resetAbility.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {

                    // Reset acts on the slider alone and does not call rotateText itself.
                    angleSlider.setBarValue(0);
                }
            });

            controlsLayout.addView(angleLabel);
            controlsLayout.addView(angleSlider);
        }
        else if (msg == 36)
        {
            // The position is saved on entry so that any number of nudges can be undone by cancel.
            final float initialX = getSelectedText().getX();
            final float initialY = getSelectedText().getY();

            final scrollableLinearLayout group = new scrollableLinearLayout(v.getContext());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            FrameLayout.LayoutParams child = new FrameLayout.LayoutParams(dpToPixels(50), dpToPixels(50));

            ImageButton leftControlsButton = new ImageButton(v.getContext());
            ImageButton rightControlsButton = new ImageButton(v.getContext());
            ImageButton topControlsButton = new ImageButton(v.getContext());
            ImageButton bottomControlsButton = new ImageButton(v.getContext());

            leftControlsButton.setBackgroundDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.round_button_style));
            rightControlsButton.setBackgroundDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.round_button_style));
            topControlsButton.setBackgroundDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.round_button_style));
            bottomControlsButton.setBackgroundDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.round_button_style));

            leftControlsButton.setColorFilter(appDefault.blueHighlightColor);
            rightControlsButton.setColorFilter(appDefault.blueHighlightColor);
            topControlsButton.setColorFilter(appDefault.blueHighlightColor);
            bottomControlsButton.setColorFilter(appDefault.blueHighlightColor);

            leftControlsButton.setImageDrawable(getResources().getDrawable(R.drawable.controls_left));
            rightControlsButton.setImageDrawable(getResources().getDrawable(R.drawable.controls_right));
            topControlsButton.setImageDrawable(getResources().getDrawable(R.drawable.controls_top));
            bottomControlsButton.setImageDrawable(getResources().getDrawable(R.drawable.controls_bottom));

            final option_label moveByLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_move_by), true, dpToPixels(3), 5);
            // The nudge step runs from 1 px to 10 dp in pixels and starts at 3 dp. At 2 px per dp
            // that is 1 to 20, starting at 6.
            final slider_ui moveBySlider = new slider_ui(v.getContext(), 1, dpToPixels(10), dpToPixels(3));
            moveBySlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {

                    moveByLabel.setValue(progress);
                }
            });

            leftControlsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Each press moves the text by the current step. Only cancel returns it to
                    // where it was on entry.
                    getSelectedText().setX(getSelectedText().getX() - moveBySlider.getBarValue());
                }
            });

            rightControlsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    getSelectedText().setX(getSelectedText().getX() + moveBySlider.getBarValue());
                }
            });

            topControlsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    getSelectedText().setY(getSelectedText().getY() - moveBySlider.getBarValue());
                }
            });

            bottomControlsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    getSelectedText().setY(getSelectedText().getY() + moveBySlider.getBarValue());
                }
            });

            child.rightMargin = dpToPixels(5);
            child.leftMargin = dpToPixels(5);
            params.gravity = Gravity.CENTER;
            params.topMargin = dpToPixels(7);
            // The same LayoutParams object is shared by every button, so the margins set above
            // apply to all of them. Editing it later would change all of them.
            group.add(leftControlsButton, child);
            group.add(rightControlsButton, child);
            group.add(topControlsButton, child);
            group.add(bottomControlsButton, child);

            controlsLayout.addView(moveByLabel);
            controlsLayout.addView(moveBySlider);
            controlsLayout.addView(group, params);

            // Cancel restores both coordinates at once.
            cancelAction = new Runnable() {
                @Override
                public void run()
                {
                    getSelectedText().setX(initialX);
                    getSelectedText().setY(initialY);
                }
            };

        }
        else if (msg == 37)
        {
            final float initialX = getSelectedText().getX();
            final float initialY = getSelectedText().getY();

            final scrollableLinearLayout group = new scrollableLinearLayout(v.getContext());
            final scrollableLinearLayout group2 = new scrollableLinearLayout(v.getContext());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            FrameLayout.LayoutParams child = new FrameLayout.LayoutParams(dpToPixels(50), dpToPixels(50));

            ImageButton leftControlsButton = new ImageButton(v.getContext());
            ImageButton rightControlsButton = new ImageButton(v.getContext());
            ImageButton topControlsButton = new ImageButton(v.getContext());
            ImageButton bottomControlsButton = new ImageButton(v.getContext());
            ImageButton horizontalAlignButton = new ImageButton(v.getContext());
            ImageButton verticalAlignButton = new ImageButton(v.getContext());

            leftControlsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));
            topControlsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));
            bottomControlsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));
            rightControlsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));
            horizontalAlignButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));
            verticalAlignButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));

            leftControlsButton.setColorFilter(appDefault.blueHighlightColor);
            topControlsButton.setColorFilter(appDefault.blueHighlightColor);
            bottomControlsButton.setColorFilter(appDefault.blueHighlightColor);
            rightControlsButton.setColorFilter(appDefault.blueHighlightColor);
            horizontalAlignButton.setColorFilter(appDefault.blueHighlightColor);
            verticalAlignButton.setColorFilter(appDefault.blueHighlightColor);

            leftControlsButton.setImageDrawable(getResources().getDrawable(R.drawable.align_left_controls));
            rightControlsButton.setImageDrawable(getResources().getDrawable(R.drawable.align_right_controls));
            topControlsButton.setImageDrawable(getResources().getDrawable(R.drawable.align_top_controls));
            bottomControlsButton.setImageDrawable(getResources().getDrawable(R.drawable.align_bottom_controls));
            horizontalAlignButton.setImageDrawable(getResources().getDrawable(R.drawable.align_horizontal_center));
            verticalAlignButton.setImageDrawable(getResources().getDrawable(R.drawable.align_vertical_center));

            leftControlsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The text moves to the container's left edge; the top button does the same
                    // with y.
                    getSelectedText().setX(0);
                }
            });

            rightControlsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The right edge goes to the container width minus the text width. A 300 px
                    // text in a 1000 px container gets x of 700.
                    getSelectedText().setX(MainActivity.helperClass.getContainerWidth() - getSelectedText().textWidth);
                }
            });

            topControlsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    getSelectedText().setY(0);
                }
            });

            bottomControlsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    getSelectedText().setY(MainActivity.helperClass.getContainerHeight() - getSelectedText().textHeight);
                }
            });

            verticalAlignButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The text is centred vertically in the same way, using the container height
                    // and the text height.
                    getSelectedText().setY(MainActivity.helperClass.getContainerHeight() / 2f - getSelectedText().textHeight / 2f);
                }
            });

            horizontalAlignButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The text is centred horizontally: a 300 px text in a 1000 px container gets
                    // x of 350.
                    getSelectedText().setX(MainActivity.helperClass.getContainerWidth() / 2f - getSelectedText().textWidth / 2f);
                }
            });
            // The horizontal aligners share one row and the vertical aligners share a second row,
            // in the order start, centre, end.
            child.rightMargin = dpToPixels(5);
            child.leftMargin = dpToPixels(5);
            params.gravity = Gravity.CENTER;
            params.topMargin = dpToPixels(7);
            group.add(leftControlsButton, child);
            group.add(horizontalAlignButton, child);
            group.add(rightControlsButton, child);

            group2.add(topControlsButton, child);
            group2.add(verticalAlignButton, child);
            group2.add(bottomControlsButton, child);

            controlsLayout.addView(group, params);
            controlsLayout.addView(group2, params);

            cancelAction = new Runnable() {
                @Override
                public void run()
                {
                    getSelectedText().setX(initialX);
                    getSelectedText().setY(initialY);
                }
            };

        }
        else if (msg == 9)
        {
            // The alignment and justify flag are captured so cancel can restore both.
            final boolean initialJustify = getSelectedText().getTextJustify();
            final int initialTextAlign = getSelectedText().getTextAlign();
            scrollableLinearLayout group = new scrollableLinearLayout(v.getContext());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            FrameLayout.LayoutParams child = new FrameLayout.LayoutParams(dpToPixels(50), dpToPixels(50));

            ImageButton alignLeft = new ImageButton(v.getContext());
            ImageButton alignRight = new ImageButton(v.getContext());
            ImageButton alignCenter = new ImageButton(v.getContext());

            alignLeft.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));
            alignRight.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));
            alignCenter.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));
            alignLeft.setColorFilter(appDefault.blueHighlightColor);
            alignRight.setColorFilter(appDefault.blueHighlightColor);
            alignCenter.setColorFilter(appDefault.blueHighlightColor);

            alignLeft.setImageDrawable(getResources().getDrawable(R.drawable.controls_align_left));
            alignRight.setImageDrawable(getResources().getDrawable(R.drawable.controls_align_right));
            alignCenter.setImageDrawable(getResources().getDrawable(R.drawable.controls_align_center1));

            final option_toggle justifyToggle = new option_toggle(v.getContext(), initialJustify, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Justify is independent of the alignment buttons; both are stored.
                    getSelectedText().setJustify(isChecked);
                }
            });
            justifyToggle.setToggleLabel(getString(R.string.justify));

            alignLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // 3, 17 and 5 are the values of Gravity.LEFT, Gravity.CENTER and
                    // Gravity.RIGHT.
                    getSelectedText().setTextAlign(3);
                }
            });

            alignCenter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    getSelectedText().setTextAlign(17);
                }
            });

            alignRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    getSelectedText().setTextAlign(5);
                }
            });

            child.rightMargin = dpToPixels(10);
            child.leftMargin = dpToPixels(10);
            params.gravity = Gravity.CENTER;
            group.add(alignLeft, child);
            group.add(alignCenter, child);
            group.add(alignRight, child);

            controlsLayout.addView(group, params);
            controlsLayout.addView(justifyToggle);

            cancelAction = new Runnable() {
                @Override
                public void run()
                {
                    getSelectedText().setTextAlign(initialTextAlign);
                    getSelectedText().setJustify(initialJustify);
                }
            };

        }
        else if (msg == 6)
        {
            final int initialSize = (int) getSelectedText().getTextSize();

            // The slider's maximum is raised to the current size when the text is already larger
            // than the default maximum, so the starting value always fits. For example, with a
            // default max of 200 px and a current size of 260 px, the slider runs up to 260.
            final slider_ui sizeSlider = new slider_ui(v.getContext(), appDefault.minTextSizePx, Math.max(appDefault.maxTextSizePx, initialSize), initialSize);
            final option_label sizeLabel = new option_label(v.getContext(), callback.getString(R.string.controls_size), true, initialSize, 3);

            // Resizing with the on-canvas handle keeps this slider in step with the text.
            getSelectedText().setResizeListener(new AbstractComponent.OnHandleResize() {
                @Override
                public void resized()
                {
                    _lambda$addControlsForMessage$18$optionExpand(sizeSlider);
                }
            });
            sizeSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {

                    sizeLabel.setValue(progress);
                    // The text size is set only on user drags. Slider moves made from the
                    // resize-handle listener therefore update the label without writing the size
                    // back to the text.
                    if (fromUser)
                    {
                        getSelectedText().setTextSize(progress);
                    }

                }
            });

            controlsLayout.addView(sizeLabel);
            controlsLayout.addView(sizeSlider);
            ImageButton fitToBounds = new ImageButton(v.getContext());
            fitToBounds.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));
            fitToBounds.setColorFilter(appDefault.blueHighlightColor);
            fitToBounds.setImageDrawable(getResources().getDrawable(R.drawable.controls_fit_text));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPixels(50), dpToPixels(50));
            params.topMargin = dpToPixels(5);
            params.gravity = Gravity.CENTER;

            cancelAction = new Runnable() {
                @Override
                public void run()
                {
                    getSelectedText().setTextSize(initialSize);
                }
            };

        }
        else if (msg == 86)
        {
            // The padding is stored in pixels but edited in whole dp. The cast drops the fraction,
            // so 7.6 dp starts the slider at 7.
            final int inPaddingL = (int) commonFuncs.pxToDp(getSelectedText().getInPaddingLeft());
            final int inPaddingR = (int) commonFuncs.pxToDp(getSelectedText().getInPaddingRight());

            final option_label paddingLeftLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_padding_left), true, inPaddingL, 3);
            // Inner padding ranges from -20 to 100 dp.
            final slider_ui paddingLeftSlider = new slider_ui(v.getContext(), -20, 100, inPaddingL);

            final option_label paddingRightLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_padding_right), true, inPaddingR, 3);
            final slider_ui paddingRightSlider = new slider_ui(v.getContext(), -20, 100, inPaddingR);

            paddingLeftSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {

                    paddingLeftLabel.setValue(progress);
                    // Both sides are sent on every change, so moving one slider keeps the other
                    // side's padding. The dp values go back to pixels here.
                    getSelectedText().setInPadding(dpToPixels(paddingLeftSlider.getBarValue()), dpToPixels(paddingRightSlider.getBarValue()));
                }
            });
            paddingRightSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {
                    paddingRightLabel.setValue(progress);
                    getSelectedText().setInPadding(dpToPixels(paddingLeftSlider.getBarValue()), dpToPixels(paddingRightSlider.getBarValue()));
                }
            });

            setResetAbility(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Reset sets both padding sliders to 0.
                    paddingRightSlider.setBarValue(0);
                    paddingLeftSlider.setBarValue(0);
                }
            });

            cancelAction = new Runnable() {
                @Override
                public void run()
                {
                    // Cancel moves the sliders back instead of calling setInPadding directly.
                    paddingLeftSlider.setBarValue(inPaddingL);
                    paddingRightSlider.setBarValue(inPaddingR);
                }
            };

            controlsLayout.addView(paddingLeftLabel);
            controlsLayout.addView(paddingLeftSlider);
            controlsLayout.addView(paddingRightLabel);
            controlsLayout.addView(paddingRightSlider);
        }
        else if (msg == 49)
        {
            // The texture selector starts from the text's source, aspect flag and scale.
            textureSelector selector = new textureSelector(v.getContext(), true, getSelectedText().getTextureSrc(), getSelectedText().isTextureMaintainAspect(), getSelectedText().getTextureScale(), new textureSelector.textureSelectorInterface() {
                @Override
                public void scaleChanged(int progressPercent)
                {
                    // The scale arrives as a percent from the selector.
                    getSelectedText().setTextureScale(progressPercent);
                }

                @Override
                public void maintainChanged(boolean maintain)
                {
                    getSelectedText().setTextureMaintainAspect(maintain);
                }
            });

            selector.setNewTextureOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    callback.pickNewTexture(false);
                }
            });

            selector.setDeleteTextureOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    getSelectedText().removeTexture();
                    // After the texture is removed, the preview gets an empty ImageSource so it no
                    // longer shows the old image.
                    selector.setImagePath(new ImageSource());
                }
            });

            // No cancel action is set for the texture panel, so the cancel button is hidden.
            // Texture changes apply as soon as they are made.
            cancelAbility.setVisibility(View.GONE);
            controlsLayout.addView(selector);
        }
        else if (msg == 50)
        {
            // Opacity ranges from 0 to 100. Cancel restores it together with the shadow flag.
            final int initialOpacity = getSelectedText().getTextOpacity();
            final boolean initialIncludeShadow = getSelectedText().isTextOpacityShadowInclude();
            final option_label opacityLabel = new option_label(v.getContext(), callback.getString(R.string.controls_opacity), true, initialOpacity, 2);
            final slider_ui opacitySlider = new slider_ui(v.getContext(), 0, 100, initialOpacity);

            option_label shadowLabel = new option_label(v.getContext(), callback.getString(R.string.option_affect_shadow), false, 0, 3);
            option_toggle useShadowToggle = new option_toggle(v.getContext(), initialIncludeShadow, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    getSelectedText().setTextOpacityShadowInclude(isChecked);
                }
            });

            opacitySlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {

                    opacityLabel.setValue(progress);
                    getSelectedText().setTextOpacity(progress);
                }
            });

            controlsLayout.addView(opacityLabel);
            controlsLayout.addView(opacitySlider);
            controlsLayout.addView(shadowLabel);
            controlsLayout.addView(useShadowToggle);

            cancelAction = new Runnable() {
                @Override
                public void run()
                {

                    getSelectedText().setTextOpacity(initialOpacity);
                    getSelectedText().setTextOpacityShadowInclude(initialIncludeShadow);
                }
            };

        }
        else if (msg == 4)
        {
            final int initialFillType = getSelectedText().getFill_type();
            final spansIntervals initialColors = getSelectedText().getColors();
            interval initialInterval = initialColors.getLastAttr();
            // The selector starts from the color of the last color interval. It uses gray when the
            // text has no intervals.
            int initialColor = initialInterval == null ? Color.GRAY : initialInterval.getColor();
            final GradientMaker.GradientFill initialGradientFill = getSelectedText().getGradientFill();

            final unifiedColor_selector selector = new unifiedColor_selector(v.getContext(), true, initialFillType, initialColor, initialGradientFill);
            section_title addSpecialColors = new section_title(v.getContext(), callback.getString(R.string.selection));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = dpToPixels(5);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            final textSelector textSelect = new textSelector(v.getContext());
            textSelect.setShowBackground(true);
            textSelect.setParentTouchInterceptor(getScroller());
            // The selector shows the text's current content, so its selection indices match the
            // text.
            textSelect.updateText(getSelectedText().returnText());
            selector.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
                @Override
                public void colorChanged(int type, int color, GradientMaker.GradientFill fill)
                {
                    // A solid color applies only to the range picked in the text selector. A
                    // gradient applies to the whole text and ignores the selection.
                    if (type == unifiedColor_selector.TYPE_COLOR)
                    {
                        getSelectedText().setColorFill(color, textSelect.selectionStart, textSelect.selectionEnd);
                    }
                    else if (type == unifiedColor_selector.TYPE_GRADIENT)
                    {
                        getSelectedText().setGradientFill(fill);
                    }

                }
            });
            controlsLayout.addView(selector);
            controlsLayout.addView(addSpecialColors);
            controlsLayout.addView(textSelect, params);

            cancelAction = new Runnable() {
                @Override
                public void run()
                {
                    // Cancel restores only the fill type that was active on entry. The saved color
                    // intervals are reapplied and the spans are rebuilt.
                    if (initialFillType == unifiedColor_selector.TYPE_COLOR)
                    {
                        getSelectedText().setColors(initialColors);
                        getSelectedText().updateSpans(false);
                    }
                    else if (initialFillType == unifiedColor_selector.TYPE_GRADIENT)
                    {
                        getSelectedText().setGradientFill(initialGradientFill);
                    }
                }
            };

        }
        else if (msg == 7)
        {
            // The background state is captured on entry, including all four paddings and the
            // radius.
            final boolean initialBackgroundEnabled = getSelectedText().getBackground_enabled();
            final int initialFillType = getSelectedText().getBackground_usedType();
            final int initialColor = getSelectedText().getBackground_color();
            final GradientMaker.GradientFill initialGradientFill = getSelectedText().getBackground_usedGradient();

            final float paddingL = getSelectedText().getBackground_addHorizontalL();
            final float paddingR = getSelectedText().getBackground_addHorizontalR();
            final float paddingT = getSelectedText().getBackground_addVerticalT();
            final float paddingB = getSelectedText().getBackground_addVerticalB();
            final int radius = getSelectedText().getBackground_border_radius();

            final LinearLayout backgroundEditor = new LinearLayout(v.getContext());
            // The editor shows only while the background is enabled.
            backgroundEditor.setVisibility(initialBackgroundEnabled ? View.VISIBLE : View.GONE);
            backgroundEditor.setOrientation(LinearLayout.VERTICAL);
            final unifiedColor_selector selector = new unifiedColor_selector(v.getContext(), true, initialFillType, initialColor, initialGradientFill);
            // Padding can shrink the box by up to three quarters of the text size, or grow it by
            // half the container size. For example, with a 400 px wide text in a 1080 px
            // container, left and right run from -300 to 540.
            final slider_ui paddingLeftBar = new slider_ui(v.getContext(), -(int) Math.ceil(getSelectedText().textWidth * .75f), (int) Math.ceil(MainActivity.helperClass.getContainerWidth() * .5f), (int) paddingL);
            final slider_ui paddingRightBar = new slider_ui(v.getContext(), -(int) Math.ceil(getSelectedText().textWidth * .75f), (int) Math.ceil(MainActivity.helperClass.getContainerWidth() * .5f), (int) paddingR);
            final slider_ui paddingTopBar = new slider_ui(v.getContext(), -(int) Math.ceil(getSelectedText().textHeight * .75f), (int) Math.ceil(MainActivity.helperClass.getContainerHeight() * .5f), (int) paddingT);
            final slider_ui paddingBottomBar = new slider_ui(v.getContext(), -(int) Math.ceil(getSelectedText().textHeight * .75f), (int) Math.ceil(MainActivity.helperClass.getContainerHeight() * .5f), (int) paddingB);
            final slider_ui radiusBar = new slider_ui(v.getContext(), 0, dpToPixels(50), radius);

            final option_label paddingLeftLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_padding_left), true, (int) paddingL, 3);
            final option_label paddingRightLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_padding_right), true, (int) paddingR, 3);
            final option_label paddingTopLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_padding_top), true, (int) paddingT, 3);
            final option_label paddingBottomLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_padding_bottom), true, (int) paddingB, 3);
            final option_label radiusLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_radius), true, radius, 3);

            option_toggle backgroundToggle = new option_toggle(v.getContext(), initialBackgroundEnabled, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {

                    // Turning the background off still sends the current fill, paddings and
                    // radius. Turning it back on restores them as they were.
                    backgroundEditor.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    getSelectedText().updateBackground(isChecked, selector.getFillType(), selector.getCurrColor(), selector.getCurrGradient(), paddingLeftBar.getBarValue(), paddingRightBar.getBarValue(), paddingTopBar.getBarValue(), paddingBottomBar.getBarValue(), radiusBar.getBarValue());
                }
            });

            paddingLeftBar.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {

                    // Every background listener sends all nine values and swaps in only its own
                    // new value. A single change therefore never resets the others.
                    getSelectedText().updateBackground(backgroundToggle.getState(), selector.getFillType(), selector.getCurrColor(), selector.getCurrGradient(), progress, paddingRightBar.getBarValue(), paddingTopBar.getBarValue(), paddingBottomBar.getBarValue(), radiusBar.getBarValue());
                    paddingLeftLabel.setValue(progress);
                }
            });
            paddingRightBar.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {

                    getSelectedText().updateBackground(backgroundToggle.getState(), selector.getFillType(), selector.getCurrColor(), selector.getCurrGradient(), paddingLeftBar.getBarValue(), progress, paddingTopBar.getBarValue(), paddingBottomBar.getBarValue(), radiusBar.getBarValue());
                    paddingRightLabel.setValue(progress);
                }
            });
            paddingTopBar.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {

                    getSelectedText().updateBackground(backgroundToggle.getState(), selector.getFillType(), selector.getCurrColor(), selector.getCurrGradient(), paddingLeftBar.getBarValue(), paddingRightBar.getBarValue(), progress, paddingBottomBar.getBarValue(), radiusBar.getBarValue());
                    paddingTopLabel.setValue(progress);
                }
            });
            paddingBottomBar.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {

                    getSelectedText().updateBackground(backgroundToggle.getState(), selector.getFillType(), selector.getCurrColor(), selector.getCurrGradient(), paddingLeftBar.getBarValue(), paddingRightBar.getBarValue(), paddingTopBar.getBarValue(), progress, radiusBar.getBarValue());
                    paddingBottomLabel.setValue(progress);
                }
            });
            radiusBar.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {

                    getSelectedText().updateBackground(backgroundToggle.getState(), selector.getFillType(), selector.getCurrColor(), selector.getCurrGradient(), paddingLeftBar.getBarValue(), paddingRightBar.getBarValue(), paddingTopBar.getBarValue(), paddingBottomBar.getBarValue(), progress);
                    radiusLabel.setValue(progress);
                }
            });

            selector.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
                @Override
                public void colorChanged(int type, int color, GradientMaker.GradientFill fill)
                {

                    // The type, color and gradient come from the event; the paddings and radius
                    // come from the sliders.
                    getSelectedText().updateBackground(backgroundToggle.getState(), type, color, fill, paddingLeftBar.getBarValue(), paddingRightBar.getBarValue(), paddingTopBar.getBarValue(), paddingBottomBar.getBarValue(), radiusBar.getBarValue());
                }
            });

            backgroundEditor.addView(selector);
            backgroundEditor.addView(paddingLeftLabel);
            backgroundEditor.addView(paddingLeftBar);
            backgroundEditor.addView(paddingRightLabel);
            backgroundEditor.addView(paddingRightBar);
            backgroundEditor.addView(paddingTopLabel);
            backgroundEditor.addView(paddingTopBar);
            backgroundEditor.addView(paddingBottomLabel);
            backgroundEditor.addView(paddingBottomBar);
            backgroundEditor.addView(radiusLabel);
            backgroundEditor.addView(radiusBar);

            controlsLayout.addView(backgroundToggle);
            controlsLayout.addView(backgroundEditor, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            cancelAction = new Runnable() {
                @Override
                public void run()
                {

                    // Cancel writes back all nine values captured on entry in a single call.
                    getSelectedText().updateBackground(initialBackgroundEnabled, initialFillType, initialColor, initialGradientFill, paddingL, paddingR, paddingT, paddingB, radius);
                }
            };

        }
        else if (msg == 18)
        {
            // These style interval lists are held for cancel.
            spansIntervals initialBolds = getSelectedText().getBolds();
            spansIntervals initialItalics = getSelectedText().getItalics();
            spansIntervals initialUnders = getSelectedText().getUnders();

            scrollableLinearLayout group = new scrollableLinearLayout(v.getContext());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            FrameLayout.LayoutParams child = new FrameLayout.LayoutParams(dpToPixels(50), dpToPixels(50));
            FrameLayout.LayoutParams separator = new FrameLayout.LayoutParams(dpToPixels(1), dpToPixels(40));
            child.gravity = Gravity.CENTER_HORIZONTAL;

            // The names do not match the icons. underButton carries the italic icon and sets
            // italics, and copyStyleButton carries the underline icon and sets underline.
            ImageButton boldButton = new ImageButton(v.getContext());
            ImageButton underButton = new ImageButton(v.getContext());
            ImageButton copyStyleButton = new ImageButton(v.getContext());
            ImageButton clearFormattingButton = new ImageButton(v.getContext());

            boldButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));
            underButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));
            copyStyleButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));
            clearFormattingButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));

            boldButton.setColorFilter(appDefault.blueHighlightColor);
            underButton.setColorFilter(appDefault.blueHighlightColor);
            copyStyleButton.setColorFilter(appDefault.blueHighlightColor);
            clearFormattingButton.setColorFilter(appDefault.blueHighlightColor);

            boldButton.setImageDrawable(getResources().getDrawable(R.drawable.style_bold_white));
            underButton.setImageDrawable(getResources().getDrawable(R.drawable.style_italic_white));
            copyStyleButton.setImageDrawable(getResources().getDrawable(R.drawable.style_under_white));
            clearFormattingButton.setImageDrawable(getResources().getDrawable(R.drawable.style_clear_white));

            View divider = new View(v.getContext());
            divider.setBackgroundColor(Color.parseColor("#FFD8D8D8"));

            section_title addSpecialColors = new section_title(v.getContext(), callback.getString(R.string.selection));

            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.bottomMargin = dpToPixels(5);
            params2.gravity = Gravity.CENTER_HORIZONTAL;
            final textSelector textSelect = new textSelector(v.getContext());
            textSelect.setShowBackground(true);
            textSelect.setParentTouchInterceptor(getScroller());
            textSelect.updateText(getSelectedText().returnText());

            boldButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Each style button acts only on the range picked in the text selector below.
                    getSelectedText().setBold(textSelect.selectionStart, textSelect.selectionEnd);
                }
            });

            underButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    getSelectedText().setItalic(textSelect.selectionStart, textSelect.selectionEnd);
                }
            });

            copyStyleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    getSelectedText().setUnderline(textSelect.selectionStart, textSelect.selectionEnd);
                }
            });

            clearFormattingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    getSelectedText().clearStyles(textSelect.selectionStart, textSelect.selectionEnd);
                }
            });

            child.rightMargin = dpToPixels(5);
            child.leftMargin = dpToPixels(5);
            separator.rightMargin = dpToPixels(3);
            separator.leftMargin = dpToPixels(3);
            separator.gravity = Gravity.CENTER_VERTICAL;
            params.gravity = Gravity.CENTER;
            params.topMargin = dpToPixels(7);
            group.add(boldButton, child);
            group.add(underButton, child);
            group.add(copyStyleButton, child);
            // A thin 1 by 40 dp divider separates the three style buttons from the clear button.
            group.add(divider, separator);
            group.add(clearFormattingButton, child);

            controlsLayout.addView(group, params);
            controlsLayout.addView(addSpecialColors);
            controlsLayout.addView(textSelect, params2);

            // Cancel puts back the bold, italic and underline interval lists captured on entry,
            // then rebuilds the spans.
            cancelAction = new Runnable() {
                @Override
                public void run()
                {
                    getSelectedText().setBolds(initialBolds);
                    getSelectedText().setItalics(initialItalics);
                    getSelectedText().setUnders(initialUnders);

                    getSelectedText().updateSpans(true);
                }
            };

        }
        else if (msg == 10)
        {
            // Letter spacing ranges from -30 to 100 and starts at the text's current value.
            final int initialLetterSpacing = getSelectedText().getLetterSpacing();
            final slider_ui spacingSlider = new slider_ui(v.getContext(), -30, 100, initialLetterSpacing);
            option_label spacingLabel = new option_label(v.getContext(), callback.getString(R.string.controls_spacing), true, initialLetterSpacing, 3);
            final boolean initialFull = getSelectedText().isSpaceWords();

            LinearLayout container = new LinearLayout(v.getContext());
            View.inflate(v.getContext(), R.layout.spacing_type, container);

            SegmentedGroup chooserContainer = container.findViewById(R.id.segmented_types_spacing);
            RadioButton wordSpaceBtn = container.findViewById(R.id.words_rButton);
            // The word-spacing button is checked before the listener is attached, so opening the
            // panel does not trigger the redraw sequence below. When initialFull is false, the
            // layout's own default check is left as it is.
            if (initialFull)
            {
                wordSpaceBtn.setChecked(true);
            }

            chooserContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            int buttonWhite = -1;
            int buttonSelected = Color.parseColor("#222222");
            chooserContainer.setTintColor(buttonSelected, buttonWhite);
            chooserContainer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {

                    // The mode switch and the two spacing calls all happen between freeze and
                    // unfreeze.
                    getSelectedText().freezeFullRedraw();

                    getSelectedText().setSpaceWords(checkedId == R.id.words_rButton);

                    // Nudge the spacing so it is recomputed for the new mode
                    int kerning = getSelectedText().getLetterSpacing();
                    getSelectedText().setLetterSpacing(kerning + 1);
                    getSelectedText().setLetterSpacing(kerning);

                    getSelectedText().UnFreezeFullRedraw();
                }
            });

            // Curved text moves in steps of 10, straight text in steps of 1. A curve of 0 counts
            // as straight.
            spacingSlider.setStep(getSelectedText().getCurve() == 0 ? 1 : 10);
            spacingSlider.setNotifyButtonAsStopTrack(true);
            spacingSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onStopTrackingTouch(DiscreteSeekBar seekBar)
                {

                    // The final value is always applied when the drag ends, whatever the
                    // live-update setting.
                    final int current = seekBar.getProgress();
                    getSelectedText().setLetterSpacing(current);
                }

                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {
                    spacingLabel.setValue(seekBar.getProgress());
                    // Live updates while dragging happen only when the new letter spacing is in
                    // use. Otherwise the text changes once, when the drag stops.
                    if (CustomTextView.useNewLetterSpacing())
                    {
                        getSelectedText().setLetterSpacing(seekBar.getProgress());
                    }

                }
            });

            LinearLayout.LayoutParams detailsLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            detailsLayout.gravity = Gravity.CENTER_HORIZONTAL;

            controlsLayout.addView(container, detailsLayout);
            controlsLayout.addView(spacingLabel);
            controlsLayout.addView(spacingSlider);

            cancelAction = new Runnable() {
                @Override
                public void run()
                {
                    getSelectedText().setLetterSpacing(initialLetterSpacing);
                }
            };

            resetAbility.setVisibility(View.VISIBLE);
            resetAbility.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Reset sets the slider, the text and the label directly, instead of relying
                    // on the slider listener.
                    spacingSlider.setBarValue(0);
                    getSelectedText().setLetterSpacing(0);
                    spacingLabel.setValue(0);
                }
            });
        }
        else if (msg == 20)
        {
            final int initialLineSpacing = getSelectedText().getLineSpacing();
            // Line spacing ranges from -50 to 50 dp in pixels.
            final slider_ui lineSpacingSlider = new slider_ui(v.getContext(), -dpToPixels(50), dpToPixels(50), initialLineSpacing);
            final option_label lineSpacingLabel = new option_label(v.getContext(), callback.getString(R.string.controls_line_spacing), true, initialLineSpacing, 3);
            lineSpacingSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {

                    getSelectedText().setLineSpacing(progress);
                    lineSpacingLabel.setValue(progress);
                }
            });
            controlsLayout.addView(lineSpacingLabel);
            controlsLayout.addView(lineSpacingSlider);

            cancelAction = new Runnable() {
                @Override
                public void run()
                {
                    getSelectedText().setLineSpacing(initialLineSpacing);
                }
            };

            resetAbility.setVisibility(View.VISIBLE);
            resetAbility.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Reset puts the line spacing back to 0.
                    lineSpacingSlider.setBarValue(0);
                }
            });
        }
        else if (msg == 19)
        {
            final int initialCurve = getSelectedText().getCurve();
            // The starting position is the percent divided by 5 using integer division. A percent
            // of 23 starts the slider at 4, which is shown as 20 after the first move.
            final option_label curveAmountLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_bending), true, toPercent(initialCurve, 180), 2);
            // The slider works in steps of 5 percent
            final slider_ui curveAmount = new slider_ui(v.getContext(), -20, 20, toPercent(initialCurve, 180) / 5);
            // The bubble is turned off here; the label shows the percent, which is five times the
            // slider value.
            curveAmount.toggleBubble(false);
            curveAmount.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {
                    // The slider runs in units of 5 percent: progress 4 is 20 percent, and the
                    // full range of -20 to 20 is -100 to 100 percent.
                    int progressCurrent = progress * 5;
                    getSelectedText().setCurve(toNum(progressCurrent, 180));

                    curveAmountLabel.setValue(progressCurrent);
                }
            });

            controlsLayout.addView(curveAmountLabel);
            controlsLayout.addView(curveAmount);

            cancelAction = new Runnable() {
                @Override
                public void run()
                {
                    getSelectedText().setCurve(initialCurve);
                }
            };

            resetAbility.setVisibility(View.VISIBLE);
            resetAbility.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Reset puts the curve back to 0, which leaves the text straight.
                    curveAmount.setBarValue(0);
                }
            });
        }
        else if (msg == 64)
        {
            // The five 3D shadow values are captured so cancel can restore them individually.
            final boolean initialEnabled = getSelectedText().isShadow_3d_enabled();
            final int initialColor = getSelectedText().getShadow_3d_color();
            final int initialTransparency = getSelectedText().getShadow_3d_transparency();
            final int initialRadius = getSelectedText().getShadow_3d_radius();
            final int initialExpand = getSelectedText().getShadow_3d_expand();

            final LinearLayout shadowContainer = new LinearLayout(v.getContext());
            shadowContainer.setVisibility(initialEnabled ? View.VISIBLE : View.GONE);

            shadowContainer.setOrientation(LinearLayout.VERTICAL);
            // This selector allows only solid colors, with no gradient option.
            final unifiedColor_selector selector = new unifiedColor_selector(v.getContext(), false, unifiedColor_selector.TYPE_COLOR, initialColor, null);
            final option_label opacityLabel = new option_label(v.getContext(), callback.getString(R.string.controls_opacity), true, initialTransparency, 2);
            final slider_ui opacityAmount = new slider_ui(v.getContext(), 0, 100, initialTransparency);

            final option_label radiusLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_blur_radius), true, initialRadius, 3);
            // Blur radius ranges from 0 to 25 and expand from 0 to 40.
            final slider_ui radiusAmount = new slider_ui(v.getContext(), 0, 25, initialRadius);

            final option_label expandLabel = new option_label(v.getContext(), callback.getString(R.string.controls_label_expand), true, initialExpand, 3);
            final slider_ui expandAmount = new slider_ui(v.getContext(), 0, 40, initialExpand);

            final option_toggle shadowToggle = new option_toggle(v.getContext(), initialEnabled, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {

                    shadowContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    // Hiding the controls also disables the effect. The slider values stay in
                    // place for when it is turned back on.
                    getSelectedText().setShadow_3d_enabled(isChecked);
                }
            });

            opacityAmount.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {
                    getSelectedText().setShadow_3d_transparency(progress);
                    opacityLabel.setValue(progress);
                }
            });

            radiusAmount.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {
                    getSelectedText().setShadow_3d_radius(progress);
                    radiusLabel.setValue(progress);
                }
            });

            expandAmount.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {

                    getSelectedText().setShadow_3d_expand(progress);
                    expandLabel.setValue(progress);
                }
            });

            selector.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
                @Override
                public void colorChanged(int type, int color, GradientMaker.GradientFill fill)
                {

                    getSelectedText().setShadow_3d_color(color);
                }
            });

            shadowContainer.addView(selector);

            shadowContainer.addView(opacityLabel);
            shadowContainer.addView(opacityAmount);
            shadowContainer.addView(radiusLabel);
            shadowContainer.addView(radiusAmount);

            shadowContainer.addView(expandLabel);
            shadowContainer.addView(expandAmount);

            controlsLayout.addView(shadowToggle);
            controlsLayout.addView(shadowContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cancelAction = new Runnable() {
                @Override
                public void run()
                {
                    // The enable flag is restored first, then color, transparency, radius and
                    // expand.
                    getSelectedText().setShadow_3d_enabled(initialEnabled);
                    getSelectedText().setShadow_3d_color(initialColor);
                    getSelectedText().setShadow_3d_transparency(initialTransparency);
                    getSelectedText().setShadow_3d_radius(initialRadius);
                    getSelectedText().setShadow_3d_expand(initialExpand);
                }
            };
        }
        else if (msg == 12)
        {
            final boolean initialEnabled = getSelectedText().getOuterShadowEnabled();
            final int initialColor = getSelectedText().getOuterShadowColor();
            // The opacity shown is the alpha share of the stored shadow color; opacity has no
            // field of its own.
            final int initialOpacity = alphaPercentFromColor(initialColor);
            final int initialRadius = (int) getSelectedText().getOuter_shadow_radius();
            final int initialDx = getSelectedText().getOuter_shadow_dx();
            final int initialDy = getSelectedText().getOuter_shadow_dy();
            final boolean initialGlow = getSelectedText().getOuterGlowEnabled();

            final LinearLayout shadowLayout = new LinearLayout(v.getContext());
            shadowLayout.setVisibility(initialEnabled ? View.VISIBLE : View.GONE);
            shadowLayout.setOrientation(LinearLayout.VERTICAL);

            final unifiedColor_selector selector = new unifiedColor_selector(v.getContext(), false, unifiedColor_selector.TYPE_COLOR, initialColor, null);
            final option_label opacityLabel = new option_label(v.getContext(), callback.getString(R.string.controls_opacity), true, initialOpacity, 2);
            final slider_ui opacityAmount = new slider_ui(v.getContext(), 0, 100, initialOpacity);

            final option_label radiusLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_blur_radius), true, initialRadius, 3);
            // The outer blur radius goes up to 50, twice the inner shadow's limit.
            final slider_ui radiusAmount = new slider_ui(v.getContext(), 0, 50, initialRadius);

            option_label glowLabel = new option_label(v.getContext(), callback.getString(R.string.outer_glow), false, 0, 3);

            final option_label dxLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_offset_x), true, initialDx, 3);
            // Both offsets range from -70 to 70 dp in pixels.
            final slider_ui dxAmount = new slider_ui(v.getContext(), -dpToPixels(70), dpToPixels(70), initialDx);

            final option_label dyLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_offset_y), true, initialDy, 3);
            final slider_ui dyAmount = new slider_ui(v.getContext(), -dpToPixels(70), dpToPixels(70), initialDy);

            // The glow toggle starts without a listener because its listener has to read
            // shadowToggle, which is declared below. shadowToggle's own listener in turn reads
            // this toggle, so the glow listener is attached only once both exist.
            final option_toggle glowToggle = new option_toggle(v.getContext(), initialGlow, null);

            final option_toggle shadowToggle = new option_toggle(v.getContext(), initialEnabled, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {

                    shadowLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    // Radius and offsets come from the sliders, but the color comes from the text.
                    // This is because the opacity slider writes alpha straight into the text's
                    // shadow color, not into the selector.
                    getSelectedText().setOuterShadow(isChecked, glowToggle.getState(), radiusAmount.getBarValue(), dxAmount.getBarValue(), dyAmount.getBarValue(), getSelectedText().getOuterShadowColor());
                }
            });

            // Glow is not stored on its own. The whole outer shadow is rewritten with the current
            // enable state, radius and offsets, plus the text's stored color, which already
            // carries the chosen alpha.
            glowToggle.setOnCheckedChange(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    getSelectedText().setOuterShadow(shadowToggle.getState(), isChecked, radiusAmount.getBarValue(), dxAmount.getBarValue(), dyAmount.getBarValue(), getSelectedText().getOuterShadowColor());
                }
            });

            opacityAmount.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {
                    opacityLabel.setValue(progress);
                    // Only changes flagged fromUser rebuild the color. The color listener below
                    // sets the shadow color itself after moving this slider, so it does not need
                    // this path.
                    if (fromUser)
                    {
                        // Opacity is stored in the alpha channel of the shadow color
                        int currColor = selector.getCurrColor();
                        getSelectedText().setOuterShadowColor(Color.argb(toNum(progress, 255), Color.red(currColor), Color.green(currColor), Color.blue(currColor)));
                    }
                }
            });

            radiusAmount.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {
                    getSelectedText().setOuterShadow(shadowToggle.getState(), glowToggle.getState(), progress, dxAmount.getBarValue(), dyAmount.getBarValue(), getSelectedText().getOuterShadowColor());
                    radiusLabel.setValue(progress);
                }
            });

            dxAmount.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {
                    getSelectedText().setOuterShadow(shadowToggle.getState(), glowToggle.getState(), radiusAmount.getBarValue(), progress, dyAmount.getBarValue(), getSelectedText().getOuterShadowColor());
                    dxLabel.setValue(progress);
                }
            });

            dyAmount.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {
                    getSelectedText().setOuterShadow(shadowToggle.getState(), glowToggle.getState(), radiusAmount.getBarValue(), dxAmount.getBarValue(), progress, getSelectedText().getOuterShadowColor());
                    dyLabel.setValue(progress);
                }
            });

            selector.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
                @Override
                public void colorChanged(int type, int color, GradientMaker.GradientFill fill)
                {
                    // Moving the opacity slider to the alpha of the picked color keeps the two
                    // controls consistent. For example, an alpha of 255 shows as full opacity and
                    // 0 as none.
                    opacityAmount.setBarValue(toPercent(Color.alpha(color), 255));
                    getSelectedText().setOuterShadowColor(color);
                }
            });

            shadowLayout.addView(selector);
            shadowLayout.addView(opacityLabel);
            shadowLayout.addView(opacityAmount);
            shadowLayout.addView(radiusLabel);
            shadowLayout.addView(radiusAmount);
            shadowLayout.addView(glowLabel);
            shadowLayout.addView(glowToggle);
            shadowLayout.addView(dxLabel);
            shadowLayout.addView(dxAmount);
            shadowLayout.addView(dyLabel);
            shadowLayout.addView(dyAmount);

            controlsLayout.addView(shadowToggle);
            controlsLayout.addView(shadowLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cancelAction = new Runnable() {
                @Override
                public void run()
                {
                    // Cancel restores the outer shadow in one call, using the original color with
                    // its alpha.
                    getSelectedText().setOuterShadow(initialEnabled, initialGlow, initialRadius, initialDx, initialDy, initialColor);
                }
            };
        }
        else if (msg == 48)
        {
            // This is the depth ceiling for the non-3 case: 120 dp in pixels, about 240 at 2 px
            // per dp. The other ceiling is 60% of the container diagonal. For a 1080 by 1920
            // container the diagonal is about 2203, so maximumPerspective is 1321.
            int MAX_MARGIN = dpToPixels(120);
            // Oblique depth is relative to 60% of the container diagonal
            int maximumPerspective = (int) (.6f * (Math.sqrt(Math.pow(MainActivity.helperClass.getContainerHeight(), 2) + Math.pow(MainActivity.helperClass.getContainerWidth(), 2))));

            LinearLayout parentLayout = new LinearLayout(v.getContext());
            View.inflate(v.getContext(), R.layout.type_preset, parentLayout);

            SegmentedGroup chooserContainer = parentLayout.findViewById(R.id.segmented_types);
            chooserContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            int buttonWhite = Color.WHITE;
            int buttonSelected = Color.parseColor("#222222");
            chooserContainer.setTintColor(buttonSelected, buttonWhite);

            final RadioButton perspectiveButton = chooserContainer.findViewById(R.id.perspective_rButton);
            final RadioButton obliqueButton = chooserContainer.findViewById(R.id.oblique_rButton);

            final boolean has3DLighting = getSelectedText().isThreeDEnabled();
            final int viewType = getSelectedText().getThreeDViewType();
            final int threeDepth = getSelectedText().getThreeDDepth();
            final int colorType = getSelectedText().getThreeDDepthFillType();
            final int prColor = getSelectedText().getThreeDDepthColorFill();
            final GradientMaker.GradientFill prGradient = getSelectedText().getThreeDDepthGradientFill();
            final boolean prAutomatic = getSelectedText().isThreeDDepthColorAutomatic();
            final int threeDarken = getSelectedText().getThreeDDepthDarken();
            final boolean includeStroke = getSelectedText().isThreeDStokeInclude();
            final int xRot = getSelectedText().getTextRotationX();
            final int yRot = getSelectedText().getTextRotationY();
            final int zRot = getSelectedText().angle;
            final int angStrength = getSelectedText().getThreeDObliqueAngle();
            final boolean isEmboss = getSelectedText().isThreeDLightingEnabled();
            final int angleLight = getSelectedText().getEmbossLightAngle();
            final int intensity = getSelectedText().getThreeDLightingIntensity();
            final int shadow = getSelectedText().getThreeDLightingShadow();
            final int sharpness = getSelectedText().getThreeDLightingSpecularHardness();

            final LinearLayout anim_perspective = new LinearLayout(v.getContext());
            // The 3D controls are shown only while 3D is enabled.
            anim_perspective.setVisibility(has3DLighting ? View.VISIBLE : View.GONE);
            anim_perspective.setOrientation(LinearLayout.VERTICAL);

            option_toggle toggle3d = new option_toggle(v.getContext(), has3DLighting, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean enabled)
                {

                    anim_perspective.setVisibility(enabled ? View.VISIBLE : View.GONE);
                    getSelectedText().set3dEnabled(enabled);
                }
            });

            // Depth is shown as a percent of maximumPerspective when the depth fill type is 3, and
            // of MAX_MARGIN otherwise. The depth listener must use the same choice, or the slider
            // and the stored depth drift apart.
            final option_label depthAmountLabel = new option_label(v.getContext(), callback.getString(R.string.depth1), true, toPercent(threeDepth, colorType == 3 ? maximumPerspective : MAX_MARGIN), 3);
            final slider_ui depthAmount = new slider_ui(v.getContext(), 1, 100, toPercent(threeDepth, colorType == 3 ? maximumPerspective : MAX_MARGIN));

            option_label depthColorLabel = new option_label(v.getContext(), callback.getString(R.string.depth_color), false, 0, 3);

            // The depth selector starts in automatic mode when the text's depth color is
            // automatic.
            final unifiedColor_selector depthColorSelector = new unifiedColor_selector(v.getContext(), true, colorType, prColor, prGradient);
            depthColorSelector.setIsAutomatic(prAutomatic);
            depthColorSelector.setShowAutomatic(true, prAutomatic);

            option_label darkenAmountLabel = new option_label(v.getContext(), callback.getString(R.string.darken), true, threeDarken, 2);
            final slider_ui darkenAmount = new slider_ui(v.getContext(), 0, 100, threeDarken);

            final option_label strokeLabel = new option_label(v.getContext(), callback.getString(R.string.extrude_stroke), false, 0, 3);
            final option_toggle strokeToggle = new option_toggle(v.getContext(), includeStroke, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // The extrude-stroke toggle resubmits the current depth, darken and quality,
                    // changing only the stroke flag.
                    getSelectedText().set3dDepth(getSelectedText().getThreeDDepth(), getSelectedText().getThreeDDepthDarken(), getSelectedText().getThreeDQuality(), isChecked);
                }
            });

            option_label xAxisLabel = new option_label(v.getContext(), callback.getString(R.string.x_rot), true, xRot, 1);
            // In this panel the x and y tilts are limited to -80 to 80 degrees. The separate
            // rotation panel allows -180 to 180.
            final slider_ui xAxisSlider = new slider_ui(v.getContext(), -80, 80, xRot);

            final option_label yAxisLabel = new option_label(v.getContext(), callback.getString(R.string.y_rot), true, yRot, 1);
            final slider_ui yAxisSlider = new slider_ui(v.getContext(), -80, 80, yRot);

            final option_label zAxisLabel = new option_label(v.getContext(), callback.getString(R.string.z_rot), true, zRot, 1);
            final slider_ui zAxisSlider = new slider_ui(v.getContext(), -180, 180, zRot);

            final option_label angleStrengthLabel = new option_label(v.getContext(), "oblique angle", true, angStrength, 1);
            final seekArc_ui obliqueUI = new seekArc_ui(v.getContext(), angStrength, new SeekArc.OnSeekArcChangeListener() {
                @Override
                public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser)
                {
                    getSelectedText().set3dObliqueAngle(progress);
                    angleStrengthLabel.setValue(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekArc seekArc)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekArc seekArc)
                {
                }
            });

            // The scroller is handed to the arc so the arc can handle its own drags inside the
            // scrolling panel.
            obliqueUI.ignoreInterceptTouchFor(getScroller());

            final LinearLayout perspectiveLayout = new LinearLayout(v.getContext());
            final LinearLayout obliqueLayout = new LinearLayout(v.getContext());
            perspectiveLayout.setOrientation(LinearLayout.VERTICAL);
            obliqueLayout.setOrientation(LinearLayout.VERTICAL);

            perspectiveLayout.addView(xAxisLabel);
            perspectiveLayout.addView(xAxisSlider);
            perspectiveLayout.addView(yAxisLabel);
            perspectiveLayout.addView(yAxisSlider);

            obliqueLayout.addView(angleStrengthLabel);
            obliqueLayout.addView(obliqueUI);

            final LinearLayout lightingLayout = new LinearLayout(v.getContext());
            lightingLayout.setOrientation(LinearLayout.VERTICAL);
            lightingLayout.setVisibility(isEmboss ? View.VISIBLE : View.GONE);

            option_toggle useLightToggle = new option_toggle(v.getContext(), isEmboss, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    lightingLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    // Only the enable flag changes here. Angle, intensity, shadow and hardness are
                    // reread from the text so the other values stay as they are.
                    getSelectedText().set3dLighting(isChecked, getSelectedText().getEmbossLightAngle(), getSelectedText().getThreeDLightingIntensity(), getSelectedText().getThreeDLightingShadow(), getSelectedText().getThreeDLightingSpecularHardness());
                }
            });

            option_label lightDirectionLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_light_direction), true, angleLight, 1);
            final seekArc_ui lightDirectionUI = new seekArc_ui(v.getContext(), angleLight, new SeekArc.OnSeekArcChangeListener() {
                @Override
                public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser)
                {
                    // This arc writes the light angle through setEmboss, and set3dLighting reads
                    // it back with getEmbossLightAngle. The 3D lighting and the bevel panel
                    // therefore share a single light angle.
                    getSelectedText().setEmboss(getSelectedText().isEmbossEnabled(), progress, getSelectedText().getEmbossIntensity(), getSelectedText().getEmbossAmbient(), getSelectedText().getEmbossHardness(), getSelectedText().getEmbossBevel());
                    lightDirectionLabel.setValue(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekArc seekArc)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekArc seekArc)
                {
                }
            });

            lightDirectionUI.ignoreInterceptTouchFor(getScroller());

            option_label intensityLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_intensity), true, intensity, 3);
            final slider_ui intensityUI = new slider_ui(v.getContext(), 0, 100, intensity);

            option_label shadowLabel = new option_label(v.getContext(), callback.getString(R.string.shadow), true, shadow, 3);
            final slider_ui shadowUI = new slider_ui(v.getContext(), 0, 100, shadow);

            option_label specularHardnessLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_specular_hardness), true, sharpness, 3);
            final slider_ui specularSharpnessUI = new slider_ui(v.getContext(), 0, 100, sharpness);

            lightingLayout.addView(lightDirectionLabel);
            lightingLayout.addView(lightDirectionUI);
            lightingLayout.addView(intensityLabel);
            lightingLayout.addView(intensityUI);
            lightingLayout.addView(shadowLabel);
            lightingLayout.addView(shadowUI);
            lightingLayout.addView(specularHardnessLabel);
            lightingLayout.addView(specularSharpnessUI);

            // If the stored view type is neither 1 nor 3, neither button is checked. Both rotation
            // layouts then keep their default VISIBLE state.
            if (viewType == 1)
            {
                perspectiveButton.setChecked(true);
                perspectiveLayout.setVisibility(View.VISIBLE);
                obliqueLayout.setVisibility(View.GONE);
            }
            else if (viewType == 3)
            {
                obliqueButton.setChecked(true);
                perspectiveLayout.setVisibility(View.GONE);
                obliqueLayout.setVisibility(View.VISIBLE);
            }

            // The listener is attached after the initial check above, so opening the panel does
            // not call set3dViewType.
            chooserContainer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {

                    if (checkedId == R.id.oblique_rButton)
                    {
                        getSelectedText().set3dViewType(3);
                        perspectiveLayout.setVisibility(View.GONE);
                        obliqueLayout.setVisibility(View.VISIBLE);
                    }
                    else if (checkedId == R.id.perspective_rButton)
                    {
                        getSelectedText().set3dViewType(1);
                        perspectiveLayout.setVisibility(View.VISIBLE);
                        obliqueLayout.setVisibility(View.GONE);
                    }
                }
            });

            depthAmount.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {
                    // The percent goes back to a depth using the same scale that was chosen at
                    // entry. colorType is captured once, so changing the depth fill type while the
                    // panel is open does not switch the scale.
                    int nProgress = toNum(progress, colorType == 3 ? maximumPerspective : MAX_MARGIN);

                    getSelectedText().set3dDepth(nProgress, getSelectedText().getThreeDDepthDarken(), getSelectedText().getThreeDQuality(), getSelectedText().isThreeDStokeInclude());
                    depthAmountLabel.setValue(progress);
                }
            });
            depthColorSelector.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
                @Override
                public void colorChanged(int type, int color, GradientMaker.GradientFill fill)
                {

                    getSelectedText().set3dDepthColor(type, color, fill, depthColorSelector.isAutomatic());
                }
            });

            darkenAmount.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {
                    getSelectedText().set3dDepth(getSelectedText().getThreeDDepth(), progress, getSelectedText().getThreeDQuality(), getSelectedText().isThreeDStokeInclude());
                    darkenAmountLabel.setValue(progress);
                }
            });

            xAxisSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {

                    // Each axis slider sends its own value and rereads the other axis from the
                    // text.
                    getSelectedText().rotate3d(progress, getSelectedText().getTextRotationY());
                    xAxisLabel.setValue(progress);
                }
            });

            yAxisSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {

                    getSelectedText().rotate3d(getSelectedText().getTextRotationX(), progress);
                    yAxisLabel.setValue(progress);
                }
            });

            zAxisSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {

                    // The z slider drives the same rotation as the plain angle panel.
                    getSelectedText().rotateText(progress);
                    zAxisLabel.setValue(progress);
                }
            });

            intensityUI.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {

                    // Each lighting slider changes only its own argument and rereads the others
                    // from the text.
                    getSelectedText().set3dLighting(getSelectedText().isThreeDLightingEnabled(), getSelectedText().getEmbossLightAngle(), progress, getSelectedText().getThreeDLightingShadow(), getSelectedText().getThreeDLightingSpecularHardness());
                    intensityLabel.setValue(progress);
                }
            });

            shadowUI.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {

                    getSelectedText().set3dLighting(getSelectedText().isThreeDLightingEnabled(), getSelectedText().getEmbossLightAngle(), getSelectedText().getThreeDLightingIntensity(), progress, getSelectedText().getThreeDLightingSpecularHardness());
                    shadowLabel.setValue(progress);

                }
            });

            specularSharpnessUI.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {

                    getSelectedText().set3dLighting(getSelectedText().isThreeDLightingEnabled(), getSelectedText().getEmbossLightAngle(), getSelectedText().getThreeDLightingIntensity(), getSelectedText().getThreeDLightingShadow(), progress);
                    specularHardnessLabel.setValue(progress);
                }
            });

            option_label viewTypeLabel = new option_label(v.getContext(), callback.getString(R.string.view_type), false, 0, 3);

            anim_perspective.addView(viewTypeLabel);
            anim_perspective.addView(parentLayout);
            anim_perspective.addView(new section_title(v.getContext(), callback.getString(R.string.depth)));
            anim_perspective.addView(depthAmountLabel);
            anim_perspective.addView(depthAmount);
            anim_perspective.addView(depthColorLabel);
            anim_perspective.addView(depthColorSelector);
            anim_perspective.addView(darkenAmountLabel);
            anim_perspective.addView(darkenAmount);

            // The stroke-extrude switch appears only when the text already has a stroke.
            if (getSelectedText().getStrokeEnabled())
            {
                anim_perspective.addView(strokeLabel);
                anim_perspective.addView(strokeToggle);
            }

            anim_perspective.addView(new section_title(v.getContext(), callback.getString(R.string.rotation_3d)));
            anim_perspective.addView(perspectiveLayout);
            anim_perspective.addView(obliqueLayout);
            anim_perspective.addView(zAxisLabel);
            anim_perspective.addView(zAxisSlider);

            anim_perspective.addView(new section_title(v.getContext(), callback.getString(R.string.simulate_lighting)));
            anim_perspective.addView(useLightToggle);
            anim_perspective.addView(lightingLayout);

            controlsLayout.addView(toggle3d);
            controlsLayout.addView(anim_perspective);

            cancelAction = new Runnable() {
                @Override
                public void run()
                {
                    // All 3D values are restored between the freeze and unfreeze calls. The z
                    // rotation goes through rotateText after the unfreeze, because it is the same
                    // angle the plain rotation panel edits.
                    getSelectedText().freezeFullRedraw();
                    getSelectedText().set3dEnabled(has3DLighting);
                    getSelectedText().set3dViewType(viewType);
                    getSelectedText().set3dDepth(threeDepth, threeDarken, getSelectedText().getThreeDQuality(), includeStroke);
                    getSelectedText().set3dDepthColor(colorType, prColor, prGradient, prAutomatic);
                    getSelectedText().set3dLighting(isEmboss, angleLight, intensity, shadow, sharpness);
                    getSelectedText().set3dObliqueAngle(angStrength);
                    getSelectedText().rotate3d(xRot, yRot);
                    getSelectedText().UnFreezeFullRedraw();
                    getSelectedText().rotateText(zRot);
                }
            };

        }
        else if (msg == 92)
        {
            // Perspective distortion through the four corner handles
            final PointF initialPoint1 = new PointF(getSelectedText().perspectivePoint1.x, getSelectedText().perspectivePoint1.y);
            // The corner points are copied into new PointF objects. The snapshot used by cancel is
            // then separate from the points the text keeps and updates.
            final PointF initialPoint2 = new PointF(getSelectedText().perspectivePoint2.x, getSelectedText().perspectivePoint2.y);
            final PointF initialPoint3 = new PointF(getSelectedText().perspectivePoint3.x, getSelectedText().perspectivePoint3.y);
            final PointF initialPoint4 = new PointF(getSelectedText().perspectivePoint4.x, getSelectedText().perspectivePoint4.y);
            final boolean initialPerspectiveEnabled = getSelectedText().isPerspectiveEnabled();

            // The perspective tool is tied to this text and made visible while the panel is open.
            callback.perspectiveTool.setComponentReference(getSelectedText());
            callback.perspectiveTool.setVisibility(View.VISIBLE);
            callback.perspectiveTool.setPerspectiveToolInterface(new PerspectiveTool.PerspectiveToolInterface() {
                @Override
                public void handlesDragged(PointF point1, PointF point2, PointF point3, PointF point4)
                {
                    _lambda$addControlsForMessage$19$optionExpand(point1, point2, point3, point4);
                }
            });
            // The handles are placed using the text's current box: x, y, and x plus textWidth, y
            // plus textHeight.
            callback.perspectiveTool.setHandles(getSelectedText().perspectivePoint1, getSelectedText().perspectivePoint2, getSelectedText().perspectivePoint3, getSelectedText().perspectivePoint4, new RectF(getSelectedText().getX(), getSelectedText().getY(), getSelectedText().getX() + getSelectedText().textWidth, getSelectedText().getY() + getSelectedText().textHeight));

            option_toggle perspectiveToggle = new option_toggle(v.getContext(), initialPerspectiveEnabled, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // The enable flag is independent of the corner points; turning it off keeps
                    // them.
                    getSelectedText().setPerspectiveEnabled(isChecked);
                }
            });

            ImageButton resetPointsButton = new ImageButton(v.getContext());
            resetPointsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));
            resetPointsButton.setColorFilter(appDefault.blueHighlightColor);
            resetPointsButton.setImageDrawable(getResources().getDrawable(R.drawable.controls_clear));
            resetPointsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    getSelectedText().restorePerspectivePoints();
                    // After the points are restored, the handles are updated with the restored
                    // points. The bounds rectangle is not passed again.
                    callback.perspectiveTool.setHandles(getSelectedText().perspectivePoint1, getSelectedText().perspectivePoint2, getSelectedText().perspectivePoint3, getSelectedText().perspectivePoint4);
                }
            });

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPixels(50), dpToPixels(50));
            params.gravity = Gravity.CENTER_HORIZONTAL;

            controlsLayout.addView(perspectiveToggle);
            controlsLayout.addView(resetPointsButton, params);

            cancelAction = new Runnable() {
                @Override
                public void run()
                {
                    getSelectedText().setPerspectiveEnabled(initialPerspectiveEnabled);
                    // Cancel restores the enable flag first, then the four corners captured on
                    // entry.
                    getSelectedText().setPerspectivePoints(initialPoint1, initialPoint2, initialPoint3, initialPoint4);
                }
            };
        }
        else if (msg == 47)
        {
            // initialEnabled is a boxed Boolean; it is unboxed wherever it is used as a flag.
            final Boolean initialEnabled = getSelectedText().isEmbossEnabled();

            final int angleLight = getSelectedText().getEmbossLightAngle();
            final int intensity = getSelectedText().getEmbossIntensity();
            final int initialAmbient = getSelectedText().getEmbossAmbient();
            final int initialHardness = getSelectedText().getEmbossHardness();
            final int initialBevel = getSelectedText().getEmbossBevel();
            final boolean includeStroke = getSelectedText().isEmbossIncludeStroke();

            final LinearLayout bevelLayout = new LinearLayout(v.getContext());
            bevelLayout.setVisibility(initialEnabled ? View.VISIBLE : View.GONE);
            bevelLayout.setOrientation(LinearLayout.VERTICAL);

            option_toggle bevelToggle = new option_toggle(v.getContext(), initialEnabled, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {

                    bevelLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    // Every emboss setter call passes all six values and swaps in only the one
                    // being changed.
                    getSelectedText().setEmboss(isChecked, getSelectedText().getEmbossLightAngle(), getSelectedText().getEmbossIntensity(), getSelectedText().getEmbossAmbient(), getSelectedText().getEmbossHardness(), getSelectedText().getEmbossBevel());
                }
            });

            option_label lightDirectionLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_light_direction), true, angleLight, 1);
            final seekArc_ui lightDirectionUI = new seekArc_ui(v.getContext(), angleLight, new SeekArc.OnSeekArcChangeListener() {
                @Override
                public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser)
                {

                    getSelectedText().setEmboss(getSelectedText().isEmbossEnabled(), progress, getSelectedText().getEmbossIntensity(), getSelectedText().getEmbossAmbient(), getSelectedText().getEmbossHardness(), getSelectedText().getEmbossBevel());
                    lightDirectionLabel.setValue(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekArc seekArc)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekArc seekArc)
                {
                }
            });

            lightDirectionUI.ignoreInterceptTouchFor(getScroller());

            option_label intensityLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_intensity), true, intensity, 3);
            final slider_ui intensityUI = new slider_ui(v.getContext(), 0, 100, intensity);

            option_label ambientLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_ambient_light), true, initialAmbient, 3);
            final slider_ui ambientUI = new slider_ui(v.getContext(), 0, 100, initialAmbient);

            option_label hardnessLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_specular_hardness), true, initialHardness, 3);
            final slider_ui hardnessUI = new slider_ui(v.getContext(), 0, 100, initialHardness);

            option_label bevelLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_bevel), true, initialBevel, 3);
            // The bevel starts at 1, so the slider cannot reach 0.
            final slider_ui bevelUI = new slider_ui(v.getContext(), 1, 100, initialBevel);

            intensityUI.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {

                    getSelectedText().setEmboss(getSelectedText().isEmbossEnabled(), getSelectedText().getEmbossLightAngle(), progress, getSelectedText().getEmbossAmbient(), getSelectedText().getEmbossHardness(), getSelectedText().getEmbossBevel());
                    intensityLabel.setValue(progress);
                }
            });
            ambientUI.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {

                    getSelectedText().setEmboss(getSelectedText().isEmbossEnabled(), getSelectedText().getEmbossLightAngle(), getSelectedText().getEmbossIntensity(), progress, getSelectedText().getEmbossHardness(), getSelectedText().getEmbossBevel());
                    ambientLabel.setValue(progress);
                }
            });
            hardnessUI.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {
                    getSelectedText().setEmboss(getSelectedText().isEmbossEnabled(), getSelectedText().getEmbossLightAngle(), getSelectedText().getEmbossIntensity(), getSelectedText().getEmbossAmbient(), progress, getSelectedText().getEmbossBevel());
                    hardnessLabel.setValue(progress);
                }
            });
            bevelUI.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {

                    getSelectedText().setEmboss(getSelectedText().isEmbossEnabled(), getSelectedText().getEmbossLightAngle(), getSelectedText().getEmbossIntensity(), getSelectedText().getEmbossAmbient(), getSelectedText().getEmbossHardness(), progress);
                    bevelLabel.setValue(progress);
                }
            });

            bevelLayout.addView(lightDirectionLabel);
            bevelLayout.addView(lightDirectionUI);

            bevelLayout.addView(new section_title(v.getContext(), callback.getString(R.string.advanced)));

            bevelLayout.addView(intensityLabel);
            bevelLayout.addView(intensityUI);
            bevelLayout.addView(ambientLabel);
            bevelLayout.addView(ambientUI);
            bevelLayout.addView(hardnessLabel);
            bevelLayout.addView(hardnessUI);
            bevelLayout.addView(bevelLabel);
            bevelLayout.addView(bevelUI);

            // The include-stroke option appears only when the text has a stroke.
            if (getSelectedText().getStrokeEnabled())
            {
                option_label excludeStroke = new option_label(v.getContext(), callback.getString(R.string.include_stroke), false, 0, 3);
                option_toggle excludeStrokeToggle = new option_toggle(v.getContext(), includeStroke, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {

                        getSelectedText().setEmbossIncludeStroke(isChecked);
                    }
                });
                bevelLayout.addView(excludeStroke);
                bevelLayout.addView(excludeStrokeToggle);
            }

            controlsLayout.addView(bevelToggle);
            controlsLayout.addView(bevelLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            cancelAction = new Runnable() {
                @Override
                public void run()
                {

                    // Cancel restores the six emboss values, then the stroke flag.
                    getSelectedText().setEmboss(initialEnabled, angleLight, intensity, initialAmbient, initialHardness, initialBevel);

                    getSelectedText().setEmbossIncludeStroke(includeStroke);
                }
            };

        }
        else if (msg == 13)
        {
            final boolean initialEnabled = getSelectedText().getInnerEnabled();
            final int initialColor = getSelectedText().getInnerColor();
            final int initialRadius = getSelectedText().getInnerRadius();
            final int initialDx = getSelectedText().getInnerDx();
            final int initialDy = getSelectedText().getInnerDy();

            final LinearLayout shadowLayout = new LinearLayout(v.getContext());
            shadowLayout.setVisibility(initialEnabled ? View.VISIBLE : View.GONE);

            shadowLayout.setOrientation(LinearLayout.VERTICAL);
            final unifiedColor_selector selector = new unifiedColor_selector(v.getContext(), false, unifiedColor_selector.TYPE_COLOR, initialColor, null);
            option_label radiusLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_blur_radius), true, initialRadius, 3);
            final slider_ui radiusAmount = new slider_ui(v.getContext(), 0, 25, initialRadius);

            final option_label dxLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_offset_x), true, initialDx, 3);
            final slider_ui dxAmount = new slider_ui(v.getContext(), -dpToPixels(70), dpToPixels(70), initialDx);

            final option_label dyLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_offset_y), true, initialDy, 3);
            final slider_ui dyAmount = new slider_ui(v.getContext(), -dpToPixels(70), dpToPixels(70), initialDy);

            final option_toggle shadowToggle = new option_toggle(v.getContext(), initialEnabled, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {

                    shadowLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    // Inner shadow listeners send all five values, taking the color from the
                    // selector.
                    getSelectedText().setInnerShadow(isChecked, radiusAmount.getBarValue(), dxAmount.getBarValue(), dyAmount.getBarValue(), selector.getCurrColor());
                }
            });

            radiusAmount.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {

                    getSelectedText().setInnerShadow(shadowToggle.getState(), progress, dxAmount.getBarValue(), dyAmount.getBarValue(), selector.getCurrColor());
                    radiusLabel.setValue(progress);
                }
            });

            dxAmount.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {

                    getSelectedText().setInnerShadow(shadowToggle.getState(), radiusAmount.getBarValue(), progress, dyAmount.getBarValue(), selector.getCurrColor());
                    dxLabel.setValue(progress);
                }
            });

            dyAmount.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {

                    getSelectedText().setInnerShadow(shadowToggle.getState(), radiusAmount.getBarValue(), dxAmount.getBarValue(), progress, selector.getCurrColor());
                    dyLabel.setValue(progress);
                }
            });

            selector.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
                @Override
                public void colorChanged(int type, int color, GradientMaker.GradientFill fill)
                {

                    getSelectedText().setInnerShadow(shadowToggle.getState(), radiusAmount.getBarValue(), dxAmount.getBarValue(), dyAmount.getBarValue(), color);
                }
            });

            shadowLayout.addView(selector);
            shadowLayout.addView(radiusLabel);
            shadowLayout.addView(radiusAmount);
            shadowLayout.addView(dxLabel);
            shadowLayout.addView(dxAmount);
            shadowLayout.addView(dyLabel);
            shadowLayout.addView(dyAmount);

            controlsLayout.addView(shadowToggle);
            controlsLayout.addView(shadowLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cancelAction = new Runnable() {
                @Override
                public void run()
                {
                    // Cancel restores the enable flag, radius, offsets and color captured on
                    // entry.
                    getSelectedText().setInnerShadow(initialEnabled, initialRadius, initialDx, initialDy, initialColor);
                }
            };
        }
        else if (msg == 11)
        {
            final boolean initialEnabled = getSelectedText().getStrokeEnabled();
            final int initialColor = getSelectedText().getStrokeColor();
            final int initialRadius = getSelectedText().getStrokeRadius();
            final int initialFillType = getSelectedText().getStrokeFillType();
            final GradientMaker.GradientFill initialGradient = getSelectedText().getStrokeGradient();

            final LinearLayout shadowLayout = new LinearLayout(v.getContext());
            shadowLayout.setVisibility(initialEnabled ? View.VISIBLE : View.GONE);

            shadowLayout.setOrientation(LinearLayout.VERTICAL);
            final unifiedColor_selector selector = new unifiedColor_selector(v.getContext(), true, initialFillType, initialColor, initialGradient);
            option_label radiusLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_stroke_width), true, initialRadius, 3);
            // Stroke width ranges from 0 to 25 dp in pixels.
            final slider_ui radiusAmount = new slider_ui(v.getContext(), 0, dpToPixels(25), initialRadius);

            final option_toggle shadowToggle = new option_toggle(v.getContext(), initialEnabled, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {

                    shadowLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    // The stroke is rebuilt from the toggle, the width slider and the selector's
                    // fill type, color and gradient.
                    getSelectedText().setStroke(isChecked, radiusAmount.getBarValue(), selector.getFillType(), selector.getCurrColor(), selector.getCurrGradient());
                }
            });

            radiusAmount.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {

                    getSelectedText().setStroke(shadowToggle.getState(), progress, selector.getFillType(), selector.getCurrColor(), selector.getCurrGradient());
                    radiusLabel.setValue(progress);
                }
            });

            selector.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
                @Override
                public void colorChanged(int type, int color, GradientMaker.GradientFill fill)
                {

                    // A color event also carries the fill type, so switching between solid and
                    // gradient happens here.
                    getSelectedText().setStroke(shadowToggle.getState(), radiusAmount.getBarValue(), type, color, fill);
                }
            });

            shadowLayout.addView(selector);
            shadowLayout.addView(radiusLabel);
            shadowLayout.addView(radiusAmount);

            controlsLayout.addView(shadowToggle);
            controlsLayout.addView(shadowLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cancelAction = new Runnable() {
                @Override
                public void run()
                {
                    // Cancel restores the stroke's flag, width, fill type, color and gradient.
                    getSelectedText().setStroke(initialEnabled, initialRadius, initialFillType, initialColor, initialGradient);
                }
            };
        }
        else if (msg == 15)
        {
            final int initialXAxis = getSelectedText().getTextRotationX();
            final int initialYAxis = getSelectedText().getTextRotationY();

            final slider_ui xAxisSlider = new slider_ui(v.getContext(), -180, 180, initialXAxis);
            final option_label xAxisLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_x_axis), true, initialXAxis, 1);

            final slider_ui yAxisSlider = new slider_ui(v.getContext(), -180, 180, initialYAxis);
            final option_label yAxisLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_y_axis), true, initialYAxis, 1);

            xAxisSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {

                    // Both axis listeners send the two slider values together, so one axis never
                    // overwrites the other.
                    getSelectedText().rotate3d(xAxisSlider.getBarValue(), yAxisSlider.getBarValue());
                    xAxisLabel.setValue(progress);
                }
            });
            yAxisSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {

                    getSelectedText().rotate3d(xAxisSlider.getBarValue(), yAxisSlider.getBarValue());
                    yAxisLabel.setValue(progress);
                }
            });

            cancelAction = new Runnable() {
                @Override
                public void run()
                {
                    getSelectedText().rotate3d(initialXAxis, initialYAxis);
                }
            };

            resetAbility.setVisibility(View.VISIBLE);
            resetAbility.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Reset puts both axes back to 0.
                    xAxisSlider.setBarValue(0);
                    yAxisSlider.setBarValue(0);
                }
            });

            controlsLayout.addView(xAxisLabel);
            controlsLayout.addView(xAxisSlider);

            controlsLayout.addView(yAxisLabel);
            controlsLayout.addView(yAxisSlider);

        }
        else if (msg == 17)
        {
            final boolean initialReflectionEnabled = getSelectedText().reflectionEnabled;
            final int initialReflectionOffset = getSelectedText().reflection_dy;

            final LinearLayout shadowLayout = new LinearLayout(v.getContext());
            shadowLayout.setVisibility(!initialReflectionEnabled ? View.GONE : View.VISIBLE);
            shadowLayout.setOrientation(LinearLayout.VERTICAL);

            final option_label reflectionOffset = new option_label(v.getContext(), callback.getString(R.string.option_label_offset_vertical), true, initialReflectionOffset, 3);
            // The reflection offset ranges from -30 to 30 dp in pixels.
            final slider_ui reflectionAmount = new slider_ui(v.getContext(), -dpToPixels(30), dpToPixels(30), initialReflectionOffset);
            final option_toggle inputShadowConfirm = new option_toggle(v.getContext(), initialReflectionEnabled, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {

                    shadowLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    // Turning the reflection on or off keeps the current offset.
                    getSelectedText().setReflection(isChecked, reflectionAmount.getBarValue());
                }
            });

            reflectionAmount.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {

                    getSelectedText().setReflection(inputShadowConfirm.getState(), progress);
                    reflectionOffset.setValue(progress);
                }
            });

            shadowLayout.addView(reflectionOffset);
            shadowLayout.addView(reflectionAmount);

            controlsLayout.addView(inputShadowConfirm);
            controlsLayout.addView(shadowLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            cancelAction = new Runnable() {
                @Override
                public void run()
                {

                    // Cancel restores the reflection flag and the offset from entry.
                    getSelectedText().setReflection(initialReflectionEnabled, initialReflectionOffset);
                }
            };

        }
    }

}
