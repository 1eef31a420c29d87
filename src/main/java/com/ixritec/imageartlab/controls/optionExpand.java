package com.ixritec.imageartlab.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.arasthel.asyncjob.AsyncJob;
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
import com.ixritec.imageartlab.TextObject.CustomTextView;
import com.ixritec.imageartlab.TextObject.TextComponent;
import com.ixritec.imageartlab.appDefault;
import com.ixritec.imageartlab.commonFuncs;
import com.ixritec.imageartlab.controls.SeekBar.DiscreteSeekBar;
import com.ixritec.imageartlab.controls.functions.interval;
import com.ixritec.imageartlab.controls.functions.spansIntervals;
import com.ixritec.imageartlab.controls.functions.uniformScale;
import com.ixritec.imageartlab.controls.widgets.BezierTools;
import com.ixritec.imageartlab.controls.widgets.SeekArc;
import com.ixritec.imageartlab.controls.widgets.ShapeChoiceId;
import com.ixritec.imageartlab.controls.widgets.option_label;
import com.ixritec.imageartlab.controls.widgets.option_toggle;
import com.ixritec.imageartlab.controls.widgets.preset_ui;
import com.ixritec.imageartlab.controls.widgets.presets_holder;
import com.ixritec.imageartlab.controls.widgets.removeColorTools;
import com.ixritec.imageartlab.controls.widgets.scrollableLinearLayout;
import com.ixritec.imageartlab.controls.widgets.section_title;
import com.ixritec.imageartlab.controls.widgets.seekArc_ui;
import com.ixritec.imageartlab.controls.widgets.slider_ui;
import com.ixritec.imageartlab.controls.widgets.textSelector;
import com.ixritec.imageartlab.controls.widgets.textureSelector;
import com.ixritec.imageartlab.controls.widgets.unifiedColor_selector;
import com.ixritec.imageartlab.textContainer;
import com.ixritec.imageartlab.undo.History;
import com.ixritec.imageartlab.undo.HistoryType;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Fragment that fills controlsLayout with the editing controls for one option id. Most options
 * also set cancelAction, a Runnable that puts back the values captured when the controls were
 * built. Some set positiveAction, which commits the work when the user accepts.
 * <p>
 * For the selected text, addControlsForText shows the expanded controls of one option. All
 * the controls are added to controlsLayout.
 * <p>
 * The option-panel controls are routed to the host MainActivity held in callback. Most
 * handlers read callback without a null check, so they only work while attached to a MainActivity.
 */
public class optionExpand extends Fragment {

    /**
     * Root view of this fragment. addControlsForMessage builds nothing while it is null, so the
     * controls can only be added after the view exists.
     */
    View v;

    /**
     * Vertical container that receives every control built here. Views appear in the order they
     * are added.
     */
    LinearLayout controlsLayout;

    //size for newly added shapes
    int newShapeSize;

    //buttons to control options expand
    ImageButton cancelAbility;
    ImageButton doneAbility;
    ImageButton resetAbility;
    View.OnClickListener doneButtonListener;
    View.OnClickListener cancelButtonListener;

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
     * cancelAction undoes an option and positiveAction commits one. A branch that does not need
     * one of them leaves it untouched, so it keeps whatever value it already had.
     */
    Runnable cancelAction , positiveAction;

    //when set, background jobs stop adding presets
    boolean cancelled = false;

