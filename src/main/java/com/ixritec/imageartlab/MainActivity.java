/*
 * Runs the image editor. The canvas is a stack of views of one size (the background, three effect
 * overlays, the object container and hidden tool panels) inside a zoom widget, with a tab fragment
 * for commands and a fragment slot for option panels. Commands arrive in doActionFor, which either
 * acts at once or opens an option panel, and every undoable change first pushes the old state to
 * History, so the snapshot always comes before the change. The background state travels as the
 * bundle built by getBgBundle and read by recreatePreviewBg. A project is that bundle plus the
 * container's objects, marshalled through a Parcel into a data file with its images copied beside
 * it. Exports and thumbnails go through renderImage, which redraws the same layers into a bitmap.
 */
package com.ixritec.imageartlab;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixritec.imageartlab.Image.BackgroundImageHolder;
import com.ixritec.imageartlab.Image.ImageCropperDialog;
import com.ixritec.imageartlab.ImageInfo.CurrImage;
import com.ixritec.imageartlab.ImageInfo.ImageSource;
import com.ixritec.imageartlab.ShapeObject.ArrowPanel;
import com.ixritec.imageartlab.ShapeObject.BmpPathMasks;
import com.ixritec.imageartlab.ShapeObject.BezierPanel;
import com.ixritec.imageartlab.ShapeObject.ColorPickerTool;
import com.ixritec.imageartlab.ShapeObject.DrawingPanel;
import com.ixritec.imageartlab.ShapeObject.PerspectiveTool;
import com.ixritec.imageartlab.ShapeObject.ShapeComponent;
import com.ixritec.imageartlab.ShapeObject.ShapesCreator;
import com.ixritec.imageartlab.TextObject.TextComponent;
import com.ixritec.imageartlab.controls.ControlsHolder;
import com.ixritec.imageartlab.controls.TabActions;
import com.ixritec.imageartlab.controls.ThemesTab;
import com.ixritec.imageartlab.controls.optionExpand;
import com.ixritec.imageartlab.controls.widgets.EraseBitmapDialog;
import com.ixritec.imageartlab.controls.widgets.option_ui;
import com.ixritec.imageartlab.controls.widgets.ZoomButton;
import com.ixritec.imageartlab.controls.functions.spansIntervals;
import com.ixritec.imageartlab.effects.noise_bg;
import com.ixritec.imageartlab.effects.stripes_bg;
import com.ixritec.imageartlab.effects.vignette_bg;
import com.ixritec.imageartlab.font.fontDialogFragment;
import com.ixritec.imageartlab.layers.LayersHolder;
import com.ixritec.imageartlab.undo.History;
import com.ixritec.imageartlab.undo.HistoryType;
import com.ixritec.imageartlab.undo.UndoOperation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The editor. The canvas (background, effect overlays, the object container and the tool panels, all
 * of one size) sits in a zoom widget and is fitted to the image aspect; the tool tabs, or an open
 * option panel, sit below it and the layers panel over it.
 */
public class MainActivity extends BaseActivity {

    /**
     * Result codes that ScreenDimension returns to onActivityResult; each decides how the new
     * canvas is set up, and NO_ACTION closes the editor.
     */
    public static final int ACTIVITY_RESULT_FOR_CREATE_NEW = 101;
    public static final int ACTIVITY_RESULT_FOR_SAVED_PROJECT = 102;
    public static final int ACTIVITY_RESULT_FOR_SOCIAL_MEDIA = 103;
    public static final int ACTIVITY_RESULT_NO_ACTION = 104;

    /**
     * Request codes for startActivityForResult; the pick codes decide which crop flow a returned
     * image goes to.
     */
    static final int REQUEST_SCREEN_DIMENSION = 201;
    static final int REQUEST_PICK_TEXTURE = 202;
    static final int REQUEST_PICK_SHAPE = 203;
    static final int REQUEST_RESELECT_SHAPE = 204;
    static final int REQUEST_PICK_BG = 205;
    static final int REQUEST_QUOTE = 206;
    /**
     * Name of the data file inside every project or style folder, including those under the
     * assets.
     */
    static final String PROJECT_DATA = "data.plab";
    static final String STATE_PROJECT = "editorProject";
    /**
     * The background type that BackgroundImageHolder draws as the blurred photo.
     */
    static final int BG_TYPE_BLURRED = 10;

    /**
     * The views and models that have no activity reference reach the editor through this.
     */
    public static MainHelper helperClass;

    public textContainer textContain;
    public History history;
    public CurrImage usedImage;
    public BackgroundImageHolder bg_layout;
    public vignette_bg vignetteEffect;
    public noise_bg quoteEffect;
    public stripes_bg stripesEffect;
    public DrawingPanel drawingPanel;
    public ShapesCreator shapesCreatorTool;
    public BezierPanel bezierPanel;
    public ArrowPanel arrowPanel;
    public PerspectiveTool perspectiveTool;
    public ColorPickerTool colorPickerTool;

    /**
     * Where the next picked texture goes: true for the selected shape, false for the selected
     * text. pickNewTexture sets it, and the crop callback reads it.
     */
    boolean textureForShape;
    /**
     * Request code of an image pick that waits for the storage permission, or -1 when none waits.
     */
    int pendingPick = -1;

    ControlsHolder controlsHolder;
    /**
     * Non-null while an option panel is open. While it is set, doActionFor ignores tab buttons and
     * onBackPressed cancels the panel.
     */
    optionExpand currentOptionExpand;
    LayersHolder layersHolder;
    ScrollView layersScroll;
    View layersPanel;
    ZoomWidget zoomWidget;
    ZoomButton zoomButton;
    FrameLayout canvasFrame;
    View controlsContainer, optionContainer, undoButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Made before any editor view, so the views built below can use it; its methods read the
        // activity's fields only when called and hold no values from this moment.
        helperClass = new MainHelper();

        canvasFrame = findViewById(R.id.canvas_frame);
        bg_layout = findViewById(R.id.bg_layout);
        vignetteEffect = findViewById(R.id.vignetteEffect);
        quoteEffect = findViewById(R.id.quoteEffect);
        stripesEffect = findViewById(R.id.stripesEffect);
        zoomWidget = findViewById(R.id.zoomWidget);
        zoomButton = findViewById(R.id.topbar_zoom);
        layersPanel = findViewById(R.id.layers_panel);
        layersScroll = findViewById(R.id.layers_scroll);
        layersHolder = findViewById(R.id.layers_holder);
        controlsContainer = findViewById(R.id.controls_container);
        optionContainer = findViewById(R.id.option_container);
        undoButton = findViewById(R.id.topbar_undo);

        // A first white canvas at ScreenDimension's current size, so the background has a model
        // before the first layout; a chosen canvas or project replaces it later.
        setUsedImage(new CurrImage(ScreenDimension.currWidth, ScreenDimension.currHeight, Color.WHITE));

