/*
 * Runs a full-screen dialog that places an ImageEraseView over a bitmap, lets the user erase or
 * select areas, and hands the resulting masks to a callback when OK is pressed. The constructor
 * inflates the layout and inserts the erase view into the content group. It then wires the seek
 * bars for radius, blur and size-under, and connects the zoom button to the zoom widget. State
 * flows both ways: the erase view's OnMaskChange callbacks enable the undo button and show or hide
 * the selection buttons, and onClick forwards button presses back into the erase view. Switching
 * mode swaps the erase panels for the select panel.
 */
package com.ixritec.imageartlab.controls.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.ixritec.imageartlab.R;
import com.ixritec.imageartlab.ShapeObject.BmpPathMasks;
import com.ixritec.imageartlab.ZoomWidget;
import com.ixritec.imageartlab.commonFuncs;

public class EraseBitmapDialog extends AlertDialog implements View.OnClickListener {
    /**
     * Only the OK button calls this here, passing the erase view's current masks just before the
     * dialog dismisses.
     */
    public interface EraseBitmapInterface {
        void OnDoneErase(BmpPathMasks eraser);
    }

    View undoButton;
    View remSelectionButton;
    View remInvertButton;
    View eraserButton;
    View selectButton;
    View selTypeSquare;
    View selTypeFree;
    View selTypeCircle;
    View selDeleteLast;
    View dialogLayout;
    View SelectMode_Panel;
    View EraseMode_Panel1;
    View EraseMode_Panel2;
    ImageErasePreviewer previewerView;
    SeekBar eraserStrokeSeeker;
    SeekBar eraserBlurSeeker;
    SeekBar eraserSizeUnder;
    ImageEraseView eraseView;
    /**
     * Callback held for the dialog's lifetime; it is not invoked when the dialog closes any other
     * way.
     */
    EraseBitmapInterface OnEraseBitmapDone;
    ZoomWidget zoomWidget;
    ZoomButton zoomButton;