    //async job for stickers
    int currentStickersJob = 1;
    /**
     * Loads one preset per sticker folder under the chosen asset folder. Assets are listed and
     * decoded on a background thread, and views are only touched on the main thread. Starting a
     * new job makes any older one stop adding presets, because each step compares its own jobId
     * with currentStickersJob.
     */
    public void DoStickersJob(final presets_holder presets,final int optionId,final int jobId) {
        //only allow one stickers job, so record which job we are doing
        currentStickersJob = jobId;

        //clear existing presets
        presets.removeAll();

        //show progress spinner
        presets.startLoading();

        //folder to get from
        final String path;
        // Ids other than 1, 2 and 4, and id 4 without premium, all fall back to the regular
        // stickers folder.
        if (jobId == 1) {
            path = "stickers";
        } else if (jobId == 2) {
            path = "emojis";
        } else if (appDefault.isPremium && jobId == 4) {
            path = "pro_stickers";
        } else {
            path = "stickers";
        }

        // Read on the calling thread, so v must already be inflated when this is called.
        final AssetManager assets = v.getContext().getAssets();

        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                String[] list = new String[0];
                try {
                    // This guard is repeated before every asset read and inside every posted UI
                    // job, because a posted job runs later, when the fragment may be cancelled,
                    // the view gone or a newer job started.
                    if (!cancelled && v != null && v.getContext() != null && jobId == currentStickersJob) {
                        list = assets.list(path);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (!cancelled && v != null && v.getContext() != null && jobId == currentStickersJob) {

                    //loop through each folder
                    for (String file : list) {
                        if (!cancelled && v != null && v.getContext() != null && jobId == currentStickersJob) {
                            final String currPath = path + "/" + file;
                            //get the images in the folder
                            String[] children = new String[0];
                            try {
                                if (!cancelled && v != null && v.getContext() != null && jobId == currentStickersJob) {
                                    children = assets.list(currPath);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            final String assetPath;
                            //prefer a thumbnail, otherwise fall back to an image whose name contains "1"
                            boolean success = false;
                            String path = "";
                            // The first child whose name contains "thumb" wins. Only if none does
                            // is the first name containing "1" used. A folder with neither is
                            // skipped.
                            for (String child : children) {
                                if (!cancelled && v != null && v.getContext() != null && jobId == currentStickersJob) {
                                    if (!success && child.contains("thumb")) {
                                        success = true;
                                        path = currPath + "/" + child;
                                    }
                                }
                            }
                            if (!success) {
                                for (String child : children) {
                                    if (!cancelled && v != null && v.getContext() != null && jobId == currentStickersJob) {
                                        if (!success && child.contains("1")) {
                                            success = true;
                                            path = currPath + "/" + child;
                                        }
                                    }
                                }
                            }
                            assetPath = path;

                            if (success && !assetPath.isEmpty()) {
                                if (!cancelled && v != null && v.getContext() != null) {
                                    // The preset is created here but added on the main thread
                                    // before its bitmap is decoded, so slots appear in folder
                                    // order while images load.
                                    final preset_ui presetView = new preset_ui(v.getContext(), dpToPixels(55), dpToPixels(55), dpToPixels(3), true);

                                    //add to views
                                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                        @Override
                                        public void doInUIThread() {
                                            if (!cancelled && v != null && v.getContext() != null && jobId == currentStickersJob) {
                                                presets.addPreset(presetView);
                                            }
                                        }
                                    });

                                    //retrieve thumbnail
                                    Bitmap bitmap = null;
                                    try {
                                        if (!cancelled && v != null && v.getContext() != null && jobId == currentStickersJob) {
                                            InputStream is = assets.open(assetPath);
                                            bitmap = BitmapFactory.decodeStream(is);
                                            is.close();
                                        }
                                    } catch (IOException e) {
                                        // A failed open takes the empty slot back out of the
                                        // holder.
                                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                            @Override
                                            public void doInUIThread() {
                                                if (!cancelled && v != null && v.getContext() != null && jobId == currentStickersJob) {
                                                    presets.removeView(presetView);
                                                }
                                            }
                                        });
                                    }
                                    final Bitmap bitmap1 = bitmap;

                                    if (bitmap1 != null) {
                                        // Read here on the background thread, so the click handler
                                        // only needs these two floats.
                                        final float shapeWidth = bitmap1.getWidth();
                                        final float shapeHeight = bitmap1.getHeight();

                                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                            @Override
                                            public void doInUIThread() {
                                                if (!cancelled && v != null && v.getContext() != null && jobId == currentStickersJob) {
                                                    //set click event for this thumbnail
                                                    presetView.setContent(bitmap1, new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            if (getTextContainer() != null) {
                                                                // The source points at the sticker folder, not at
                                                                // the thumbnail file that was shown.
                                                                final ImageSource source = new ImageSource(currPath, true);
                                                                // Scales so the longer side equals newShapeSize and
                                                                // keeps the aspect ratio. For example, with
                                                                // newShapeSize 120 and a 200x100 bitmap, the sticker
                                                                // gets 120x60.
                                                                getTextContainer().editCurrShape(ShapeComponent.SHAPE_TYPE_STICKER, source, true, (int) (newShapeSize * shapeWidth / Math.max(shapeWidth, shapeHeight)), (int) (newShapeSize * shapeHeight / Math.max(shapeWidth, shapeHeight)));
                                                            }

                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }

                //done, remove spinner
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        // The spinner is only hidden for the job that is still current. A newer
                        // job owns the spinner it started.
                        if (!cancelled && v != null && v.getContext() != null && jobId == currentStickersJob) {
                            presets.hideProgress();
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads background presets from the "bg" asset folder. Each subfolder provides a thumbnail for
     * the preset and a full image that becomes the background when the preset is tapped.
     */
    public void DoBgImagesJob(final presets_holder presets, final int optionId) {

        final AssetManager assets = v.getContext().getAssets();

        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                String[] list = new String[0];
                try {
                    if (!cancelled && v != null && v.getContext() != null) {
                        list = assets.list("bg");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                //loop through each folder
                if (!cancelled && v != null && v.getContext() != null) {
                    for (String file : list) {
                        if (!cancelled && v != null && v.getContext() != null) {
                            final String currPath = "bg/" + file;
                            //get the images in the folder
                            String[] children = new String[0];
                            try {
                                if (!cancelled && v != null && v.getContext() != null) {
                                    children = assets.list(currPath);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            //thumbnail for the preset, any other file is the full image
                            boolean success = false;
                            String styleAssetPath = null;
                            String mainPath = null;
                            // Unlike the sticker loop, the last match wins here. The last "thumb"
                            // file becomes the thumbnail, and the last other file becomes the full
                            // image.
                            for (String child : children) {
                                if (!cancelled && v != null && v.getContext() != null) {
                                    if (child.contains("thumb")) {
                                        success = true;
                                        styleAssetPath = currPath + "/" + child;
                                    } else {
                                        mainPath = currPath + "/" + child;
                                    }
                                }
                            }
                            // Without a thumbnail, the last name containing "1" is used as the
                            // thumbnail, and it may be the same file as mainPath.
                            if (!success) {
                                for (String child : children) {
                                    if (!cancelled && v != null && v.getContext() != null) {
                                        if (child.contains("1")) {
                                            success = true;
                                            styleAssetPath = currPath + "/" + child;
                                        }
                                    }
                                }
                            }
                            final String assetPath = styleAssetPath;
                            final String imagePath = mainPath;

                            // A folder needs both a thumbnail and a non-thumbnail file. A folder
                            // holding only a thumbnail is skipped.
                            if (success && assetPath != null && imagePath != null) {
                                if (!cancelled && v != null && v.getContext() != null) {
                                    final preset_ui presetView = new preset_ui(v.getContext());

                                    //add to views
                                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                        @Override
                                        public void doInUIThread() {
                                            if (!cancelled && v != null && v.getContext() != null) {
                                                presets.addPreset(presetView);
                                            }
                                        }
                                    });

                                    //retrieve thumbnail
                                    Bitmap bitmap = null;
                                    try {
                                        if (!cancelled && v != null && v.getContext() != null) {
                                            InputStream is = assets.open(assetPath);
                                            bitmap = BitmapFactory.decodeStream(is);
                                            is.close();
                                        }
                                    } catch (IOException e) {
                                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                            @Override
                                            public void doInUIThread() {
                                                if (!cancelled && v != null && v.getContext() != null) {
                                                    presets.removeView(presetView);
                                                }
                                            }
                                        });
                                    }
                                    final Bitmap bitmap1 = bitmap;

                                    if (bitmap1 != null) {
                                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                            @Override
                                            public void doInUIThread() {
                                                if (!cancelled && v != null && v.getContext() != null) {
                                                    //set click event for this thumbnail
                                                    presetView.setContent(bitmap1, new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {

                                                            if (callback != null) {
                                                                try {
                                                                    // Loads the full image, not the thumbnail. Any
                                                                    // failure here, or in updating the background, is
                                                                    // caught and shown as a short toast instead of
                                                                    // propagating.
                                                                    callback.usedImage.setAsBitmapAssets(v.getContext(), imagePath);
                                                                    callback.updateBackground(true);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                    Toast.makeText(v.getContext(), callback.getString(R.string.error_invalid), Toast.LENGTH_SHORT).show();
                                                                }
                                                            }

                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }

                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        presets.hideProgress();
                    }
                });
            }
        });

    }

    //static function to instantiate new instances with args
    public static optionExpand newInstance(int editFor, History.ComponentType type,ArrayList<String> references) {

        // editFor is negative when a new element is being added. This makes cancel ask for
        // confirmation.
        optionExpand fragment = new optionExpand();
        Bundle args = new Bundle(2);
        args.putInt("editFor", editFor);
        args.putSerializable("type", type);
        args.putStringArrayList("references", references);
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup viewContainer, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.fragment_option_expand, viewContainer, false);

        // Longest side, in pixels, of stickers added from this panel.
        newShapeSize = dpToPixels(60);

        controlsLayout = v.findViewById(R.id.controls_layout);
        cancelAbility = v.findViewById(R.id.option_edit_cancel);
        resetAbility = v.findViewById(R.id.option_edit_reset);
        doneAbility = v.findViewById(R.id.option_edit_done);

        //get arguments passed to fragment
        final int editFor = getArguments().getInt("editFor");

        cancelButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //for a new element, require confirmation
                if (editFor < 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setTitle(getString(R.string.operation_confirmation));
                    builder.setMessage(R.string.confirm_stop_op);

                    builder.setPositiveButton(v.getContext().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            continueCancel();
                        }
                    });

                    builder.setNegativeButton(v.getContext().getString(android.R.string.no), null);

                    //show the alert
                    builder.show();
                } else {
                    continueCancel();
                }
            }

            // cancelAction runs before the callback, so it still sees the edited state before the
            // callback's undo and finish calls.
            void continueCancel() {
                if (cancelAction != null) {
                    cancelAction.run();
                }
                if (callback != null) {
                    callback.undoAddLastHistory();
                    callback.doneEditing();
                }
            }
        };
        doneButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // positiveAction runs before doneEditing for the same reason that cancelAction
                // runs before the callback on cancel.
                if (positiveAction != null) {
                    positiveAction.run();
                }
                if (callback != null) {
                    callback.doneEditing();
                }
            }
        };
        doneAbility.setOnClickListener(doneButtonListener);

        cancelAbility.setOnClickListener(cancelButtonListener);

        History.ComponentType type = (History.ComponentType) getArguments().getSerializable("type");
        references = getArguments().getStringArrayList("references");

        // Only existing elements (editFor >= 0) and the values -16 and -83 take a history snapshot
        // when the panel opens. Other negative values go straight to addControlsForMessage.
        if (editFor >= 0 || editFor == -16 || editFor == -83) {
            if (type == History.ComponentType.shape) {
                try {
                    // If no shape is selected, or saving fails, the exception is only logged and
                    // the panel still opens without a snapshot.
                    callback.history.addAction(getSelectedShape().saveToBundle(), HistoryType.shape_action, getSelectedShape().reference);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (type == History.ComponentType.text) {
                try {
                    // addControlsForText runs only if the snapshot succeeded, because a throw
                    // here skips it.
                    callback.history.addAction(getSelectedText().saveToBundle(), HistoryType.text_action, getSelectedText().reference);
                    addControlsForText(editFor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (type == History.ComponentType.multiple) {
                //save the states of the referenced components
                if (references != null && references.size() > 0) {
                    try {
                        // Nothing is saved for a null or empty reference list.
                        callback.saveStatesForReferences(references);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (type == History.ComponentType.unspecified) {
                addControlsForText(editFor);
            }
        }

        addControlsForMessage(editFor);

        return v;
    }

    /**
     * Goes through the same listener as a tap, so a new element still shows the confirmation
     * dialog.
     */
    public void doCancelAction() {
        cancelAbility.performClick();
    }

    //Add controls to layout and do jobs for specific actions
    private void addControlsForMessage(final int optionId) {


        // Builds the controls for option id optionId and wires each control to the shape, panel or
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
                if (optionId == 74) {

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

                } else if (optionId == 70) {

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

                } else if (optionId == 73) {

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

                } else if (optionId == 68) {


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
                if (optionId == 21 || optionId == 22) {

                    final presets_holder holder = new presets_holder(v.getContext());
                    LinearLayout tab = new LinearLayout(v.getContext());
                    View.inflate(v.getContext(), R.layout.sticker_type, tab);
                    // The sticker's source is captured before anything changes, so that cancelling
                    // option 22 can put the original image back.
                    final ImageSource imageSource = getSelectedShape().getImageSource();
                    final SegmentedGroup stickerTypeGroup = tab.findViewById(R.id.segmented_types);

                    // Premium users start on the premium tab. Others start on the sticker tab,
                    // through the setChecked call further down.
                    if (appDefault.isPremium) {
                        final RadioButton button = stickerTypeGroup.findViewById(R.id.premium_rButton);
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
                            if(optionId == 21)
                                getTextContainer().removeCurrentObject();
                            else if(optionId == 22)
                                getTextContainer().editCurrShape(ShapeComponent.SHAPE_TYPE_STICKER, imageSource, false, 0, 0);
                        }
                    };

                    positiveAction = new Runnable() {
                        @Override
                        public void run() {
                            //If user adds a new sticker, but positively accepts, we should delete the empty default sticker...
                            if(optionId == 21){
                                if(getSelectedShape().isEmptySticker()) {
                                    // Removed unrecorded, with the steps that name it, so undo reaches the step before it.
                                    String reference = getSelectedShape().reference;
                                    getTextContainer().undoCreateShape(reference);
                                    while (callback.history.hasHistory() && reference.equals(callback.history.getLast().getString(History.HISTORY_REFERENCE)))
                                        callback.history.undoneLast();
                                }
                            }
                        }
                    };


                    // The sticker tab is checked before the listener is attached, so this call
                    // does not trigger DoStickersJob. The first load is done explicitly at the end
                    // of the branch.
                    final RadioButton stickerButton = stickerTypeGroup.findViewById(R.id.sticker_rButton);
                    stickerButton.setChecked(true);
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
                            DoStickersJob(holder, optionId, op);
                        }
                    });

                    // The first load uses the same codes: 4 for premium users and 1 for everyone
                    // else, matching the tab checked above.
                    DoStickersJob(holder, optionId, appDefault.isPremium ? 4 : 1);
                } else if (optionId == 38) {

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



                } else if (optionId == 36) {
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

                } else if (optionId == 37) {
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

                } else if (optionId == 25) {
                    final int originalRotate = getSelectedShape().angle;
                    final slider_ui sliderAngle = new slider_ui(v.getContext(), -180, 180, originalRotate);
                    final option_label labelAngle = new option_label(v.getContext(), callback.getString(R.string.option_angle), true, originalRotate, 1);
                    // Rotating the shape with its on-canvas handle moves this slider to the new
                    // angle.
                    getSelectedShape().setRotationListener(new AbstractComponent.OnHandleRotate() {
                        @Override
                        public final void rotated(int angle) {
                            sliderAngle.setBarValue(angle);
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
                } else if (optionId == 46) {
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
                } else if (optionId == 91) {

                    // All four values are captured so that cancel can restore them together
                    // through onEffectsSet.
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
                            onHueSliderChanged(hueLabel, hueSlider, saturationSlider,
                                    brightnessSlider, contrastSlider, seekBar, progress, fromUser);
                        }
                    });

                    saturationSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser) {
                            onSaturationSliderChanged(saturationLabel, hueSlider, saturationSlider,
                                    brightnessSlider, contrastSlider, seekBar, progress, fromUser);
                        }
                    });

                    brightnessSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser) {
                            onBrightnessSliderChanged(brightnessLabel, hueSlider, saturationSlider,
                                    brightnessSlider, contrastSlider, seekBar, progress, fromUser);
                        }
                    });

                    contrastSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser) {
                            onContrastSliderChanged(contrastLabel, hueSlider, saturationSlider,
                                    brightnessSlider, contrastSlider, seekBar, progress, fromUser);
                        }
                    });

                    cancelAction = new Runnable() {
                        @Override
                        public void run() {
                            // The originals are passed in setEffects' order: hue, saturation,
                            // brightness, contrast.
                            onEffectsSet(originalHue, originalSat, originalBra, originalCon);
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
                    controlsLayout.addView(brightnessLabel);
                    controlsLayout.addView(brightnessSlider);
                    controlsLayout.addView(contrastLabel);
                    controlsLayout.addView(contrastSlider);
                } else if (optionId == 57) {

                    final int originalOpacity = getSelectedShape().getShapeOpacity();
                    final boolean originalShadowInclude = getSelectedShape().isShapeOpacityShadowInclude();

                    final option_label opacityLabel = new option_label(v.getContext(), callback.getString(R.string.controls_opacity), true, originalOpacity, 2);
                    final slider_ui opacitySlider = new slider_ui(v.getContext(), 0, 100, originalOpacity);
                    final option_label shadowIncludeLabel = new option_label(v.getContext(), callback.getString(R.string.option_affect_shadow), false, 0, 3);
                    final option_toggle shadowIncludeToggle = new option_toggle(v.getContext(), originalShadowInclude, new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // The shadow toggle writes to the shape immediately. Cancel restores
                            // both the captured opacity and the captured flag.
                            getSelectedShape().setShapeOpacityShadowInclude(isChecked);
                        }
                    });

                    opacitySlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {

                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            onShapeOpacityChanged(opacityLabel, seekBar, value, fromUser);
                        }
                    });

                    controlsLayout.addView(opacityLabel);
                    controlsLayout.addView(opacitySlider);
                    controlsLayout.addView(shadowIncludeLabel);
                    controlsLayout.addView(shadowIncludeToggle);

                    cancelAction = new Runnable() {
                        @Override
                        public void run() {
                            getSelectedShape().setShapeOpacity(originalOpacity);
                            getSelectedShape().setShapeOpacityShadowInclude(originalShadowInclude);
                        }
                    };
                } else if (optionId == -83){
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

                    final SegmentedGroup maskModeGroup = out.findViewById(R.id.segmented_mask_mode);
                    final RadioButton out_rButton = out.findViewById(R.id.out_rButton);
                    final RadioButton in_rButton = out.findViewById(R.id.in_rButton);
                    maskModeGroup.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    maskModeGroup.setTintColor(Color.parseColor("#222222"), Color.WHITE);
                    // Choosing "in" stores true and any other choice stores false. The listener is
                    // attached before the initial check below, so that check also sends the
                    // captured mode back to the shape.
                    maskModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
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
                } else if (optionId == 85) {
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
                else if (optionId == 52) {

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
                    final ImageButton ok = colorPicker.findViewById(R.id.buttonColorPickerOk);
                    final ImageButton cancel = colorPicker.findViewById(R.id.buttonColorPickerCancel);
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
                } else if (optionId == 35) {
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

                    LinearLayout.LayoutParams holderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    holderParams.topMargin = dpToPixels(7);
                    controlsLayout.addView(overlayHolder, holderParams);
                    overlayHolder.addView(colorSel);


                    cancelAction = new Runnable() {
                        @Override
                        public void run() {
                            getSelectedShape().setColorOverlay(originalEnabled, originalFillType, originalColor, originalGradFill);
                        }
                    };


                } else if (optionId == 27) {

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
                            dxLabel.setValue(value);
                        }
                    });
                    DySlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            getSelectedShape().setShadow(shadowToggle.getState(), blurSlider.getBarValue(), DxSlider.getBarValue(), value, shadowColor.getCurrColor());
                            dyLabel.setValue(value);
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
                    shadowHolder.addView(dxLabel);
                    shadowHolder.addView(DxSlider);
                    shadowHolder.addView(dyLabel);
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

                } else if (optionId == 62) {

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
                            dxLabel.setValue(value);
                        }
                    });
                    DySlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            getSelectedShape().setInnerShadow(shadowToggle.getState(), blurSlider.getBarValue(), DxSlider.getBarValue(), value, shadowColor.getCurrColor());
                            dyLabel.setValue(value);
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
                    innerShadowHolder.addView(dxLabel);
                    innerShadowHolder.addView(DxSlider);
                    innerShadowHolder.addView(dyLabel);
                    innerShadowHolder.addView(DySlider);
                    controlsLayout.addView(shadowToggle);
                    controlsLayout.addView(innerShadowHolder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    cancelAction = new Runnable() {
                        @Override
                        public void run() {
                            getSelectedShape().setInnerShadow(originalEnabled, origRadius, origDx, origDy, origColor);
                        }
                    };

                } else if (optionId == 59) {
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
                } else if (optionId == 61) {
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
                            intensLabel.setValue(value);
                        }
                    });

                    ambientSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            getSelectedShape().setEmboss(getSelectedShape().isEmbossEnabled(), getSelectedShape().getEmbossLightAngle(), getSelectedShape().getEmbossIntensity(), value, getSelectedShape().getEmbossHardness(), getSelectedShape().getEmbossBevel());
                            ambientLabel.setValue(value);
                        }
                    });

                    hardnessSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            getSelectedShape().setEmboss(getSelectedShape().isEmbossEnabled(), getSelectedShape().getEmbossLightAngle(), getSelectedShape().getEmbossIntensity(), getSelectedShape().getEmbossAmbient(), value, getSelectedShape().getEmbossBevel());
                            hardnessLabel.setValue(value);
                        }
                    });

                    bevelSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            getSelectedShape().setEmboss(getSelectedShape().isEmbossEnabled(), getSelectedShape().getEmbossLightAngle(), getSelectedShape().getEmbossIntensity(), getSelectedShape().getEmbossAmbient(), getSelectedShape().getEmbossHardness(), value);
                            bevelLabel.setValue(value);
                        }
                    });

                    linearLayout.addView(lightLabel);
                    linearLayout.addView(seekArc);
                    linearLayout.addView(new section_title(v.getContext(), callback.getString(R.string.advanced)));
                    linearLayout.addView(intensLabel);
                    linearLayout.addView(intensitySlider);
                    linearLayout.addView(ambientLabel);
                    linearLayout.addView(ambientSlider);
                    linearLayout.addView(hardnessLabel);
                    linearLayout.addView(hardnessSlider);
                    linearLayout.addView(bevelLabel);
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
                } else if (optionId == 63) {
                    // The depth slider is a percentage of one of two base lengths: a fixed 120dp,
                    // or 60% of the container's diagonal.
                    final int perspectiveDepthBase = dpToPixels(120);
                    // For example, an 800×600 container has a 1000px diagonal, so the larger base
                    // is 600px.
                    final int obliqueDepthBase = (int) (0.6f * Math.sqrt(Math.pow(MainActivity.helperClass.getContainerHeight(), 2) + Math.pow(MainActivity.helperClass.getContainerWidth(), 2)));

                    final boolean originalEnabled = getSelectedShape().isThreeDEnabled();
                    final int originalViewType = getSelectedShape().getThreeDViewType();
                    final int originalDepth = getSelectedShape().getThreeDDepth();
                    final int originalFillType = getSelectedShape().getThreeDDepthFillType();
                    final int originalFillColor = getSelectedShape().getThreeDDepthColorFill();
                    final GradientMaker.GradientFill originalFillGradient = getSelectedShape().getThreeDDepthGradientFill();
                    final boolean originalIsDepthAutomatic = getSelectedShape().isThreeDDepthColorAutomatic();
                    final int originalDepthDarken = getSelectedShape().getThreeDDepthDarken();
                    final boolean originalStroke = getSelectedShape().isThreeDStrokeInclude();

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

                    SegmentedGroup viewTypeGroup = segmentedHolder.findViewById(R.id.segmented_types);
                    viewTypeGroup.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    viewTypeGroup.setTintColor(Color.parseColor("#222222"), Color.WHITE);

                    final RadioButton perspective_rButton = viewTypeGroup.findViewById(R.id.perspective_rButton);
                    final RadioButton oblique_rButton = viewTypeGroup.findViewById(R.id.oblique_rButton);


                    // The depth is turned into a percentage against the 60%-diagonal base when the
                    // view type is 3 (oblique), and against 120dp otherwise. The label and the
                    // slider use the same conversion.
                    final option_label depthLab = new option_label(v.getContext(), callback.getString(R.string.depth1), true, toPercent(originalDepth, originalViewType == 3 ? obliqueDepthBase : perspectiveDepthBase), 3);
                    final slider_ui depthSlider = new slider_ui(v.getContext(), 1, 100, toPercent(originalDepth, originalViewType == 3 ? obliqueDepthBase : perspectiveDepthBase));
                    final option_label depthColorLab = new option_label(v.getContext(), callback.getString(R.string.depth_color), false, 0, 3);
                    final unifiedColor_selector depthFillColor = new unifiedColor_selector(v.getContext(), true, originalFillType, originalFillColor, originalFillGradient);
                    // Automatic mode is set on the selector from the shape's state, and the
                    // automatic option is shown with that same state.
                    depthFillColor.setIsAutomatic(originalIsDepthAutomatic);
                    depthFillColor.setShowAutomatic(true, originalIsDepthAutomatic);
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
                    viewTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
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
                            // view type captured at open. Switching the view type here does not
                            // change which base is used.
                            getSelectedShape().set3dDepth(toNum(value, originalViewType == 3 ? obliqueDepthBase : perspectiveDepthBase), getSelectedShape().getThreeDDepthDarken(), getSelectedShape().getThreeDQuality(), getSelectedShape().isThreeDStrokeInclude());
                            depthLab.setValue(value);
                        }
                    };
                    depthSlider.setNotifyValueChange(depthListener);
                    depthFillColor.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
                        @Override
                        public void colorChanged(int type, int color, GradientMaker.GradientFill gradientFill) {
                            // The automatic flag is read from the selector on each change and
                            // stored with the type, color and gradient.
                            getSelectedShape().set3dDepthColor(type, color, gradientFill, depthFillColor.isAutomatic());
                        }
                    });
                    darkenSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                            getSelectedShape().set3dDepth(getSelectedShape().getThreeDDepth(), value, getSelectedShape().getThreeDQuality(), getSelectedShape().isThreeDStrokeInclude());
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
                    threeDHolder.addView(depthFillColor);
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


                    cancelAction = new Runnable() {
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


                }
            }

            // Option -30 is freehand drawing. It requires the drawing panel and resets it to its
            // defaults each time it opens.
            if (callback.drawingPanel != null && optionId == -30) {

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


                final option_toggle fillToggle = new option_toggle(v.getContext(), false, null);
                final option_toggle dashedToggle = new option_toggle(v.getContext(), false, null);
                fillToggle.setOnCheckedChange(new CompoundButton.OnCheckedChangeListener() {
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
                        if(fillToggle.getState() && isChecked)
                            fillToggle.toggle(false);
                        callback.drawingPanel.setCurrDashed(isChecked);
                    }
                });
                final option_toggle neonToggle = new option_toggle(v.getContext(), false, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        callback.drawingPanel.setCurrNeon(isChecked);
                    }
                });

                fillToggle.setToggleLabel(callback.getString(R.string.drawing_fill));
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
                controlsLayout.addView(fillToggle);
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
                        float x = clip.left/2f, y = clip.top/2f;
                        float wid_f = clip.width()/2f, hei_f = clip.height()/2f;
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
            if (callback.arrowPanel != null && optionId == -84) {
                // Labels start at 200 to match the slider's starting value of 20, which is shown
                // as 20 × 10.
                final option_label beginSize = new option_label(v.getContext(), getString(R.string.begin_size), true, 200, 2);
                final slider_ui beginSizeSlider = new slider_ui(v.getContext(), 10, 60, 20);
                final SegmentedSelector startSelect = new SegmentedSelector(v.getContext());
                final HorizontalScrollView startScroll = new HorizontalScrollView(v.getContext());
                startSelect.addItems(ArrowPanel.getArrowInstances());


                final SegmentedSelector endSelect = new SegmentedSelector(v.getContext());
                final HorizontalScrollView endScroll = new HorizontalScrollView(v.getContext());
                endSelect.addItems(ArrowPanel.getArrowInstances());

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

                endSelect.setListener(new SegmentedSelector.OnSegmentedSelect() {
                    @Override
                    public void selected(int id) {
                        callback.arrowPanel.setEndArrowHead(endSelect.getArrowHeadFromId(id));
                    }
                });

                // The initial heads are selected after the select listeners are attached, so these
                // choices reach the panel: end index 1, start index 0.
                endSelect.setSelected(1);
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


                LinearLayout.LayoutParams headScrollParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                headScrollParams.gravity = Gravity.CENTER_HORIZONTAL;
                headScrollParams.topMargin = headScrollParams.bottomMargin = commonFuncs.dpToPxInt(10);

                controlsLayout.addView(middleSize);
                controlsLayout.addView(middleSizeSlider);

                controlsLayout.addView(beginSize);
                controlsLayout.addView(beginSizeSlider);
                startScroll.addView(startSelect);
                endScroll.addView(endSelect);

                controlsLayout.addView(startScroll, headScrollParams);
                controlsLayout.addView(endSize);
                controlsLayout.addView(endSizeSlider);
                controlsLayout.addView(endScroll, headScrollParams);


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
                            Bitmap bm = callback.arrowPanel.getBitmapFromArrowPanel(2);
                            File file = commonFuncs.getCacheFile(commonFuncs.generateName("drawingArrow"), v.getContext());
                            Rect clip = DrawingPanelRenderer.getAutoCropBound(bm);

                            // An empty crop shows an error and returns before any shape is added
                            // or changed. The file named above is left unwritten.
                            if(clip.right == -1  || clip.left == -1 || clip.top == -1 || clip.bottom == -1){
                                Toast.makeText(v.getContext(), callback.getString(R.string.error_save_image), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            float x = clip.left/2f, y = clip.top/2f;
                            float wid_f = clip.width()/2f, hei_f = clip.height()/2f;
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
            if (callback.shapesCreatorTool != null && optionId == -60) {

                callback.shapesCreatorTool.init();
                if(callback.shapesCreatorTool.editShapeReference != null)
                    callback.shapesCreatorTool.editShapeReference.hideTemp();

                final option_label roundLabel = new option_label(v.getContext(), getString(R.string.option_label_radius), true, 0, 2);
                final slider_ui roundnessSlider = new slider_ui(v.getContext(), 0, 100, 0);

                // The shape chooser starts on a rectangle. Its size is 70×55dp, centered, with a
                // 5dp bottom margin.
                final ShapeChoiceId shapeChoice = new ShapeChoiceId(v.getContext(), BoundedShape.ShapeLabel.rect);
                LinearLayout.LayoutParams shapeChoiceParams = new LinearLayout.LayoutParams(dpToPixels(70), dpToPixels(55));
                shapeChoiceParams.gravity = Gravity.CENTER;
                shapeChoiceParams.bottomMargin = dpToPixels(5);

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
                callback.shapesCreatorTool.updateControlsFromBundle(shapeChoice, roundLabel, roundnessSlider, opacLabel, opacitySlider, fillSelector, strokeLabel, strokeSlider, strokeOpacLabel, strokeOpacitySlider, strokeColorSelector, segmentedSelector, blurLabel, blurSlider);


                LinearLayout.LayoutParams capSelectorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                capSelectorParams.gravity = Gravity.CENTER;
                capSelectorParams.bottomMargin = commonFuncs.dpToPxInt(10);

                shapeChoice.setChangeListener(new ShapeChoiceId.shapeChangeEvent() {
                    @Override
                    public void onShapeChanged(BoundedShape.ShapeLabel label) {
                        // A shape change also goes to the handler with the roundness label and
                        // slider.
                        onShapeLabelSelected(roundLabel, roundnessSlider, label);
                    }
                });

                roundnessSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        onBorderRadiusChanged(roundLabel, seekBar, value, fromUser);
                    }
                });
                opacitySlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        onOpacityChanged(opacLabel, seekBar, value, fromUser);
                    }
                });

                fillSelector.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
                    @Override
                    public void colorChanged(int type, int color, GradientMaker.GradientFill gradientFill) {
                        onFillChosen(type, color, gradientFill);
                    }
                });
                strokeSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        onStrokeWidthChanged(strokeLabel, seekBar, value, fromUser);
                    }
                });
                strokeOpacitySlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        onStrokeAlphaChanged(strokeOpacLabel, seekBar, value, fromUser);
                    }
                });
                strokeColorSelector.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
                    @Override
                    public void colorChanged(int type, int color, GradientMaker.GradientFill gradientFill) {
                        onStrokeColorChosen(type, color, gradientFill);
                    }
                });

                blurSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        onStrokeBlurChanged(blurLabel, seekBar, value, fromUser);
                    }
                });

                segmentedSelector.setListener(new SegmentedSelector.OnSegmentedSelect() {
                    @Override
                    public void selected(int id) {
                        onStrokeCapChosen(id);
                    }
                });

                controlsLayout.addView(shapeChoice, shapeChoiceParams);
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

                controlsLayout.addView(segmentedSelector, capSelectorParams);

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
                            Toast.makeText(v.getContext(), callback.getString(R.string.error_save_image), Toast.LENGTH_SHORT).show();
                        }
                    }
                };
            }

            // Option -82 is the bezier drawing editor.
            if (callback.bezierPanel != null && optionId == -82){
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
                            float x = clip.left/2f, y = clip.top/2f;
                            float wid_f = clip.width()/2f, hei_f = clip.height()/2f;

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
                            Toast.makeText(v.getContext(), callback.getString(R.string.error_save_image), Toast.LENGTH_SHORT).show();
                        }
                    }
                };

                controlsLayout.addView(bezierTools);
            }

            // Option 33 sets the background fill to a color or a gradient.
            if(optionId == 33){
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

                final Runnable undoAction = new Runnable() {
                    @Override
                    public void run() {
                        callback.setBgFillOptions(originalType, currColor, currGradFill);
                    }
                };

                controlsLayout.addView(color_selector);
                cancelAction = undoAction;

            } else if(optionId == 43) {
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

                DoBgImagesJob(holder, optionId);

            }

            if (callback.bg_layout != null) {
                // Options 53, 54 and 56 adjust background brightness, contrast and saturation.
                // Each one restores its captured value on cancel and resets to 0.
                if(optionId == 53){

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

                    final Runnable undoAction = new Runnable() {
                        @Override
                        public void run() {
                            callback.bg_layout.setBrightness(originalBrightness);
                        }
                    };

                    controlsLayout.addView(brightLabel);
                    controlsLayout.addView(brightSlider);

                    cancelAction = undoAction;
                    resetAbility.setVisibility(View.VISIBLE);
                    resetAbility.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            brightSlider.setBarValue(0);
                        }
                    });

                } else if(optionId == 54){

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

                    final Runnable undoAction = new Runnable() {
                        @Override
                        public void run() {
                            callback.bg_layout.setContrast(originalContrast);
                        }
                    };

                    controlsLayout.addView(contrastLabel);
                    controlsLayout.addView(contrastSlider);

                    cancelAction = undoAction;
                    resetAbility.setVisibility(View.VISIBLE);
                    resetAbility.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            contrastSlider.setBarValue(0);
                        }
                    });

                }

                if(optionId == 56){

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

                    final Runnable undoAction = new Runnable() {
                        @Override
                        public void run() {
                            callback.bg_layout.setSaturation(originalSaturation);
                        }
                    };

                    controlsLayout.addView(saturationLabel);
                    controlsLayout.addView(saturationSlider);

                    cancelAction = undoAction;
                    resetAbility.setVisibility(View.VISIBLE);
                    resetAbility.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            saturationSlider.setBarValue(0);
                        }
                    });

                }
            }

            if (callback.perspectiveTool != null && getSelectedShape() != null && optionId == 51) {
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

                LinearLayout.LayoutParams resetButtonParams = new LinearLayout.LayoutParams(dpToPixels(50), dpToPixels(50));
                resetButtonParams.gravity = Gravity.CENTER_HORIZONTAL;

                controlsLayout.addView(perspectiveToggle);
                controlsLayout.addView(resetPerspectiveBtn, resetButtonParams);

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
            if(optionId == 55){

                final int originalHue = callback.bg_layout.getHue();
                final slider_ui hueSlider = new slider_ui(v.getContext(), -180, 180, originalHue);
                final option_label hueLabel = new option_label(v.getContext(), callback.getString(R.string.effect_hue), true, originalHue, 3);
                hueSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        onHueChanged(hueLabel, seekBar, value, fromUser);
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
            if (optionId == 40) {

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
                final option_toggle vignetteToggle = new option_toggle(v.getContext(), vignetteEnabled, new CompoundButton.OnCheckedChangeListener() {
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
                final slider_ui alphaSlider = new slider_ui(v.getContext(), 30, 255, originalAlpha);
                alphaSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        alphaLabel.setValue(value);
                        callback.vignetteEffect.setVignetteAlpha(value);
                    }
                });


                controlsLayout.addView(vignetteToggle);
                LinearLayout.LayoutParams holderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                holderParams.topMargin = dpToPixels(7);
                controlsLayout.addView(vignetteHolder, holderParams);
                vignetteHolder.addView(colorSelect);
                vignetteHolder.addView(alphaLabel);
                vignetteHolder.addView(alphaSlider);


                cancelAction = new Runnable() {
                    @Override
                    public void run() {
                        callback.vignetteEffect.setVignetteAlpha(originalAlpha);
                        callback.vignetteEffect.setVignetteColor(originalColor);
                        callback.vignetteEffect.setVisibility(originalVisibility);
                    }
                };

            } else if(optionId ==41){
                final int origVisibility = callback.quoteEffect.getVisibility();
                boolean quoteEnabled = callback.quoteEffect.getVisibility() == View.VISIBLE;
                final int origAlpha = callback.quoteEffect.getEffectAlpha();
                final int origNum = callback.quoteEffect.getNumberToRepeat();

                final LinearLayout quoteHolder = new LinearLayout(v.getContext());
                quoteHolder.setVisibility(quoteEnabled ? View.VISIBLE : View.GONE);
                quoteHolder.setOrientation(LinearLayout.VERTICAL);

                option_toggle quoteToggle = new option_toggle(v.getContext(), quoteEnabled, new CompoundButton.OnCheckedChangeListener() {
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

                controlsLayout.addView(quoteToggle);
                LinearLayout.LayoutParams holderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                holderParams.topMargin = dpToPixels(7);
                controlsLayout.addView(quoteHolder, holderParams);
                quoteHolder.addView(alphaLabel);
                quoteHolder.addView(alphaSlider);

                quoteHolder.addView(enhanceLabel);
                quoteHolder.addView(enhanceSlider);

                cancelAction = new Runnable() {
                    @Override
                    public void run() {
                        callback.quoteEffect.setEffectAlpha(origAlpha);
                        callback.quoteEffect.setNumberToRepeat(origNum);
                        callback.quoteEffect.setVisibility(origVisibility);
                    }
                };

            } else if(optionId ==42){
                final int origVisibility = callback.stripesEffect.getVisibility();
                boolean stripesEnabled = callback.stripesEffect.getVisibility() == View.VISIBLE;
                final int origAlpha = callback.stripesEffect.getEffectAlpha();
                final int origNum = callback.stripesEffect.getNumberToRepeat();

                final LinearLayout stripesHolder = new LinearLayout(v.getContext());
                stripesHolder.setVisibility(stripesEnabled ? View.VISIBLE : View.GONE);
                stripesHolder.setOrientation(LinearLayout.VERTICAL);

                option_toggle stripesToggle = new option_toggle(v.getContext(), stripesEnabled, new CompoundButton.OnCheckedChangeListener() {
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

                controlsLayout.addView(stripesToggle);
                LinearLayout.LayoutParams holderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                holderParams.topMargin = dpToPixels(7);
                controlsLayout.addView(stripesHolder, holderParams);
                stripesHolder.addView(alphaLabel);
                stripesHolder.addView(alphaSlider);

                stripesHolder.addView(repeatLabel);
                stripesHolder.addView(repeatSlider);

                cancelAction = new Runnable() {
                    @Override
                    public void run() {
                        callback.stripesEffect.setEffectAlpha(origAlpha);
                        callback.stripesEffect.setNumberToRepeat(origNum);
                        callback.stripesEffect.setVisibility(origVisibility);
                    }
                };

            }
        }
    }

    /**
     * Builds the expanded panel for one option code in optionId. Each branch first snapshots the
     * selected text's current values. It then adds controls that change the text live, and sets
     * cancelAction so those snapshot values can be put back. If no text is selected, nothing is
     * added and neither action is set.
     */
    private void addControlsForText(int optionId)
    {
        if (getSelectedText() == null)
        {
            return;
        }
        if (optionId == -16)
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

            chooserContainer.setTintColor(Color.parseColor("#222222"), Color.WHITE);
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
        else if (optionId == 5)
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
                    getSelectedText().rotateText(angleSlider.getBarValue());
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
        else if (optionId == 36)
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
        else if (optionId == 37)
        {
            final float initialX = getSelectedText().getX();
            final float initialY = getSelectedText().getY();

            final scrollableLinearLayout group = new scrollableLinearLayout(v.getContext());
            final scrollableLinearLayout verticalGroup = new scrollableLinearLayout(v.getContext());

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

            verticalGroup.add(topControlsButton, child);
            verticalGroup.add(verticalAlignButton, child);
            verticalGroup.add(bottomControlsButton, child);

            controlsLayout.addView(group, params);
            controlsLayout.addView(verticalGroup, params);

            cancelAction = new Runnable() {
                @Override
                public void run()
                {
                    getSelectedText().setX(initialX);
                    getSelectedText().setY(initialY);
                }
            };

        }
        else if (optionId == 9)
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
                    getSelectedText().setTextAlign(Gravity.LEFT);
                }
            });

            alignCenter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    getSelectedText().setTextAlign(Gravity.CENTER);
                }
            });

            alignRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    getSelectedText().setTextAlign(Gravity.RIGHT);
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
        else if (optionId == 6)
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
                    onTextSizeShown(sizeSlider);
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
        else if (optionId == 86)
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
        else if (optionId == 49)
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
        else if (optionId == 50)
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
        else if (optionId == 4)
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
        else if (optionId == 7)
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
        else if (optionId == 18)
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

            ImageButton boldButton = new ImageButton(v.getContext());
            ImageButton italicButton = new ImageButton(v.getContext());
            ImageButton underlineButton = new ImageButton(v.getContext());
            ImageButton clearFormattingButton = new ImageButton(v.getContext());

            boldButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));
            italicButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));
            underlineButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));
            clearFormattingButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_style));

            boldButton.setColorFilter(appDefault.blueHighlightColor);
            italicButton.setColorFilter(appDefault.blueHighlightColor);
            underlineButton.setColorFilter(appDefault.blueHighlightColor);
            clearFormattingButton.setColorFilter(appDefault.blueHighlightColor);

            boldButton.setImageDrawable(getResources().getDrawable(R.drawable.style_bold_white));
            italicButton.setImageDrawable(getResources().getDrawable(R.drawable.style_italic_white));
            underlineButton.setImageDrawable(getResources().getDrawable(R.drawable.style_under_white));
            clearFormattingButton.setImageDrawable(getResources().getDrawable(R.drawable.style_clear_white));

            View divider = new View(v.getContext());
            divider.setBackgroundColor(Color.parseColor("#FFD8D8D8"));

            section_title addSpecialColors = new section_title(v.getContext(), callback.getString(R.string.selection));

            LinearLayout.LayoutParams selectorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            selectorParams.bottomMargin = dpToPixels(5);
            selectorParams.gravity = Gravity.CENTER_HORIZONTAL;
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

            italicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    getSelectedText().setItalic(textSelect.selectionStart, textSelect.selectionEnd);
                }
            });

            underlineButton.setOnClickListener(new View.OnClickListener() {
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
            group.add(italicButton, child);
            group.add(underlineButton, child);
            // A thin 1 by 40 dp divider separates the three style buttons from the clear button.
            group.add(divider, separator);
            group.add(clearFormattingButton, child);

            controlsLayout.addView(group, params);
            controlsLayout.addView(addSpecialColors);
            controlsLayout.addView(textSelect, selectorParams);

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
        else if (optionId == 10)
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

            chooserContainer.setTintColor(Color.parseColor("#222222"), Color.WHITE);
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
                    // The captured mode is put back and the spacing nudged so it is recomputed.
                    getSelectedText().setSpaceWords(initialFull);
                    getSelectedText().setLetterSpacing(initialLetterSpacing + 1);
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
        else if (optionId == 20)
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
        else if (optionId == 19)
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
        else if (optionId == 64)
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
        else if (optionId == 12)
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
        else if (optionId == 48)
        {
            // This is the depth ceiling for the non-3 case: 120 dp in pixels, about 240 at 2 px
            // per dp. The other ceiling is 60% of the container diagonal. For a 1080 by 1920
            // container the diagonal is about 2203, so obliqueDepthBase is 1321.
            int perspectiveDepthBase = dpToPixels(120);
            // Oblique depth is relative to 60% of the container diagonal
            int obliqueDepthBase = (int) (.6f * (Math.sqrt(Math.pow(MainActivity.helperClass.getContainerHeight(), 2) + Math.pow(MainActivity.helperClass.getContainerWidth(), 2))));

            LinearLayout parentLayout = new LinearLayout(v.getContext());
            View.inflate(v.getContext(), R.layout.type_preset, parentLayout);

            SegmentedGroup chooserContainer = parentLayout.findViewById(R.id.segmented_types);
            chooserContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            chooserContainer.setTintColor(Color.parseColor("#222222"), Color.WHITE);

            final RadioButton perspectiveButton = chooserContainer.findViewById(R.id.perspective_rButton);
            final RadioButton obliqueButton = chooserContainer.findViewById(R.id.oblique_rButton);

            final boolean threeDEnabled = getSelectedText().isThreeDEnabled();
            final int viewType = getSelectedText().getThreeDViewType();
            final int threeDepth = getSelectedText().getThreeDDepth();
            final int colorType = getSelectedText().getThreeDDepthFillType();
            final int prColor = getSelectedText().getThreeDDepthColorFill();
            final GradientMaker.GradientFill prGradient = getSelectedText().getThreeDDepthGradientFill();
            final boolean prAutomatic = getSelectedText().isThreeDDepthColorAutomatic();
            final int threeDarken = getSelectedText().getThreeDDepthDarken();
            final boolean includeStroke = getSelectedText().isThreeDStrokeInclude();
            final int xRot = getSelectedText().getTextRotationX();
            final int yRot = getSelectedText().getTextRotationY();
            final int zRot = getSelectedText().angle;
            final int angStrength = getSelectedText().getThreeDObliqueAngle();
            final boolean lightingEnabled = getSelectedText().isThreeDLightingEnabled();
            final int angleLight = getSelectedText().getEmbossLightAngle();
            final int intensity = getSelectedText().getThreeDLightingIntensity();
            final int shadow = getSelectedText().getThreeDLightingShadow();
            final int sharpness = getSelectedText().getThreeDLightingSpecularHardness();

            final LinearLayout threeDHolder = new LinearLayout(v.getContext());
            // The 3D controls are shown only while 3D is enabled.
            threeDHolder.setVisibility(threeDEnabled ? View.VISIBLE : View.GONE);
            threeDHolder.setOrientation(LinearLayout.VERTICAL);

            option_toggle toggle3d = new option_toggle(v.getContext(), threeDEnabled, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean enabled)
                {

                    threeDHolder.setVisibility(enabled ? View.VISIBLE : View.GONE);
                    getSelectedText().set3dEnabled(enabled);
                }
            });

            // Depth is shown as a percent of obliqueDepthBase when the view type is 3 (oblique),
            // and of perspectiveDepthBase otherwise. The depth listener must use the same choice, or the
            // slider and the stored depth drift apart.
            final option_label depthAmountLabel = new option_label(v.getContext(), callback.getString(R.string.depth1), true, toPercent(threeDepth, viewType == 3 ? obliqueDepthBase : perspectiveDepthBase), 3);
            final slider_ui depthAmount = new slider_ui(v.getContext(), 1, 100, toPercent(threeDepth, viewType == 3 ? obliqueDepthBase : perspectiveDepthBase));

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
            lightingLayout.setVisibility(lightingEnabled ? View.VISIBLE : View.GONE);

            option_toggle useLightToggle = new option_toggle(v.getContext(), lightingEnabled, new CompoundButton.OnCheckedChangeListener() {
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
                    // entry. viewType is captured once, so changing the view type while the panel
                    // is open does not switch the scale.
                    int nProgress = toNum(progress, viewType == 3 ? obliqueDepthBase : perspectiveDepthBase);

                    getSelectedText().set3dDepth(nProgress, getSelectedText().getThreeDDepthDarken(), getSelectedText().getThreeDQuality(), getSelectedText().isThreeDStrokeInclude());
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
                    getSelectedText().set3dDepth(getSelectedText().getThreeDDepth(), progress, getSelectedText().getThreeDQuality(), getSelectedText().isThreeDStrokeInclude());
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

            threeDHolder.addView(viewTypeLabel);
            threeDHolder.addView(parentLayout);
            threeDHolder.addView(new section_title(v.getContext(), callback.getString(R.string.depth)));
            threeDHolder.addView(depthAmountLabel);
            threeDHolder.addView(depthAmount);
            threeDHolder.addView(depthColorLabel);
            threeDHolder.addView(depthColorSelector);
            threeDHolder.addView(darkenAmountLabel);
            threeDHolder.addView(darkenAmount);

            // The stroke-extrude switch appears only when the text already has a stroke.
            if (getSelectedText().getStrokeEnabled())
            {
                threeDHolder.addView(strokeLabel);
                threeDHolder.addView(strokeToggle);
            }

            threeDHolder.addView(new section_title(v.getContext(), callback.getString(R.string.rotation_3d)));
            threeDHolder.addView(perspectiveLayout);
            threeDHolder.addView(obliqueLayout);
            threeDHolder.addView(zAxisLabel);
            threeDHolder.addView(zAxisSlider);

            threeDHolder.addView(new section_title(v.getContext(), callback.getString(R.string.simulate_lighting)));
            threeDHolder.addView(useLightToggle);
            threeDHolder.addView(lightingLayout);

            controlsLayout.addView(toggle3d);
            controlsLayout.addView(threeDHolder);

            cancelAction = new Runnable() {
                @Override
                public void run()
                {
                    // All 3D values are restored between the freeze and unfreeze calls. The z
                    // rotation goes through rotateText after the unfreeze, because it is the same
                    // angle the plain rotation panel edits.
                    getSelectedText().freezeFullRedraw();
                    getSelectedText().set3dEnabled(threeDEnabled);
                    getSelectedText().set3dViewType(viewType);
                    getSelectedText().set3dDepth(threeDepth, threeDarken, getSelectedText().getThreeDQuality(), includeStroke);
                    getSelectedText().set3dDepthColor(colorType, prColor, prGradient, prAutomatic);
                    getSelectedText().set3dLighting(lightingEnabled, angleLight, intensity, shadow, sharpness);
                    getSelectedText().set3dObliqueAngle(angStrength);
                    getSelectedText().rotate3d(xRot, yRot);
                    getSelectedText().UnFreezeFullRedraw();
                    getSelectedText().rotateText(zRot);
                }
            };

        }
        else if (optionId == 92)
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
                    onPerspectiveSet(point1, point2, point3, point4);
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
        else if (optionId == 47)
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
                option_label includeStrokeLabel = new option_label(v.getContext(), callback.getString(R.string.include_stroke), false, 0, 3);
                option_toggle includeStrokeToggle = new option_toggle(v.getContext(), includeStroke, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {

                        getSelectedText().setEmbossIncludeStroke(isChecked);
                    }
                });
                bevelLayout.addView(includeStrokeLabel);
                bevelLayout.addView(includeStrokeToggle);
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
        else if (optionId == 13)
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
        else if (optionId == 11)
        {
            final boolean initialEnabled = getSelectedText().getStrokeEnabled();
            final int initialColor = getSelectedText().getStrokeColor();
            final int initialRadius = getSelectedText().getStrokeRadius();
            final int initialFillType = getSelectedText().getStrokeFillType();
            final GradientMaker.GradientFill initialGradient = getSelectedText().getStrokeGradient();

            final LinearLayout strokeLayout = new LinearLayout(v.getContext());
            strokeLayout.setVisibility(initialEnabled ? View.VISIBLE : View.GONE);

            strokeLayout.setOrientation(LinearLayout.VERTICAL);
            final unifiedColor_selector selector = new unifiedColor_selector(v.getContext(), true, initialFillType, initialColor, initialGradient);
            option_label widthLabel = new option_label(v.getContext(), callback.getString(R.string.option_label_stroke_width), true, initialRadius, 3);
            // Stroke width ranges from 0 to 25 dp in pixels.
            final slider_ui widthSlider = new slider_ui(v.getContext(), 0, dpToPixels(25), initialRadius);

            final option_toggle strokeToggle = new option_toggle(v.getContext(), initialEnabled, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {

                    strokeLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    // The stroke is rebuilt from the toggle, the width slider and the selector's
                    // fill type, color and gradient.
                    getSelectedText().setStroke(isChecked, widthSlider.getBarValue(), selector.getFillType(), selector.getCurrColor(), selector.getCurrGradient());
                }
            });

            widthSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {

                    getSelectedText().setStroke(strokeToggle.getState(), progress, selector.getFillType(), selector.getCurrColor(), selector.getCurrGradient());
                    widthLabel.setValue(progress);
                }
            });

            selector.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
                @Override
                public void colorChanged(int type, int color, GradientMaker.GradientFill fill)
                {

                    // A color event also carries the fill type, so switching between solid and
                    // gradient happens here.
                    getSelectedText().setStroke(strokeToggle.getState(), widthSlider.getBarValue(), type, color, fill);
                }
            });

            strokeLayout.addView(selector);
            strokeLayout.addView(widthLabel);
            strokeLayout.addView(widthSlider);

            controlsLayout.addView(strokeToggle);
            controlsLayout.addView(strokeLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cancelAction = new Runnable() {
                @Override
                public void run()
                {
                    // Cancel restores the stroke's flag, width, fill type, color and gradient.
                    getSelectedText().setStroke(initialEnabled, initialRadius, initialFillType, initialColor, initialGradient);
                }
            };
        }
        else if (optionId == 15)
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
        else if (optionId == 17)
        {
            final boolean initialReflectionEnabled = getSelectedText().reflectionEnabled;
            final int initialReflectionOffset = getSelectedText().reflection_dy;

            final LinearLayout reflectionLayout = new LinearLayout(v.getContext());
            reflectionLayout.setVisibility(!initialReflectionEnabled ? View.GONE : View.VISIBLE);
            reflectionLayout.setOrientation(LinearLayout.VERTICAL);

            final option_label reflectionOffset = new option_label(v.getContext(), callback.getString(R.string.option_label_offset_vertical), true, initialReflectionOffset, 3);
            // The reflection offset ranges from -30 to 30 dp in pixels.
            final slider_ui reflectionAmount = new slider_ui(v.getContext(), -dpToPixels(30), dpToPixels(30), initialReflectionOffset);
            final option_toggle reflectionToggle = new option_toggle(v.getContext(), initialReflectionEnabled, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {

                    reflectionLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    // Turning the reflection on or off keeps the current offset.
                    getSelectedText().setReflection(isChecked, reflectionAmount.getBarValue());
                }
            });

            reflectionAmount.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser)
                {

                    getSelectedText().setReflection(reflectionToggle.getState(), progress);
                    reflectionOffset.setValue(progress);
                }
            });

            reflectionLayout.addView(reflectionOffset);
            reflectionLayout.addView(reflectionAmount);

            controlsLayout.addView(reflectionToggle);
            controlsLayout.addView(reflectionLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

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
    public void onHueSliderChanged(option_label valueLabel,
                                        slider_ui slider1, slider_ui slider2, slider_ui slider3,
                                        slider_ui slider4, DiscreteSeekBar seekBar,
                                        int value, boolean fromUser) {
        valueLabel.setValue(value);
        getSelectedShape().setEffects(slider1.getBarValue(), slider2.getBarValue(),
                slider3.getBarValue(), slider4.getBarValue());
    }

    public void onSaturationSliderChanged(option_label valueLabel,
                                        slider_ui slider1, slider_ui slider2, slider_ui slider3,
                                        slider_ui slider4, DiscreteSeekBar seekBar,
                                        int value, boolean fromUser) {
        valueLabel.setValue(value);
        getSelectedShape().setEffects(slider1.getBarValue(), slider2.getBarValue(),
                slider3.getBarValue(), slider4.getBarValue());
    }

    public void onBrightnessSliderChanged(option_label valueLabel,
                                        slider_ui slider1, slider_ui slider2, slider_ui slider3,
                                        slider_ui slider4, DiscreteSeekBar seekBar,
                                        int value, boolean fromUser) {
        valueLabel.setValue(value);
        getSelectedShape().setEffects(slider1.getBarValue(), slider2.getBarValue(),
                slider3.getBarValue(), slider4.getBarValue());
    }

    public void onContrastSliderChanged(option_label valueLabel,
                                        slider_ui slider1, slider_ui slider2, slider_ui slider3,
                                        slider_ui slider4, DiscreteSeekBar seekBar,
                                        int value, boolean fromUser) {
        valueLabel.setValue(value);
        getSelectedShape().setEffects(slider1.getBarValue(), slider2.getBarValue(),
                slider3.getBarValue(), slider4.getBarValue());
    }

    public void onEffectsSet(int hue, int saturation, int brightness, int contrast) {
        getSelectedShape().setEffects(hue, saturation, brightness, contrast);
    }


    public void onShapeOpacityChanged(option_label valueLabel, DiscreteSeekBar seekBar,
                                      int value, boolean fromUser) {
        valueLabel.setValue(value);
        getSelectedShape().setShapeOpacity(value);
    }


    public void onTextSizeShown(slider_ui textSizeSlider) {
        // The float size is truncated for the slider, so 17.9 shows as 17.
        textSizeSlider.setBarValue((int) getSelectedText().getTextSize());


    }

    public void onPerspectiveSet(PointF tl, PointF tr, PointF bl, PointF br) {
        getSelectedText().setPerspectivePoints(tl, tr, bl, br);

    }

    public ScrollView getScroller() {
        return v.findViewById(R.id.scrollView);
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
        if (getActivity() != null) {
            ((MainActivity) getActivity()).doneEditing();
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
        return (int) (((float) maxNum * percentToNum) / 100.0f);
    }

    // convert a number to percent value
    public int toPercent(int num, int maxNum) {
        // maxNum 0 gives a float Infinity or NaN, which the int cast turns into Integer.MAX_VALUE
        // or 0, with no exception thrown.
        return (int) ((num / (float) maxNum) * 100.0f);
    }
}