        // The object container and the tool panels lie over the background, all of the canvas's size.
        textContain = new textContainer(this);
        // Added after the background views, so it draws above them and gets touches first.
        canvasFrame.addView(textContain, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Starts with black strokes 5 dp wide.
        drawingPanel = new DrawingPanel(this, Color.BLACK, commonFuncs.dpToPxInt(5));
        shapesCreatorTool = new ShapesCreator(this);
        bezierPanel = new BezierPanel(this);
        arrowPanel = new ArrowPanel(this);
        perspectiveTool = new PerspectiveTool(this);
        colorPickerTool = new ColorPickerTool(this);
        // Added after the container, so an opened tool lies above the objects. GONE keeps each
        // panel out of drawing and touch until its option panel shows it.
        for (View panel : new View[]{drawingPanel, shapesCreatorTool, bezierPanel, arrowPanel, perspectiveTool, colorPickerTool}) {
            panel.setVisibility(View.GONE);
            canvasFrame.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        history = new History(new History.OnHistoryListener() {
            @Override
            public void countChange(int count) {
                // The undo button is enabled exactly while the history holds steps.
                undoButton.setEnabled(count > 0);
            }
        });
        undoButton.setEnabled(false);
        // Container events reach the tabs and the history through selectionListener; changes to
        // the layer list go to layersHolder.
        textContain.setSelectionListener(selectionListener);
        textContain.setLayersListener(layersHolder);
        layersHolder.setButtonsListener(new LayersHolder.OnButtonsListener() {
            @Override
            public void clickedQuickEditLayers(View layerObject, History.ComponentType componentType, Rect buttonBounds) {
                // The object is already selected and its tab shown; the panel steps aside for it.
                toggleLayers(false);
            }
        });

        // The zoom widget scales and moves the whole canvas frame, so every layer zooms together.
        zoomWidget.setChild(canvasFrame);
        zoomWidget.setNotifyOnChange(new ZoomWidget.OnZoomListener() {
            @Override
            public void zoomChanged(float zoomFactor) {
                zoomButton.zoomChanged(zoomFactor);
                bezierPanel.zoomChanged(zoomFactor);
            }
        });
        zoomButton.setZoomListener(new ZoomButton.OnZoomEvent() {
            @Override
            public void zoomToggle(boolean checked) {
                zoomWidget.toggleZoom(checked);
            }

            @Override
            public void zoomReset() {
                zoomWidget.resetZoom(false);
            }
        });
        // Runs after every layout of the zoom widget, rotations and panel toggles included.
        // fitCanvas changes the frame only when its size differs, so the relayout it causes ends
        // the cycle.
        zoomWidget.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                fitCanvas();
            }
        });

        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UndoOperation.undo(MainActivity.this);
            }
        });
        findViewById(R.id.topbar_layers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLayers(layersPanel.getVisibility() != View.VISIBLE);
            }
        });
        findViewById(R.id.layers_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layersHolder.toggleSelectionMode();
            }
        });
        // Every option_ui in the layers bar runs its action on the layers selected in the list, as
        // a multiple-object command.
        ViewGroup layersActions = findViewById(R.id.layers_actions);
        for (int i = 0; i < layersActions.getChildCount(); i++) {
            if (layersActions.getChildAt(i) instanceof option_ui) {
                final option_ui optionUi = (option_ui) layersActions.getChildAt(i);
                optionUi.setActionEvent(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doActionFor(optionUi.actionDo, History.ComponentType.multiple);
                    }
                });
            }
        }

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager brings the fragments back, so only the canvas
        // content needs restoring here.
        if (savedInstanceState != null) {
            // A restored option panel lost its state, so it is dropped; the tabs come back by themselves.
            Fragment restoredPanel = fm.findFragmentById(R.id.option_container);
            if (restoredPanel != null) {
                fm.beginTransaction().remove(restoredPanel).commitNow();
            }
            // The restored tab fragment is reused; when none was saved this is null, and a new one
            // is made below.
            controlsHolder = (ControlsHolder) fm.findFragmentById(R.id.controls_container);
            // The canvas as it was before the activity was recreated.
            applyProject(savedInstanceState.getBundle(STATE_PROJECT));
        }
        // On a first start, or with no tab fragment restored, the tabs open on tab 0. commitNow
        // makes the fragment exist before the intent is handled.
        if (controlsHolder == null) {
            controlsHolder = new ControlsHolder();
            Bundle args = new Bundle();
            args.putInt("currTab", 0);
            controlsHolder.setArguments(args);
            fm.beginTransaction().replace(R.id.controls_container, controlsHolder).commitNow();
        }

        // The intent decides only on a fresh start: a new canvas asks for its size, a saved
        // project opens the browser, and other modes keep the blank canvas.
        if (savedInstanceState == null) {
            String mode = getIntent().getStringExtra(ActSelectionMain.KEY_FOR);
            if (ActSelectionMain.VALUE_FOR_CREATE.equals(mode)) {
                startActivityForResult(new Intent(this, ScreenDimension.class), REQUEST_SCREEN_DIMENSION);
            } else if (ActSelectionMain.VALUE_FOR_SAVED.equals(mode)) {
                showProjectBrowser(false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ScreenDimension's answers: a preset size makes the canvas at once, a custom size is
        // asked for first, and the saved-project answer opens the browser.
        if (requestCode == REQUEST_SCREEN_DIMENSION) {
            if (resultCode == ACTIVITY_RESULT_FOR_SOCIAL_MEDIA) {
                newCanvas(ScreenDimension.currWidth, ScreenDimension.currHeight);
            } else if (resultCode == ACTIVITY_RESULT_FOR_CREATE_NEW) {
                new imageSizeDialog(this, false, usedImage.getWidth(), usedImage.getHeight(), new imageSizeDialog.imageSizeListener() {
                    @Override
                    public void onSizePicked(int width, int height, boolean keepCrop) {
                        newCanvas(width, height);
                    }
                }).show();
            } else if (resultCode == ACTIVITY_RESULT_FOR_SAVED_PROJECT) {
                showProjectBrowser(false);
            } else if (resultCode == ACTIVITY_RESULT_NO_ACTION) {
                // Nothing was chosen, so the editor goes back to the menu.
                finish();
            }
        } else if (requestCode == REQUEST_QUOTE) {
            // The quotes screen answers with code 12 and the quote, which becomes a new text.
            if (resultCode == 12 && data != null && data.getStringExtra(quotes_browser.QUOTE_EXPORTED) != null) {
                // The new text takes the background's contrast colour before the quote replaces
                // its words.
                textContain.addNewText(bg_layout.getContrastColor());
                textContain.editCurrentText(data.getStringExtra(quotes_browser.QUOTE_EXPORTED));
            }
        } else if (requestCode == 21) {
            // Back from the app's settings: a pick that waited for the permission goes on.
            if (pendingPick != -1 && checkPermission()) {
                pickImage(pendingPick);
            }
        } else if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            // Copied first, so the crop dialogs and later saves read a plain cache file rather
            // than the content URI.
            String path = copyToCache(data.getData());
            if (path == null) {
                return;
            }
            // The request code decides the flow: texture, new or replaced gallery shape, or new
            // background.
            if (requestCode == REQUEST_PICK_TEXTURE) {
                cropTexture(new ImageSource(path));
            } else if (requestCode == REQUEST_PICK_SHAPE || requestCode == REQUEST_RESELECT_SHAPE) {
                cropGalleryShape(new ImageSource(path), requestCode == REQUEST_RESELECT_SHAPE);
            } else if (requestCode == REQUEST_PICK_BG) {
                cropNewBackground(path);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The pick that waited for the permission goes on once it is granted.
        if (requestCode == PERM_RQST_CODE && pendingPick != -1 && checkPermission()) {
            pickImage(pendingPick);
        }
    }

    /**
     * The system picker, once the storage permission is there.
     */
    void pickImage(int requestCode) {
        // Stored before the permission check. When the permission is missing the code waits here,
        // and onRequestPermissionsResult or the return from request 21 calls this again with it.
        pendingPick = requestCode;
        if (isStoragePermissionGranted()) {
            // Cleared before the picker starts, so a later permission result cannot open the
            // picker a second time.
            pendingPick = -1;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Copies a picked image into the cache folder, where the objects and the background read it.
     * Returns null when it cannot be read.
     */
    String copyToCache(Uri uri) {
        File file = commonFuncs.getCacheFile(commonFuncs.generateName("picked"), this);
        // Try-with-resources closes both streams, on success and on failure.
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return file.getPath();
        } catch (Exception e) {
            Toast.makeText(this, R.string.error_invalid, Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    public void pickNewTexture(boolean forShape) {
        textureForShape = forShape;
        pickImage(REQUEST_PICK_TEXTURE);
    }

    /**
     * The picked texture is cropped, then laid on the selected shape or text after a history step.
     */
    void cropTexture(final ImageSource src) {
        // The crop starts on the rect 0,0,100,100 with rotation 0 and every boolean argument
        // false.
        ImageCropperDialog cropper = new ImageCropperDialog(this, src, new RectF(0, 0, 100, 100), 0, false, false, false, false, false);
        cropper.setCropListener(new ImageCropperDialog.OnCropEventListener() {
            @Override
            public void cropDone(RectF bounds, int imageRotation, boolean circular, boolean flipH, boolean flipV, int[] dimensionsIfNeeded) {
                ShapeComponent s = textContain.getCurrentShape();
                TextComponent t = textContain.getCurrentText();
                // The old state is stored before the new texture is set, so an undo returns the
                // shape or text as it was. If no object of the expected kind is selected, nothing
                // happens.
                if (textureForShape && s != null) {
                    saveCurrShapeState(s);
                    s.setNewTextureSrc(src, imageRotation, bounds, flipH, flipV);
                } else if (!textureForShape && t != null) {
                    history.addAction(t.saveToBundle(), HistoryType.text_action, t.reference);
                    t.setNewTextureSrc(src, imageRotation, bounds, flipH, flipV);
                }
            }
        });
        cropper.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole canvas goes into the saved state, and onCreate brings it back through
        // applyProject.
        outState.putBundle(STATE_PROJECT, getProjectBundle());
    }

    /**
     * What a project holds: the background with its effects, and the objects in their order.
     */
    public Bundle getProjectBundle() {
        Bundle project = new Bundle();
        project.putBundle("background", getBgBundle());
        // bundleObjects adds the objectsBundle and objectsIds entries that applyProject reads
        // back.
        textContain.bundleObjects(project);
        return project;
    }

    /**
     * A blank white canvas of width x height; the export size defaults to it.
     */
    void newCanvas(int width, int height) {
        // Objects and history are cleared first, so no undo step leads back into the old canvas.
        textContain.resetAll();
        history.clearHistory();
        CurrImage img = new CurrImage(width, height, Color.WHITE);
        // The export size is forced to the canvas size right away.
        img.setForcedDims(width, height, true, this);
        setUsedImage(img);
        // The boolean overload also refits the frame to the new aspect.
        updateBackground(true);
    }

    /**
     * Sizes the canvas to the image aspect, as large as the zoom widget allows, centred in it.
     */
    void fitCanvas() {
        int availW = zoomWidget.getWidth();
        int availH = zoomWidget.getHeight();
        // Before the zoom widget is measured its size is 0; the next layout call then fits the
        // canvas.
        if (availW <= 0 || availH <= 0) {
            return;
        }
        // Fits the width first and falls back to the height when that is too tall. In a 1080 x
        // 1500 widget, a 1000 x 2000 image first gives 1080 x 2160, which is too tall, so the
        // result is 750 x 1500.
        float aspect = usedImage.getWidth() / (float) usedImage.getHeight();
        int w = availW;
        int h = Math.round(availW / aspect);
        if (h > availH) {
            h = availH;
            w = Math.round(availH * aspect);
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) canvasFrame.getLayoutParams();
        // An unchanged size sets no params, which ends the layout cycle that the layout listener
        // started.
        if (params.width != w || params.height != h) {
            // Objects keep their relative places when the canvas changes size.
            textContain.willResize = textContain.getWidth() > 0;
            // The flag is set only once the container has a size, since the first layout has no
            // old size to scale from.
            params.width = w;
            params.height = h;
            canvasFrame.setLayoutParams(params);
        }
    }

    void toggleLayers(boolean show) {
        // The panel is shown before the list is enabled, and the list is disabled before the panel
        // is hidden.
        if (show) {
            layersPanel.setVisibility(View.VISIBLE);
            layersHolder.enable();
        } else {
            layersHolder.disable();
            layersPanel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes one thing at a time: the option panel first, then the layers panel, and only
        // then the activity.
        if (isOptionExpandOpen()) {
            optionExpandCancelAction();
        } else if (layersPanel.getVisibility() == View.VISIBLE) {
            toggleLayers(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Bridges the container's events. Selection changes go to the tab fragment; creations,
     * deletions, geometry changes and z changes become history steps; a double tap opens the text
     * editor.
     */
    private final textContainer.OnSelectionChangedListener selectionListener = new textContainer.OnSelectionChangedListener() {
        @Override
        public void onTextSelectionChanged(boolean selected) {
            // The tab fragment may not exist yet while onCreate runs, so every call to it is
            // guarded.
            if (controlsHolder != null) controlsHolder.informTextSelectionChanged(selected);
        }

        @Override
        public void onShapeSelectionChanged(boolean selected, int shapeType) {
            if (controlsHolder != null) controlsHolder.informShapeSelectionChanged(selected, shapeType);
        }

        @Override
        public void onTextCreate(String reference) {
            history.addObjectCreation(reference, History.ComponentType.text);
        }

        @Override
        public void onShapeCreate(String reference) {
            history.addObjectCreation(reference, History.ComponentType.shape);
        }

        @Override
        public void onTextDelete(Bundle b, int index, String reference) {
            history.addObjectDeletion(b, index, reference, History.ComponentType.text);
        }

        @Override
        public void onShapeDelete(Bundle b, int index, String reference) {
            history.addObjectDeletion(b, index, reference, History.ComponentType.shape);
        }

        @Override
        public void onTextGeometryChanged(Bundle oldGeoBundle, String reference) {
            history.addAction(oldGeoBundle, HistoryType.text_action, reference);
        }

        @Override
        public void onShapeGeometryChanged(Bundle oldGeoBundle, String reference) {
            history.addAction(oldGeoBundle, HistoryType.shape_action, reference);
        }

        @Override
        public void onTextDoubleTap() {
            editText();
        }

        @Override
        public void onObjectZChanged(String reference, int index) {
            // The old index is stored under HISTORY_LAYOUT_ID, so an undo can put the object back
            // at its place in the order.
            Bundle oldIndex = new Bundle();
            oldIndex.putInt(History.HISTORY_LAYOUT_ID, index);
            history.addAction(oldIndex, HistoryType.z_change, reference);
        }

        @Override
        public void objectTouch() {
        }

        @Override
        public void onNothingClicked() {
            if (controlsHolder != null) controlsHolder.informNothingClick();
        }
    };

    // ---------------------------------------------------------------- actions and option panels

    /**
     * A tab button: a direct action (TabActions) runs here, any other code opens its option panel.
     */
    public void doActionFor(int action, History.ComponentType type) {
        // Ignored while a panel is open; multiple-object commands also need at least one selected
        // layer.
        if (isOptionExpandOpen() || (type == History.ComponentType.multiple && layersHolder.getSelectedReferences().isEmpty())) {
            return;
        }
        // Read once before the switch; the branches that add shapes read the container again
        // afterwards.
        ShapeComponent currShape = textContain.getCurrentShape();
        switch (action) {
            case TabActions.ADD_TEXT:
                textContain.addNewText(bg_layout.getContrastColor());
                return;
            case TabActions.QUOTES:
                startActivityForResult(new Intent(this, quotes_browser.class), REQUEST_QUOTE);
                return;
            case TabActions.FONT:
                pickFont();
                return;
            case TabActions.EDIT_TEXT:
                editText();
                return;
            case TabActions.TEXT_STYLES:
                new stylesBrowser(this, stylePickEvent).show();
                return;
            case TabActions.SAVE_TEXT_STYLE:
                saveTextStyle();
                return;
            case TabActions.DUPLICATE:
                // Duplicate acts only when an object of the tab's own type is selected.
                if (type == History.ComponentType.text && textContain.getCurrentText() != null) {
                    textContain.copyCurrentText();
                } else if (type == History.ComponentType.shape && currShape != null) {
                    textContain.copyCurrentShape();
                }
                return;
            case TabActions.DELETE:
                if (type == History.ComponentType.multiple) {
                    // Each object reports its own deletion; one undo brings them all back.
                    history.startGrouping();
                    textContain.removeObjectsByReferences(layersHolder.getSelectedReferences());
                    history.endGrouping();
                } else {
                    textContain.removeCurrentObject();
                }
                return;
            case TabActions.TO_FRONT:
                if (type == History.ComponentType.text && textContain.getCurrentText() != null) {
                    textContain.moveCurrTextToFront();
                } else if (type == History.ComponentType.shape && currShape != null) {
                    textContain.moveCurrShapeToFront();
                }
                return;
            case TabActions.TO_BACK:
                if (type == History.ComponentType.text) {
                    textContain.moveCurrTextToBack();
                } else if (type == History.ComponentType.shape) {
                    textContain.moveCurrShapeToBack();
                }
                return;
            case TabActions.NEW_STICKER:
                // An empty sticker that panel 21 fills; its cancel takes the sticker away again.
                int size = commonFuncs.dpToPxInt(60);
                textContain.addNewShape(ShapeComponent.SHAPE_TYPE_STICKER, new ImageSource("misc/empty", true), true, 0, 0, size, size);
                openOptionExpand(21, type, null);
                return;
            case TabActions.GALLERY_IMAGE:
                pickImage(REQUEST_PICK_SHAPE);
                return;
            case TabActions.RESELECT:
                // Stickers change through an option panel; any other shape gets a new image from
                // the system picker.
                if (currShape != null && currShape.getShapeType() == ShapeComponent.SHAPE_TYPE_STICKER) {
                    openOptionExpand(22, type, null);
                } else if (currShape != null) {
                    pickImage(REQUEST_RESELECT_SHAPE);
                }
                return;
            case TabActions.CROP:
                // The same crop action goes to the background on the background tab and to the
                // selected shape elsewhere.
                if (type == History.ComponentType.bg) {
                    cropBackground();
                } else {
                    cropShape();
                }
                return;
            case TabActions.ERASE:
                eraseShape();
                return;
            case TabActions.MERGE:
                // Grouped so that undoing a merge brings back every merged object in one step.
                history.startGrouping();
                textContain.mergeObjects(layersHolder.getSelectedReferences());
                history.endGrouping();
                return;
            case TabActions.HIDE:
            case TabActions.LOCK:
                // Hide and lock share one call; the flag is true for hide.
                textContain.hideLockObjects(layersHolder.getSelectedReferences(), action == TabActions.HIDE);
                return;
            case TabActions.PHOTO_BG:
                pickImage(REQUEST_PICK_BG);
                return;
            case TabActions.BLUR_BG:
                // Only a bitmap background can be blurred. A second press turns the blurred one
                // back into a plain photo, and each press is its own history step.
                if (hasBitmapBg()) {
                    history.addAction(getBgBundle(), HistoryType.bg_action, null);
                    usedImage.setType(usedImage.getType() == BG_TYPE_BLURRED ? CurrImage.TYPE_PHOTO : BG_TYPE_BLURRED);
                    updateBackground(true);
                }
                return;
            case TabActions.RESIZE:
                resizeCanvas();
                return;
            // The arrow, shape and Bézier edits load the selected shape into their tool and then
            // open the matching panel; with no shape selected nothing opens.
            case TabActions.EDIT_ARROW:
                if (currShape != null) {
                    arrowPanel.prepareEdit(currShape);
                    openOptionExpand(-84, type, null);
                }
                return;
            case TabActions.EDIT_SHAPE:
                if (currShape != null) {
                    shapesCreatorTool.prepareEdit(currShape);
                    openOptionExpand(-60, type, null);
                }
                return;
            case TabActions.EDIT_BEZIER:
                if (currShape != null) {
                    bezierPanel.prepareEdit(currShape);
                    openOptionExpand(-82, type, null);
                }
                return;
            case TabActions.ROTATE:
                // The old background is saved first, so the rotation can be undone.
                history.addAction(getBgBundle(), HistoryType.bg_action, null);
                usedImage.rotate90();
                if (usedImage.forcedDims) {
                    // rotate90 keeps the forced size; the editor turns it with the canvas.
                    usedImage.setForcedDims(usedImage.getActualHeight(), usedImage.getActualWidth(), true, this);
                }
                // The frame is refitted, since a quarter turn swaps the aspect.
                updateBackground(true);
                return;
        }
        if (type == History.ComponentType.bg) {
            // Background and effect panels take no snapshot of their own; cancel drops this one.
            history.addAction(getBgBundle(), HistoryType.bg_action, null);
        }
        // Every other code opens its panel; multiple-object panels also get the selected
        // references.
        openOptionExpand(action, type, type == History.ComponentType.multiple ? layersHolder.getSelectedReferences() : null);
    }

    /**
     * The selected text in the text editor; a changed text is a history step.
     */
    void editText() {
        // Edits the selected text; with no text selected nothing opens.
        final TextComponent t = textContain.getCurrentText();
        if (t == null) {
            return;
        }
        new textEditorDialog(this, t.returnText(), new textEditorDialog.onTextChangedListener() {
            @Override
            public void onTextDone(String text) {
                // Closing the editor without a change adds no history step.
                if (!text.equals(t.returnText())) {
                    history.addAction(t.saveToBundle(), HistoryType.text_action, t.reference);
                    textContain.editCurrentText(text);
                }
            }
        }).show();
    }

    /**
     * The font dialog on the selected text; its fonts come back as spans over the text.
     */
    void pickFont() {
        final TextComponent t = textContain.getCurrentText();
        if (t == null) {
            return;
        }
        fontDialogFragment dialog = new fontDialogFragment();
        // The dialog starts from the text and its current font spans.
        dialog.setInitParams(t.returnText(), t.getFonts());
        dialog.setInterface(new fontDialogFragment.fontDialogInterface() {
            @Override
            public void onOkButton(spansIntervals fontSpans) {
                // The old state goes in first, then the new spans, so an undo restores the
                // previous fonts.
                history.addAction(t.saveToBundle(), HistoryType.text_action, t.reference);
                t.setFonts(fontSpans);
            }
        });
        dialog.show(getSupportFragmentManager(), "font");
    }

    void openOptionExpand(int editFor, History.ComponentType type, ArrayList<String> references) {
        // Replaces any panel in the slot and swaps the tab strip for it; commitNow makes the panel
        // live before this returns.
        currentOptionExpand = optionExpand.newInstance(editFor, type, references);
        controlsContainer.setVisibility(View.GONE);
        optionContainer.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.option_container, currentOptionExpand).commitNow();
    }

    public boolean isOptionExpandOpen() {
        return currentOptionExpand != null;
    }

    public void optionExpandCancelAction() {
        // Does nothing when no panel is open.
        if (currentOptionExpand != null) {
            currentOptionExpand.doCancelAction();
        }
    }

    /**
     * Closes the option panel and puts every tool overlay back at rest. The panel's onDestroyView
     * calls this again, so the field is cleared before the fragment goes.
     */
    public void doneEditing() {
        optionExpand closing = currentOptionExpand;
        currentOptionExpand = null;
        FragmentManager fm = getSupportFragmentManager();
        // A transaction after the state is saved, or on a destroyed manager, would throw, so none
        // is made then; the views below are still reset.
        if (closing != null && !fm.isStateSaved() && !fm.isDestroyed()) {
            fm.beginTransaction().remove(closing).commitNow();
        }
        optionContainer.setVisibility(View.GONE);
        controlsContainer.setVisibility(View.VISIBLE);

        // Every tool overlay is cleared and hidden, whichever panel was open.
        drawingPanel.clearMe();
        drawingPanel.setVisibility(View.GONE);
        shapesCreatorTool.clearMe();
        shapesCreatorTool.setVisibility(View.GONE);
        arrowPanel.clearMe();
        arrowPanel.setVisibility(View.GONE);
        bezierPanel.clearMe();
        bezierPanel.setVisibility(View.GONE);
        perspectiveTool.disable();
        colorPickerTool.disable();
        AbstractComponent selected = textContain.getSelectedComponent();
        if (selected != null) {
            selected.clearListeners();
        }
    }

    public void undoAddLastHistory() {
        history.undoAddLastStep();
    }

    public void saveCurrShapeState(ShapeComponent s) {
        history.addAction(s.saveToBundle(), HistoryType.shape_action, s.reference);
    }

    /**
     * One undo restores all of them.
     */
    public void saveStatesForReferences(ArrayList<String> references) {
        // Texts are looked up first, then shapes; a reference that matches neither is skipped.
        history.startGrouping();
        for (String reference : references) {
            TextComponent t = textContain.getTextByRef(reference);
            if (t != null) {
                history.addAction(t.saveToBundle(), HistoryType.text_action, reference);
            } else {
                ShapeComponent s = textContain.getShapeByRef(reference);
                if (s != null) {
                    history.addAction(s.saveToBundle(), HistoryType.shape_action, reference);
                }
            }
        }
        history.endGrouping();
    }

    // ---------------------------------------------------------------- background

    public boolean hasBitmapBg() {
        // Photo and blurred backgrounds both count as bitmap backgrounds.
        return usedImage.getType() == CurrImage.TYPE_PHOTO || usedImage.getType() == BG_TYPE_BLURRED;
    }

    public void setUsedImage(CurrImage img) {
        // The background view gets each new model here, and the listener tells the tab fragment
        // whether the new type is a photo or blurred one.
        usedImage = img;
        bg_layout.setUsedImage(img);
        img.setChangeListener(new CurrImage.OnChangeListener() {
            @Override
            public void typeChanged(int newType) {
                if (controlsHolder != null) controlsHolder.informBgTypeChanged(newType == CurrImage.TYPE_PHOTO || newType == BG_TYPE_BLURRED);
            }
        });
    }

    public void setBgFillOptions(int type, int color, GradientMaker.GradientFill gradient) {
        // Changes fill type, colour and gradient without refitting; only a redraw follows, as the
        // size stays the same.
        usedImage.setFillOptionsNoUpdate(type, color, gradient);
        updateBackground();
    }

    public void updateBackground() {
        bg_layout.invalidate();
    }

    /**
     * After the background model changed, maybe in size: the canvas is fitted again.
     */
    public void updateBackground(boolean force) {
        // Hands the model to the view again, in case it is a new object, then refits the frame,
        // redraws, and tells the tabs whether a bitmap background is present.
        bg_layout.setUsedImage(usedImage);
        fitCanvas();
        bg_layout.invalidate();
        if (controlsHolder != null) controlsHolder.informBgTypeChanged(hasBitmapBg());
    }

    /**
     * The background step of the history: the image model, the colour effects and the overlays.
     */
    public Bundle getBgBundle() {
        // Keys and array orders here must match recreatePreviewBg, which reads them back. Instance
        // state and project files both store this bundle under background.
        Bundle b = new Bundle();
        // The source becomes a nested bundle, which keepImagesIn and findImagesIn find when they
        // rewrite file paths.
        b.putBundle("src", usedImage.getImageSource().toBundle());
        b.putInt("color", usedImage.getCurrColor());
        b.putString("gradient", usedImage.getCurrGradient().convertToStringV2());
        b.putInt("type", usedImage.getType());
        b.putInt("width", usedImage.getWidth());
        b.putInt("height", usedImage.getHeight());
        b.putInt("actualWidth", usedImage.getActualWidth());
        b.putInt("actualHeight", usedImage.getActualHeight());
        b.putBoolean("forcedDims", usedImage.forcedDims);
        b.putInt("rotation", usedImage.getRotation());
        b.putParcelable("portion", usedImage.getBitmapPortion(true));
        b.putBoolean("circular", usedImage.isCircular());
        b.putBoolean("flipH", usedImage.isFlipH());
        b.putBoolean("flipV", usedImage.isFlipV());
        // Order is brightness, contrast, saturation, hue, the same order setEffectsNoUpdate takes.
        b.putIntArray("effects", new int[]{bg_layout.getBrightness(), bg_layout.getContrast(), bg_layout.getSaturation(), bg_layout.getHue()});
        // Each overlay stores its visibility as the raw View constant first, then its settings.
        b.putIntArray("vignette", new int[]{vignetteEffect.getVisibility(), vignetteEffect.getVignetteColor(), vignetteEffect.getVignetteColorAlpha()});
        b.putIntArray("noise", new int[]{quoteEffect.getVisibility(), quoteEffect.getEffectAlpha(), quoteEffect.getNumberToRepeat()});
        b.putIntArray("stripes", new int[]{stripesEffect.getVisibility(), stripesEffect.getEffectAlpha(), stripesEffect.getNumberToRepeat()});
        return b;
    }

    public void recreatePreviewBg(Bundle b) {
        // Restores the model and the effects without drawing; callers follow it with
        // updateBackground.
        usedImage.setOptions(new ImageSource(b.getBundle("src")), b.getInt("color"), new GradientMaker.GradientFill(b.getString("gradient")),
                b.getInt("type"), b.getInt("width"), b.getInt("height"), b.getInt("actualWidth"), b.getInt("actualHeight"),
                b.getBoolean("forcedDims"), b.getInt("rotation"), b.getParcelable("portion"),
                b.getBoolean("circular"), b.getBoolean("flipH"), b.getBoolean("flipV"));
        int[] effects = b.getIntArray("effects");
        bg_layout.setEffectsNoUpdate(effects[0], effects[1], effects[2], effects[3]);
        int[] vignette = b.getIntArray("vignette");
        vignetteEffect.setVisibility(vignette[0]);
        vignetteEffect.setVignetteColor(vignette[1]);
        vignetteEffect.setVignetteAlpha(vignette[2]);
        int[] noise = b.getIntArray("noise");
        quoteEffect.setVisibility(noise[0]);
        quoteEffect.setEffectAlpha(noise[1]);
        quoteEffect.setNumberToRepeat(noise[2]);
        int[] stripes = b.getIntArray("stripes");
        stripesEffect.setVisibility(stripes[0]);
        stripesEffect.setEffectAlpha(stripes[1]);
        stripesEffect.setNumberToRepeat(stripes[2]);
    }

    // ---------------------------------------------------------------- crop, erase and resize

    /**
     * A picked image becomes a new gallery shape, or the selected one's new image, as cropped.
     */
    void cropGalleryShape(final ImageSource src, final boolean reselect) {
        ImageCropperDialog cropper = new ImageCropperDialog(this, src, new RectF(0, 0, 100, 100), 0, false, false, false, false, false);
        cropper.setCropListener(new ImageCropperDialog.OnCropEventListener() {
            @Override
            public void cropDone(RectF bounds, int imageRotation, boolean circular, boolean flipH, boolean flipV, int[] dimensionsIfNeeded) {
                ShapeComponent s = textContain.getCurrentShape();
                // On a reselect the selected shape takes the new image, and the setCrop below
                // crops it. Otherwise a new shape is added, and it becomes the one that is
                // cropped.
                if (reselect && s != null) {
                    saveCurrShapeState(s);
                    textContain.editCurrShape(0, src, false, 1, 1);
                } else {
                    // setCrop fits the crop's aspect into this square.
                    int size = Math.max(1, Math.min(textContain.getWidth(), textContain.getHeight()) / 2);
                    // An 800 x 600 container gives a 300 px square.
                    textContain.addNewShape(ShapeComponent.SHAPE_TYPE_GALLERY, src, true, 0, 0, size, size);
                    s = textContain.getCurrentShape();
                }
                s.setCrop(bounds, imageRotation, circular, flipH, flipV);
            }
        });
        cropper.show();
    }

    void cropShape() {
        final ShapeComponent s = textContain.getCurrentShape();
        if (s == null) {
            return;
        }
        ImageCropperDialog cropper = new ImageCropperDialog(this, s.getImageSource(), s.getBitmapPortion(true), s.getBitmapInRotation(),
                s.isBitmapCircularCrop(), true, s.isFlipHor(), s.isFlipVer(), false);
        cropper.setCropListener(new ImageCropperDialog.OnCropEventListener() {
            @Override
            public void cropDone(RectF bounds, int imageRotation, boolean circular, boolean flipH, boolean flipV, int[] dimensionsIfNeeded) {
                // An unchanged crop adds no history step.
                if (!s.compareCrop(bounds, imageRotation, circular, flipH, flipV)) {
                    saveCurrShapeState(s);
                    s.setCrop(bounds, imageRotation, circular, flipH, flipV);
                }
            }
        });
        cropper.show();
    }

    void eraseShape() {
        final ShapeComponent s = textContain.getCurrentShape();
        if (s != null && s.getCurrBitmap() == null) {
            // Not drawn yet, so its image is not loaded.
            s.loadResources();
        }
        if (s == null || s.getCurrBitmap() == null) {
            return;
        }
        // The dialog edits the shape's current masks over its bitmap, and a finished erase is one
        // history step.
        new EraseBitmapDialog(this, s.getBmpPathMasks(), s.getCurrBitmap(), new EraseBitmapDialog.EraseBitmapInterface() {
            @Override
            public void OnDoneErase(BmpPathMasks eraser) {
                saveCurrShapeState(s);
                s.setBmpPathMasks(eraser);
            }
        }).show();
    }

    /**
     * A picked photo becomes the background, cropped; the canvas takes the crop's aspect.
     */
    void cropNewBackground(final String path) {
        // The crop starts on the default full rect with rotation 0.
        ImageCropperDialog cropper = new ImageCropperDialog(this, new ImageSource(path), new RectF(0, 0, 100, 100), 0, false, false, false, false, false);
        cropper.setCropListener(new ImageCropperDialog.OnCropEventListener() {
            @Override
            public void cropDone(RectF bounds, int imageRotation, boolean circular, boolean flipH, boolean flipV, int[] dimensionsIfNeeded) {
                history.addAction(getBgBundle(), HistoryType.bg_action, null);
                // setAsBitmap takes the file and the crop; the circle and flip settings are
                // applied after it.
                usedImage.setAsBitmap(MainActivity.this, path, bounds, imageRotation);
                usedImage.setCircular(circular);
                usedImage.setFlipH(flipH);
                usedImage.setFlipV(flipV);
                updateBackground(true);
            }
        });
        cropper.show();
    }

    void cropBackground() {
        if (!hasBitmapBg()) {
            return;
        }
        // Opens on the background's current crop, rotation, circle and flips.
        ImageCropperDialog cropper = new ImageCropperDialog(this, usedImage.getImageSource(), usedImage.getBitmapPortion(true), usedImage.getRotation(),
                usedImage.isCircular(), true, usedImage.isFlipH(), usedImage.isFlipV(), true);
        cropper.setCropListener(new ImageCropperDialog.OnCropEventListener() {
            @Override
            public void cropDone(RectF bounds, int imageRotation, boolean circular, boolean flipH, boolean flipV, int[] dimensionsIfNeeded) {
                history.addAction(getBgBundle(), HistoryType.bg_action, null);
                usedImage.updateBitmapPortion(bounds, imageRotation, MainActivity.this);
                usedImage.setCircular(circular);
                usedImage.setFlipH(flipH);
                usedImage.setFlipV(flipV);
                // When the dialog also returns a size, that size becomes the forced export size.
                if (dimensionsIfNeeded != null) {
                    usedImage.setForcedDims(dimensionsIfNeeded[0], dimensionsIfNeeded[1], true, MainActivity.this);
                }
                updateBackground(true);
            }
        });
        cropper.show();
    }

    /**
     * The image's size; with a photo, keepCrop keeps the crop and the aspect follows the size.
     */
    void resizeCanvas() {
        // The dialog is told whether a bitmap background is present, and it starts on the actual
        // size.
        new imageSizeDialog(this, hasBitmapBg(), usedImage.getActualWidth(), usedImage.getActualHeight(), new imageSizeDialog.imageSizeListener() {
            @Override
            public void onSizePicked(int width, int height, boolean keepCrop) {
                history.addAction(getBgBundle(), HistoryType.bg_action, null);
                usedImage.setForcedDims(width, height, keepCrop, MainActivity.this);
                updateBackground(true);
            }
        }).show();
    }

    // ---------------------------------------------------------------- projects

    public void showProjectBrowser(boolean pickPLP) {
        new projectsBrowser(this, this, pickPLP, projectPickEvent).show();
    }

    final projectsBrowser.projectPickEvent projectPickEvent = new projectsBrowser.projectPickEvent() {
        @Override
        public void loadProject(String path) {
            // Reads the data file, turns relative image names into files of this folder, rebuilds
            // the canvas, and only then remembers the folder so Save writes back into it. Any
            // failure shows the error toast and keeps the previous folder.
            try (InputStream in = new FileInputStream(new File(path, PROJECT_DATA))) {
                Bundle project = readProjectBundle(in);
                findImagesIn(project, new File(path), null);
                applyProject(project);
                currentProjectDir = new File(path);
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, R.string.error_invalid, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * A removed project keeps its files and only gets the marker that hides it from the lists.
         */
        @Override
        public void removeProject(String path) {
            try {
                // An existing marker is left as it is.
                new File(path, "deleted").createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Removing the open project makes the next Save ask for a name instead of writing into
            // the hidden folder.
            if (new File(path).equals(currentProjectDir)) {
                currentProjectDir = null;
            }
            if (controlsHolder != null) controlsHolder.informPresetsChanged();
        }
    };

    /**
     * A bundled project or template: the folder under the assets, as a saved project has it.
     */
    public void loadPresetFromAsset(String assetDir) {
        // Assets cannot be written, so currentProjectDir is cleared and the next Save asks for a
        // name.
        try (InputStream in = getAssets().open(assetDir + "/" + PROJECT_DATA)) {
            Bundle project = readProjectBundle(in);
            findImagesIn(project, null, assetDir);
            applyProject(project);
            currentProjectDir = null;
        } catch (Exception e) {
            Toast.makeText(this, R.string.error_invalid, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A project's data file holds one Bundle, as Parcel.marshall wrote it.
     */
    static Bundle readProjectBundle(InputStream in) throws IOException {
        // The whole stream is read into memory first, since unmarshall takes the complete byte
        // array.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        byte[] data = bytes.toByteArray();
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end, so it must return to 0 before readBundle.
            parcel.setDataPosition(0);
            // The app's class loader lets readBundle read parcelables inside the bundle, such as
            // the RectF crop portion.
            return parcel.readBundle(MainActivity.class.getClassLoader());
        } finally {
            // Recycled in finally, so the parcel goes back to the pool even when reading fails.
            parcel.recycle();
        }
    }

    /**
     * The background first; the objects follow once the canvas has its new size, since their
     * places are kept relative to the container.
     */
    void applyProject(final Bundle project) {
        // Objects and history go first, so neither old objects nor undo steps into the old canvas
        // remain.
        textContain.resetAll();
        history.clearHistory();
        recreatePreviewBg(project.getBundle("background"));
        updateBackground(true);
        textContain.post(new Runnable() {
            @Override
            public void run() {
                textContain.recreateObjects(project.getBundle("objectsBundle"), project.getStringArrayList("objectsIds"));
            }
        });
    }

    // ---------------------------------------------------------------- saving, text styles and export

    static final String PROJECTS_FOLDER = BaseActivity.DIRECTORY_NAME + "/presets";
    static final String STYLES_FOLDER = BaseActivity.DIRECTORY_NAME + "/textstyles";
    /**
     * Longest side of a project thumb, in pixels.
     */
    static final int THUMB_SIZE = 300;

    /**
     * The folder of the project being edited, where Save and the autosave write; null until the
     * project is saved or opened from a folder.
     */
    File currentProjectDir;
    /**
     * The last custom export size, 0 until one is chosen.
     */
    int exportWidth, exportHeight;

    /**
     * The top bar's save and export, and in TEMPLATE mode the bundled templates under the canvas.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        findViewById(R.id.topbar_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProjectAsked();
            }
        });
        findViewById(R.id.topbar_export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExportDialog();
            }
        });
        // Only template mode shows the themes row.
        if (ActSelectionMain.VALUE_FOR_TEMPLATE.equals(getIntent().getStringExtra(ActSelectionMain.KEY_FOR))) {
            findViewById(R.id.themes_container).setVisibility(View.VISIBLE);
            // After recreation the fragment manager restores the fragment, so it is added only on
            // a first start.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().replace(R.id.themes_container, new ThemesTab()).commitNow();
            }
        }
    }

    /**
     * Leaving the editor keeps what changed since the last save.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Runs only when the activity is really closing, has undo steps, and History reports an
        // autosave as due. A project without a folder gets a free name under the projects folder,
        // made by returnAvailableFile from the default name.
        if (isFinishing() && history.hasHistory() && history.shouldAutoSave()) {
            saveProject(currentProjectDir != null ? currentProjectDir
                    : commonFuncs.returnAvailableFile(new File(file_directory_project, PROJECTS_FOLDER), getString(R.string.project_name_default)));
        }
    }

    /**
     * Save from the top bar: into the project's own folder, or else under a name the user gives.
     */
    void saveProjectAsked() {
        // An opened or saved project is saved in place without a prompt.
        if (currentProjectDir != null) {
            saveProject(currentProjectDir);
            return;
        }
        final EditText name = new EditText(this);
        name.setText(R.string.project_name_default);
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(R.string.save_project).setView(name)
                .setPositiveButton(R.string.word_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Slashes become underscores so the name stays a single folder; an empty
                        // name falls back to the default.
                        String given = name.getText().toString().trim().replace('/', '_');
                        saveProject(commonFuncs.returnAvailableFile(new File(file_directory_project, PROJECTS_FOLDER),
                                given.isEmpty() ? getString(R.string.project_name_default) : given));
                    }
                }).setNegativeButton(R.string.word_cancel, null).show();
    }

    /**
     * Writes the project folder: data.plab (the objects and the background bundle, with the image
     * files copied beside it) and the thumb. A removed project saved again shows again.
     */
    boolean saveProject(File dir) {
        // Any failure along the way shows the saving-failed toast and returns false, leaving
        // currentProjectDir unchanged.
        Bundle project = getProjectBundle();
        try {
            dir.mkdirs();
            // Must run before writeBundle: it copies the images and rewrites their paths in the
            // bundle to plain names.
            keepImagesIn(project, dir);
            writeBundle(project, new File(dir, PROJECT_DATA));
            // Scales the longer side to THUMB_SIZE: a 1000 x 750 container gives a scale of 0.3
            // and a 300 x 225 thumb.
            float thumbScale = THUMB_SIZE / (float) Math.max(textContain.getWidth(), textContain.getHeight());
            commonFuncs.saveFile(renderImage(Math.round(textContain.getWidth() * thumbScale), Math.round(textContain.getHeight() * thumbScale)), new File(dir, "thumb"), 1);
            // Deleting the marker makes a project that was removed earlier show again.
            new File(dir, "deleted").delete();
        } catch (Exception e) {
            Toast.makeText(this, R.string.saving_failed, Toast.LENGTH_SHORT).show();
            return false;
        }
        currentProjectDir = dir;
        // A successful save resets the autosave state and refreshes the preset lists.
        history.autoSaveDone();
        if (controlsHolder != null) controlsHolder.informPresetsChanged();
        Toast.makeText(this, R.string.project_saved, Toast.LENGTH_SHORT).show();
        return true;
    }

    static void writeBundle(Bundle b, File file) throws IOException {
        // Pairs with readProjectBundle: the data file holds exactly the marshalled parcel.
        Parcel parcel = Parcel.obtain();
        try (OutputStream out = new FileOutputStream(file)) {
            parcel.writeBundle(b);
            out.write(parcel.marshall());
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Every local image file a bundle (or a bundle in it) names is copied into dir and named
     * relative to it, so that the folder, and the .plp made of it, opens anywhere.
     */
    static void keepImagesIn(Bundle b, File dir) throws IOException {
        // Nested bundles are walked first, so object sources are reached at any depth.
        for (String key : b.keySet()) {
            if (b.get(key) instanceof Bundle) {
                keepImagesIn(b.getBundle(key), dir);
            }
        }
        // Every bundle is read as an ImageSource; one without the source keys comes out empty and
        // is skipped.
        ImageSource src = new ImageSource(b);
        if (src.checkValid() && src.getSourceType() == ImageSource.SourceType.local_file) {
            File file = new File(src.getPath());
            // Only absolute paths to files that exist are handled; names that are already
            // relative, and missing files, stay as they are.
            if (file.isAbsolute() && file.exists()) {
                // A file already in the folder, as after an earlier save, is not copied again.
                if (!dir.equals(file.getParentFile())) {
                    commonFuncs.copyDirectory(file, new File(dir, file.getName()));
                }
                // The bundle keeps only the file name, which findImagesIn resolves against the
                // folder on load.
                b.putString("imgSrcPath", file.getName());
            }
        }
    }

    /**
     * The other way: names relative to a project folder become its files again. From the assets
     * (assetDir), the files are first copied out into the cache folder.
     */
    void findImagesIn(Bundle b, File dir, String assetDir) throws IOException {
        // Same walk as keepImagesIn, nested bundles first.
        for (String key : b.keySet()) {
            if (b.get(key) instanceof Bundle) {
                findImagesIn(b.getBundle(key), dir, assetDir);
            }
        }
        ImageSource src = new ImageSource(b);
        // Only relative names, the form keepImagesIn writes, are resolved; absolute paths are left
        // alone.
        if (src.checkValid() && src.getSourceType() == ImageSource.SourceType.local_file && !new File(src.getPath()).isAbsolute()) {
            File file = new File(dir, src.getPath());
            if (assetDir != null) {
                // From the assets, the file is copied into the cache under the same name, so the
                // source can stay of type local_file.
                file = commonFuncs.getCacheFile(src.getPath(), this);
                try (InputStream in = getAssets().open(assetDir + "/" + src.getPath()); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                }
            }
            // The bundle now names the full path, in the project folder or in the cache.
            b.putString("imgSrcPath", file.getPath());
        }
    }

    final stylesBrowser.stylePickEvent stylePickEvent = new stylesBrowser.stylePickEvent() {
        /**
         * The style goes on the selected text, or on a new one, as a history step. The text keeps
         * its words, place, size and angle; spans that reached the end of the style's text reach
         * the end of this one.
         */
        @Override
        public void loadStyle(String styleDir, boolean isDefault) {
            // Built-in styles come from the assets and the user's from their folder; in both cases
            // images are resolved as for a project.
            try (InputStream in = isDefault ? getAssets().open(styleDir + "/" + PROJECT_DATA) : new FileInputStream(new File(styleDir, PROJECT_DATA))) {
                Bundle style = readProjectBundle(in);
                findImagesIn(style, new File(styleDir), isDefault ? styleDir : null);
                // With no text selected, a new text is made to take the style.
                if (textContain.getCurrentText() == null) {
                    textContain.addNewText(bg_layout.getContrastColor());
                }
                TextComponent t = textContain.getCurrentText();
                Bundle own = t.saveToBundle();
                // The text's own state is the history step, so an undo removes the style.
                history.addAction(own, HistoryType.text_action, t.reference);
                // Span ends at or past the end of the style's text are moved to the end of this
                // text. Each entry is split at its first two commas and the middle field is the
                // end: with a 5-character style text and a 12-character text, 0,5,rest becomes
                // 0,12,rest.
                int styleLength = style.getString("textString", "").length();
                for (String key : new String[]{"textColors", "textBolds", "textItalics", "textUnders", "textFonts"}) {
                    ArrayList<String> spans = style.getStringArrayList(key);
                    for (int i = 0; spans != null && i < spans.size(); i++) {
                        String[] parts = spans.get(i).split(",", 3);
                        if (Integer.parseInt(parts[1]) >= styleLength) {
                            spans.set(i, parts[0] + "," + t.returnText().length() + "," + parts[2]);
                        }
                    }
                }
                // The text's own words, size, angle and old container size replace the style's, so
                // only the look changes.
                style.putString("textString", own.getString("textString"));
                style.putString("textSize", own.getString("textSize"));
                style.putInt("textRotation", own.getInt("textRotation"));
                style.putInt("textOldContainerWidth", own.getInt("textOldContainerWidth"));
                style.putInt("textOldContainerHeight", own.getInt("textOldContainerHeight"));
                t.applyBundle(style, true);
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, R.string.error_invalid, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Like a project, a removed style keeps its files and gets the marker that hides it.
         */
        @Override
        public void removeStyle(String styleDir) {
            try {
                new File(styleDir, "deleted").createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The selected text's bundle, with its thumb, becomes a style of the user's list.
     */
    void saveTextStyle() {
        TextComponent t = textContain.getCurrentText();
        if (t == null) {
            return;
        }
        // Each style gets a new folder, named by the current time in milliseconds.
        File dir = new File(file_directory_project, STYLES_FOLDER + "/style" + System.currentTimeMillis());
        Bundle style = t.saveToBundle();
        // At least 1 x 1, since createBitmap refuses a zero size.
        Bitmap thumb = Bitmap.createBitmap(Math.max(1, t.getWidth()), Math.max(1, t.getHeight()), Bitmap.Config.ARGB_8888);
        // Render mode is on only around the draw into the thumb, then back to normal display.
        t.setRenderMode(true, 1);
        t.draw(new Canvas(thumb));
        t.setRenderMode(false, 1);
        try {
            dir.mkdirs();
            // Images are copied into the style folder as for a project, before the data file is
            // written.
            keepImagesIn(style, dir);
            writeBundle(style, new File(dir, PROJECT_DATA));
            commonFuncs.saveFile(thumb, new File(dir, "thumb"), 1);
            Toast.makeText(this, R.string.style_saved, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(this, R.string.saving_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The export dialog opens on the image's size (its forced size if it has one), on the last
     * custom size once there is one, and on PNG when the background lets light through.
     */
    void showExportDialog() {
        // A forced size is what the export uses; otherwise the canvas model's own size.
        int width = usedImage.forcedDims ? usedImage.getActualWidth() : usedImage.getWidth();
        int height = usedImage.forcedDims ? usedImage.getActualHeight() : usedImage.getHeight();
        // An exportWidth above 0 tells the dialog that a custom size exists; the last flag lets it
        // open on PNG.
        final export_image_dialog dialog = new export_image_dialog(this, width, height, exportWidth > 0, exportWidth, exportHeight, bg_layout.hasTransparency());
        dialog.setOnGalleryButtonClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportImage(dialog);
            }
        });
        dialog.setOnShareButtonClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // exportImage returns null on failure, and shareImage then does nothing.
                shareImage(exportImage(dialog), null);
            }
        });
        dialog.setOnSocialMediaShare(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The package is chosen by the id of the pressed button; any other id falls to the
                // last one.
                String app = v.getId() == R.id.share_facebook ? "com.facebook.katana"
                        : v.getId() == R.id.share_instagram ? "com.instagram.android"
                        : v.getId() == R.id.share_twitter ? "com.twitter.android" : "com.pinterest";
                shareImage(exportImage(dialog), app);
            }
        });
        dialog.show();
    }

    /**
     * Renders at the dialog's size, compresses to its format and writes the file to the Output
     * folder. Null when it could not be written.
     */
    File exportImage(export_image_dialog dialog) {
        boolean png = dialog.getSelectedFormat() == Bitmap.CompressFormat.PNG;
        // The extension follows the chosen format, and shareImage later reads it to set the MIME
        // type.
        File file = new File(getFilePathCache(this, "image_" + System.currentTimeMillis() + (png ? ".png" : ".jpg")));
        try {
            int width = Integer.parseInt(dialog.widthVal.getText().toString());
            int height = Integer.parseInt(dialog.heightVal.getText().toString());
            // At spinner position 1 the typed size is remembered for the next dialog.
            if (dialog.quality.getSelectedItemPosition() == 1) {
                exportWidth = width;
                exportHeight = height;
            }
            // A bad number in either field throws before this and ends in the error toast, with
            // the dialog left open.
            Bitmap image = renderImage(width, height);
            try (OutputStream out = new FileOutputStream(file)) {
                // Quality 100; PNG ignores the quality value.
                image.compress(dialog.getSelectedFormat(), 100, out);
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.error_save_image, Toast.LENGTH_SHORT).show();
            return null;
        }
        // The dialog closes only after a successful write.
        dialog.dismiss();
        Toast.makeText(this, getString(R.string.saved_as) + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
        return file;
    }

    /**
     * Through the FileProvider, to the given app or, without one or when it is missing, to the
     * app the user picks.
     */
    void shareImage(File file, String app) {
        if (file == null) {
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(file.getName().endsWith(".png") ? "image/png" : "image/jpeg");
        // The authority, packageName plus .provider, must match the FileProvider declared for the
        // app; the read grant lets the receiving app open the file.
        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".provider", file));
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (app != null) {
            try {
                // A copy of the intent is aimed at the package. Without that app, startActivity
                // throws and the chooser opens instead.
                startActivity(new Intent(share).setPackage(app));
                return;
            } catch (ActivityNotFoundException e) {
                // Not installed: the user picks the app.
            }
        }
        startActivity(Intent.createChooser(share, null));
    }

    /**
     * The canvas at width x height without selection handles: the background, the visible effect
     * overlays and the objects, drawn in render mode as textContainer.mergeObjects does.
     */
    public Bitmap renderImage(int width, int height) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // Scales from the on-screen container to the output: a 540 x 720 container exported at
        // 1080 x 1440 gives 2 on both axes, and the larger factor goes to the render modes.
        float scaleX = width / (float) textContain.getWidth();
        float scaleY = height / (float) textContain.getHeight();
        canvas.scale(scaleX, scaleY);
        bg_layout.setRenderMode(true, Math.max(scaleX, scaleY));
        textContain.setRenderMode(true, Math.max(scaleX, scaleY));
        usedImage.shouldUnloadBitmap = true;
        // Drawn back to front in the order the frame stacks them; hidden overlays are skipped.
        for (View layer : new View[]{bg_layout, vignetteEffect, quoteEffect, stripesEffect, textContain}) {
            if (layer.getVisibility() == View.VISIBLE) {
                layer.draw(canvas);
            }
        }
        // Normal display mode is restored, and the background is redrawn on screen.
        bg_layout.setRenderMode(false, 1);
        textContain.setRenderMode(false, 1);
        usedImage.shouldUnloadBitmap = true;
        bg_layout.invalidate();
        return bmp;
    }

    // ---------------------------------------------------------------- helper

    /**
     * The editor as the views see it: the container's size, the zoom, the visible corner and the
     * snapping to the canvas's edges and middle.
     */
    public class MainHelper {

        public int getContainerWidth() {
            // The container is MATCH_PARENT in the canvas frame, so this is the canvas size on
            // screen.
            return textContain.getWidth();
        }

        public int getContainerHeight() {
            return textContain.getHeight();
        }

        public textContainer getTextContain() {
            return textContain;
        }

        public ScrollView getLayerHolderScroll() {
            return layersScroll;
        }

        public CurrImage getUsedImageInfoBg() {
            return usedImage;
        }

        public Bitmap getUsedBitmapBg() {
            return bg_layout.getCurrentBitmap();
        }

        public float getZoomFactor() {
            return zoomWidget.getZoomFactor();
        }

        /**
         * The top-left corner of the part of the canvas that shows in the zoom widget, in container
         * coordinates.
         */
        public PointF getViewOrigin() {
            // The negated frame position is the zoom widget's corner relative to the frame; the
            // inverse of the frame's own matrix takes it into container coordinates. When the
            // whole canvas is in view the values fall below 0 and are clamped to 0.
            float[] corner = {-canvasFrame.getLeft(), -canvasFrame.getTop()};
            Matrix inverse = new Matrix();
            canvasFrame.getMatrix().invert(inverse);
            inverse.mapPoints(corner);
            return new PointF(Math.max(0, corner[0]), Math.max(0, corner[1]));
        }

        public void motionActionUp() {
            // Snapping draws no guides, so there is nothing to take away when a drag ends.
        }

        public boolean safetyCheck() {
            // True once the container has a non-zero size, which the position calculations based
            // on it need.
            return textContain != null && textContain.getWidth() > 0 && textContain.getHeight() > 0;
        }

        public boolean snapEnabled() {
            return true;
        }

        /**
         * Snaps to the edges, and with withMiddle also to the middle, when within a few pixels.
         */
        public float snapPosX(float pos, boolean withMiddle) {
            // With no halfSize, all three offsets in snap are 0, so a single point snaps.
            return snap(pos, 0, getContainerWidth(), withMiddle);
        }

        public float snapPosY(float pos, boolean withMiddle) {
            return snap(pos, 0, getContainerHeight(), withMiddle);
        }

        /**
         * pos is the top-left of an object halfSize*2 wide; its edges or its middle snap.
         */
        public float snapPosX(float pos, float halfSize, boolean withMiddle) {
            return snap(pos, halfSize, getContainerWidth(), withMiddle);
        }

        public float snapPosY(float pos, float halfSize, boolean withMiddle) {
            return snap(pos, halfSize, getContainerHeight(), withMiddle);
        }

        private float snap(float pos, float halfSize, int size, boolean withMiddle) {
            // 4 dp on screen, divided by the zoom so the pull feels the same at any zoom. At 2x
            // zoom on a density-2 screen, 8 px becomes 4 canvas px.
            float range = commonFuncs.dpToPx(4) / getZoomFactor();
            // Guides are tried in order, edges before the middle, and the first match wins.
            float[] guides = withMiddle ? new float[]{0, size / 2f, size} : new float[]{0, size};
            for (float guide : guides) {
                // The object's start, middle and end are tried against each guide. With size 1000,
                // halfSize 50 and a range of 4, pos 447 puts the middle at 497, within 3 of 500,
                // so 450 comes back.
                for (float offset : new float[]{0, halfSize, halfSize * 2}) {
                    if (Math.abs(pos + offset - guide) < range) {
                        return guide - offset;
                    }
                }
            }
            // With no guide in range, the position comes back unchanged.
            return pos;
        }
    }
}