    /**
     * eraser may be null or empty, in which case undo starts disabled; it is handed to the erase
     * view at the end, after all listeners are in place.
     */
    public EraseBitmapDialog(final Context context, BmpPathMasks eraser, Bitmap bmp, final EraseBitmapInterface OnEraseBitmapDone) {
        super(context);
        LayoutInflater inflater = getLayoutInflater();
        dialogLayout = inflater.inflate(R.layout.erase_bmp, null);
        this.OnEraseBitmapDone = OnEraseBitmapDone;
        // Zero spacing on every side so the inflated layout reaches the dialog's edges.
        setView(dialogLayout, 0, 0, 0, 0);

        undoButton = dialogLayout.findViewById(R.id.erase_bmp_undo);
        // With no existing masks there is nothing to undo, so the button is dimmed to half alpha
        // until masksCountChanged reports a nonzero count.
        if (eraser == null || eraser.isEmpty()) {
            undoButton.setEnabled(false);
            undoButton.setAlpha(0.5f);
        }
        selTypeFree = dialogLayout.findViewById(R.id.sel_type_free);
        selTypeSquare = dialogLayout.findViewById(R.id.sel_type_square);
        selTypeCircle = dialogLayout.findViewById(R.id.sel_type_circle);
        // Free selection is highlighted at start, matching the shape that entering select mode
        // highlights again in onClick.
        selTypeFree.setSelected(true);
        selDeleteLast = dialogLayout.findViewById(R.id.sel_free_delL);
        remSelectionButton = dialogLayout.findViewById(R.id.sel_remove_selection);
        remInvertButton = dialogLayout.findViewById(R.id.sel_remove_invert);

        eraseView = new ImageEraseView(context, bmp, new ImageEraseView.OnMaskChange() {
            @Override
            public void masksCountChanged(int n) {
                // Any nonzero mask count enables undo and fades it to full opacity over 200 ms;
                // zero disables it and fades it back to half.
                if (n != 0) {
                    undoButton.setEnabled(true);
                    undoButton.animate().alpha(1f).setDuration(200).start();
                } else {
                    undoButton.setEnabled(false);
                    undoButton.animate().alpha(0.5f).setDuration(200).start();
                }
            }

            @Override
            public void selTypeChanged(ImageEraseView.SelectionShape type) {
                selTypeFree.setSelected(type == ImageEraseView.SelectionShape.free);
                selTypeSquare.setSelected(type == ImageEraseView.SelectionShape.square);
                selTypeCircle.setSelected(type == ImageEraseView.SelectionShape.circle);

                // Delete-last is hidden on every shape change; for the free shape,
                // freeSelCountChanged shows it again once segments exist.
                selDeleteLast.setVisibility(View.GONE);
                if (type == ImageEraseView.SelectionShape.square ||
                        type == ImageEraseView.SelectionShape.circle) {
                    remSelectionButton.setVisibility(View.VISIBLE);
                    remInvertButton.setVisibility(View.VISIBLE);
                } else {
                    remSelectionButton.setVisibility(View.GONE);
                    remInvertButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void freeSelCountChanged(int n) {
                // Counts are ignored unless the free shape is active. Example: n=1 shows
                // delete-last but keeps remove and invert hidden; n=2 shows all three.
                if (eraseView.currSelectionShape == ImageEraseView.SelectionShape.free) {
                    selDeleteLast.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
                    remSelectionButton.setVisibility(n > 1 ? View.VISIBLE : View.GONE);
                    remInvertButton.setVisibility(n > 1 ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void imgAreaUpdated(Rect newImgArea) {
            }
        });
        ViewGroup viewGroup = dialogLayout.findViewById(R.id.erase_bmp_content);
        // Index 1 puts the erase view after the group's first child, so that child is drawn
        // beneath it and any later children above it.
        viewGroup.addView(eraseView, 1);

        View okButton = dialogLayout.findViewById(R.id.erase_bmp_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnEraseBitmapDone.OnDoneErase(eraseView.masks);
                dismiss();
            }
        });

        zoomWidget = dialogLayout.findViewById(R.id.erase_zoomWidget);
        zoomButton = dialogLayout.findViewById(R.id.erase_zoomButton);
        // The zoom widget wraps the same content group that holds the erase view, so zooming
        // scales the image and the erase overlay together.
        zoomWidget.setChild(dialogLayout.findViewById(R.id.erase_bmp_content));
        // The widget reports zoom changes to the button, and the button's toggle and reset drive
        // the widget, which keeps the two in step.
        zoomWidget.setNotifyOnChange(zoomButton);
        zoomButton.setZoomListener(new ZoomButton.OnZoomEvent() {
            @Override
            public void zoomToggle(boolean zoomOn) {
                zoomWidget.toggleZoom(zoomOn);
            }

            @Override
            public void zoomReset() {
                zoomWidget.resetZoom(false);
            }
        });


        SelectMode_Panel = dialogLayout.findViewById(R.id.erase_sel_panel);
        EraseMode_Panel1 = dialogLayout.findViewById(R.id.erase_panel1);
        EraseMode_Panel2 = dialogLayout.findViewById(R.id.erase_panel2);

        // The dialog opens in erase mode, matching the erase button selected further down; the
        // second erase panel is absent from some layouts, hence the null check.
        EraseMode_Panel1.setVisibility(View.VISIBLE);
        if (EraseMode_Panel2 != null)
            EraseMode_Panel2.setVisibility(View.VISIBLE);
        SelectMode_Panel.setVisibility(View.GONE);

        eraserStrokeSeeker = dialogLayout.findViewById(R.id.erase_radius);
        eraserSizeUnder = dialogLayout.findViewById(R.id.erase_size_under);
        eraserBlurSeeker = dialogLayout.findViewById(R.id.erase_blur);
        ((RadiusIndicator) dialogLayout.findViewById(R.id.erase_radius_ind)).setRadius(eraseView.getCurrentEraserRadius() * 0.5f);

        // The seek bar works in half-widths, with a max of half of 40 dp in pixels. Example: at
        // density 2, dpToPx(40) = 80 and max = 40; a stroke width of 20 starts the bar at 10.
        eraserStrokeSeeker.setMax((int) (commonFuncs.dpToPx(20 * 2) / 2f));
        eraserStrokeSeeker.setProgress((int) (eraseView.currStrokeWidth * 0.5f));

        eraserSizeUnder.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Raw progress is passed straight through; no clamping or scaling is applied here.
                eraseView.setSizeUnder(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        eraserStrokeSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 is raised to 1 so the eraser never gets zero size. The indicator
                // shows progress as a radius while the view gets twice that. Example: progress 7
                // gives indicator radius 7 and eraser value 14.
                if (progress <= 0) progress = 1;
                ((RadiusIndicator) dialogLayout.findViewById(R.id.erase_radius_ind)).setRadius(progress);
                eraseView.setCurrentEraserRadius(progress * 2);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        eraserBlurSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Blur goes to both the eraser and the indicator so the preview ring matches what
                // will be erased.
                eraseView.setCurrStrokeBlur(progress);
                ((RadiusIndicator) dialogLayout.findViewById(R.id.erase_radius_ind)).setBlur(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        eraserButton = dialogLayout.findViewById(R.id.erase_erase);
        selectButton = dialogLayout.findViewById(R.id.erase_sel);

        selDeleteLast.setOnClickListener(this);
        selTypeFree.setOnClickListener(this);
        selTypeSquare.setOnClickListener(this);
        selTypeCircle.setOnClickListener(this);
        eraserButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);
        remSelectionButton.setOnClickListener(this);
        remInvertButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        // A long press asks for confirmation before undoing everything. Returning true consumes
        // the press, so the single-step undo in onClick does not also run.
        undoButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(dialogLayout.getContext());
                builder.setMessage(R.string.reset_image);
                builder.setNegativeButton(android.R.string.no, null);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        eraseView.undoAll();
                    }
                });
                builder.show();
                return true;
            }
        });

        eraserButton.setSelected(true);
        // Masks are loaded last, after the undo button and callbacks exist, so any callback this
        // triggers finds the views ready.
        eraseView.setMasks(eraser);
        previewerView = dialogLayout.findViewById(R.id.erase_content);
        // The previewer receives the erase view's preview updates from here on.
        eraseView.setPreviewListener(previewerView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.erase_erase:
                // The guard skips the switch when erase mode is already active, so repeated taps
                // do nothing.
                if (eraseView.currEraserMode != ImageEraseView.EraserMode.erase) {
                    eraserButton.setSelected(true);
                    selectButton.setSelected(false);

                    eraseView.setMode(ImageEraseView.EraserMode.erase);

                    SelectMode_Panel.setVisibility(View.GONE);
                    EraseMode_Panel1.setVisibility(View.VISIBLE);
                    if (EraseMode_Panel2 != null) EraseMode_Panel2.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.erase_sel:
                if (eraseView.currEraserMode != ImageEraseView.EraserMode.select) {
                    eraserButton.setSelected(false);
                    selectButton.setSelected(true);
                    // Each entry into select mode resets the shape highlight to free, so the
                    // buttons do not show a stale shape.
                    selTypeFree.setSelected(true);
                    selTypeSquare.setSelected(false);
                    selTypeCircle.setSelected(false);

                    eraseView.setMode(ImageEraseView.EraserMode.select);

                    SelectMode_Panel.setVisibility(View.VISIBLE);
                    EraseMode_Panel1.setVisibility(View.GONE);
                    if (EraseMode_Panel2 != null) EraseMode_Panel2.setVisibility(View.GONE);
                }
                break;
            case R.id.erase_bmp_undo: {
                // A tap undoes one step; the long-press handler above undoes all of them.
                eraseView.undoOp();
            }
            break;
            case R.id.sel_remove_selection:
                // The boolean chooses between the plain and the inverted removal, matching the two
                // buttons.
                eraseView.removeFreeSelection(false);
                break;
            case R.id.sel_remove_invert:
                eraseView.removeFreeSelection(true);
                break;
            case R.id.sel_free_delL:
                // Drops the last segment of the free selection; the path reports the new count.
                eraseView.currSelectionPath.removeLast();
                // The view is redrawn so the removed segment disappears at once.
                eraseView.invalidate();
                break;
            case R.id.sel_type_free:
                eraseView.setSelectionType(ImageEraseView.SelectionShape.free);
                break;
            case R.id.sel_type_square:
                eraseView.setSelectionType(ImageEraseView.SelectionShape.square);
                break;
            case R.id.sel_type_circle:
                eraseView.setSelectionType(ImageEraseView.SelectionShape.circle);
                break;
        }
    }

    /**
     * Window size and flags are applied on each start so the dialog fills the screen and hides the
     * status bar.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
