package com.ixritec.imageartlab.controls;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.fragment.app.Fragment;

import com.arasthel.asyncjob.AsyncJob;
import com.ixritec.imageartlab.ImageInfo.ImageSource;
import com.ixritec.imageartlab.MainActivity;
import com.ixritec.imageartlab.R;
import com.ixritec.imageartlab.ShapeObject.ShapeComponent;
import com.ixritec.imageartlab.appDefault;
import com.ixritec.imageartlab.controls.widgets.preset_ui;
import com.ixritec.imageartlab.controls.widgets.presets_holder;
import com.ixritec.imageartlab.undo.History;
import com.ixritec.imageartlab.undo.HistoryType;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class optionExpand extends Fragment {

    //View we will inflate
    View v;

    //Layout for controls
    LinearLayout controlsLayout;

    //size for newly added shapes
    int newShapeSize;

    //buttons to control options expand
    ImageButton cancelAbility;
    ImageButton doneAbility;
    ImageButton resetAbility;
    View.OnClickListener doneButtonListener;
    View.OnClickListener cancelButtonListener;

    //reference to our callback class
    public MainActivity callback;

    ArrayList<String> references;

    //runnable to execute for cancel and done action, if needed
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
    public void DoStickersJob(final presets_holder presets,final int i,final int jobId) {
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
    public void DoBgImagesJob(final presets_holder presets, final int i) {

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

        controlsLayout = ((LinearLayout)v.findViewById(R.id.controls_layout));
        cancelAbility = ((ImageButton)v.findViewById(R.id.option_edit_cancel));
        resetAbility = ((ImageButton)v.findViewById(R.id.option_edit_reset));
        doneAbility = ((ImageButton)v.findViewById(R.id.option_edit_done));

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
                    // addControlsForMessage1 runs only if the snapshot succeeded, because a throw
                    // here skips it.
                    callback.history.addAction(getSelectedText().saveToBundle(), HistoryType.text_action, getSelectedText().reference);
                    addControlsForMessage1(editFor);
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
                addControlsForMessage1(editFor);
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
}
