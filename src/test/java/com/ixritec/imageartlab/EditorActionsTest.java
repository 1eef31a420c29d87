/*
 * Each test opens the editor with an empty Intent and runs actions through doActionFor or by
 * clicking the editor's own views. It then checks the objects in textContain, often pressing the
 * undo button afterwards to see the earlier state return. Results from outside pickers are fed in
 * through the activity shadow, dialogs are found with ShadowDialog, touches are sent as
 * MotionEvent sequences, and views are drawn into bitmaps so their pixels can be read. Work posted
 * to the main looper runs only when idle is called, so the tests call it after steps that post
 * work.
 */
package com.ixritec.imageartlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.ixritec.imageartlab.ImageInfo.CurrImage;
import com.ixritec.imageartlab.ImageInfo.ImageSource;
import com.ixritec.imageartlab.ShapeObject.ArrowPanel;
import com.ixritec.imageartlab.ShapeObject.BezierPanel;
import com.ixritec.imageartlab.ShapeObject.ShapeComponent;
import com.ixritec.imageartlab.ShapeObject.customBezier;
import com.ixritec.imageartlab.TextObject.TextComponent;
import com.ixritec.imageartlab.controls.TabActions;
import com.ixritec.imageartlab.controls.functions.interval;
import com.ixritec.imageartlab.controls.widgets.ImageErasePreviewer;
import com.ixritec.imageartlab.controls.widgets.ImportedImageList;
import com.ixritec.imageartlab.controls.widgets.slider_ui;
import com.ixritec.imageartlab.controls.widgets.textSelector;
import com.ixritec.imageartlab.font.fontItem;
import com.ixritec.imageartlab.undo.History;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The editor's direct actions, each on objects made here; the system picker is stood in for by a
 * result Intent carrying a file the test wrote.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorActionsTest {

    MainActivity editor;

    @Before
    public void openEditor() {
        // An Intent with no extras; setup takes the activity through create, start and resume.
        editor = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        // Runs what startup posted to the main looper.
        idle();
    }

    @Test
    public void textIsEditedAndQuotesBecomeTexts() {
        editor.doActionFor(TabActions.ADD_TEXT, History.ComponentType.text);
        // The added text becomes the current one.
        TextComponent text = editor.textContain.getCurrentText();
        String before = text.returnText();
        editor.doActionFor(TabActions.EDIT_TEXT, History.ComponentType.text);
        // EDIT_TEXT opens the editor dialog; setting its field and pressing OK writes the text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_editor_dialog)).setText("Hello");
        dialog.findViewById(R.id.Edit_text_Ok).performClick();
        assertEquals("Hello", text.returnText());
        undo();
        assertEquals(before, text.returnText());
        // a double tap on the selected text opens the editor too
        tap(editor.textContain, 10, 10);
        tap(editor.textContain, 10, 10);
        assertTrue(ShadowDialog.getLatestDialog() instanceof textEditorDialog);
        // Closed so that later dialog lookups do not find it.
        ShadowDialog.getLatestDialog().dismiss();

        // A font picked from the list lands on the range selected in the dialog's preview.
        editor.doActionFor(TabActions.FONT, History.ComponentType.text);
        // The font dialog is a fragment, added when the posted transaction runs.
        idle();
        Dialog fonts = ((androidx.fragment.app.DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("font")).getDialog();
        ((textSelector) fonts.findViewById(R.id.textFont)).setSelection(0, 6);
        ListView list = fonts.findViewById(R.id.font_listView);
        // Row 1 is taken from the adapter, and its view is built and clicked as a tap would do.
        fontItem font = (fontItem) list.getAdapter().getItem(1);
        list.getAdapter().getView(1, null, list).performClick();
        fonts.findViewById(R.id.font_dialog_ok).performClick();
        idle();
        // The last font interval carries the chosen font over characters 0 to 6.
        interval picked = text.getFonts().getLastAttr();
        assertEquals(font.font_path, picked.getFont().getPath());
        assertEquals(0, picked.getStart());
        assertEquals(6, picked.getEnd());
        undo();
        // After undo, no font interval is left.
        assertTrue(text.getFonts().getIntervals().isEmpty());

        editor.doActionFor(TabActions.QUOTES, History.ComponentType.text);
        // QUOTES starts quotes_browser for a result.
        ShadowActivity.IntentForResult asked = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(quotes_browser.class.getName(), asked.intent.getComponent().getClassName());
        // The answer carries the quote text under QUOTE_EXPORTED.
        shadowOf(editor).receiveResult(asked.intent, 12, new Intent().putExtra(quotes_browser.QUOTE_EXPORTED, "A quote"));
        // The quote is added as a new text next to the first one and becomes current.
        assertEquals(2, editor.textContain.getChildCount());
        assertEquals("A quote", editor.textContain.getCurrentText().returnText());
    }

    @Test
    public void pickedImageBecomesShapeAndIsCropped() throws Exception {
        // Granted first, so the action goes straight to the picker instead of asking for
        // permission.
        grantStorage();
        editor.doActionFor(TabActions.GALLERY_IMAGE, History.ComponentType.shape);
        // A red 200 by 100 PNG is handed back as the picked file.
        pickFile(picture(200, 100));
        // The crop dialog opens on the picked image; OK keeps it whole.
        cropDialogOk(false);
        ShapeComponent shape = editor.textContain.getCurrentShape();
        assertNotNull(shape);
        assertEquals(ShapeComponent.SHAPE_TYPE_GALLERY, shape.getShapeType());
        // The 2:1 picture gives a 2:1 shape.
        assertEquals(2f, shape.width_f / shape.height_f, 0.05f);

        editor.doActionFor(TabActions.CROP, History.ComponentType.shape);
        // A circular crop, which the undo below clears.
        cropDialogOk(true);
        assertTrue(shape.isBitmapCircularCrop());
        undo();
        // After undo, the shape is read again from textContain instead of relying on the held
        // reference.
        shape = editor.textContain.getCurrentShape();
        assertFalse(shape.isBitmapCircularCrop());

        // reselect: another picked image in the same shape, one undo brings the first back
        String first = shape.getImageSource().getPath();
        // RESELECT on the current shape; picture names its files by width, so the 100 by 100 file
        // differs from the first one.
        editor.doActionFor(TabActions.RESELECT, History.ComponentType.shape);
        pickFile(picture(100, 100));
        cropDialogOk(false);
        assertNotEquals(first, shape.getImageSource().getPath());
        undo();
        shape = editor.textContain.getCurrentShape();
        assertEquals(first, shape.getImageSource().getPath());

        // A stroke across the middle of the erase dialog's image clears the shape's middle.
        editor.doActionFor(TabActions.ERASE, History.ComponentType.shape);
        // The erase dialog, whose views are ready after the next idle.
        Dialog eraser = ShadowDialog.getLatestDialog();
        idle();
        // The drawing view is the second child of erase_bmp_content.
        View eraseView = ((ViewGroup) eraser.findViewById(R.id.erase_bmp_content)).getChildAt(1);
        drawn(eraseView); // shown, as before a finger can touch it
        // a touch on the magnifier moves it to the bottom-right corner
        ImageErasePreviewer previewer = eraser.findViewById(R.id.erase_content);
        float top = previewer.previewCenter().y;
        tap(previewer, previewer.previewCenter().x, top);
        // After the touch, the magnifier has moved down.
        assertTrue(previewer.previewCenter().y > top);
        float y = eraseView.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A press at the left edge at mid height, moves every 10 pixels up to the right edge, then
        // a release.
        eraseView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
        for (int x = 10; x <= eraseView.getWidth(); x += 10) {
            eraseView.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        eraseView.dispatchTouchEvent(MotionEvent.obtain(t, t + 999, MotionEvent.ACTION_UP, eraseView.getWidth(), y, 0));
        // a square selection with its left edge dragged onto its right edge grows again from its corner
        eraser.findViewById(R.id.erase_sel).performClick();
        idle();
        drawn(eraseView);
        eraser.findViewById(R.id.sel_type_square).performClick();
        // Read by reflection because the field is private. sel keeps the object read here, and the
        // checks below look at it after the drags.
        java.lang.reflect.Field rect = eraseView.getClass().getDeclaredField("currSelectionRect");
        rect.setAccessible(true);
        RectF sel = (RectF) rect.get(eraseView);
        // The left edge is dragged 20 past the right edge.
        drag(eraseView, sel.left, sel.centerY(), sel.right + 20, sel.centerY());
        // Then the bottom-right corner is dragged out by 20 in each direction.
        drag(eraseView, sel.right, sel.bottom, sel.right + 20, sel.bottom + 20);
        assertTrue(sel.width() > 2);
        eraser.findViewById(R.id.erase_bmp_ok).performClick();
        // After OK, the middle row two thirds across is almost clear, while row 3 near the top is
        // still red.
        assertTrue(Color.alpha(drawn(shape).getPixel(2 * shape.getWidth() / 3, shape.getHeight() / 2)) < 50);
        assertEquals(Color.RED, drawn(shape).getPixel(2 * shape.getWidth() / 3, 3));
        undo();
        // Undo brings the red back at the erased point.
        assertEquals(Color.RED, drawn(editor.textContain.getCurrentShape()).getPixel(2 * shape.getWidth() / 3, shape.getHeight() / 2));
    }

    @Test
    public void existingShapeIsEditedAndTextured() throws Exception {
        // Done after action -60 leaves one shape, which the next line reads as current.
        editor.doActionFor(-60, History.ComponentType.shape);
        idle();
        editor.findViewById(R.id.option_edit_done).performClick();
        ShapeComponent shape = editor.textContain.getCurrentShape();
        editor.doActionFor(TabActions.EDIT_SHAPE, History.ComponentType.shape);
        idle();
        // EDIT_SHAPE holds the current shape as the tool's edit reference; Done clears it and
        // changes the shape in place, so there is still one object.
        assertEquals(shape, editor.shapesCreatorTool.editShapeReference);
        editor.findViewById(R.id.option_edit_done).performClick();
        assertNull(editor.shapesCreatorTool.editShapeReference);
        assertEquals(1, editor.textContain.getChildCount());

        grantStorage();
        // With true the texture goes to the current shape; the false call below gives one to the
        // text.
        editor.pickNewTexture(true);
        File texture = picture(40, 40);
        pickFile(texture);
        cropDialogOk(false);
        // A texture made from the picked file is valid; one undo removes it.
        assertTrue(editor.textContain.getCurrentShape().getTextureSrc().checkValid());
        undo();
        assertFalse(editor.textContain.getCurrentShape().getTextureSrc().checkValid());

        editor.doActionFor(TabActions.ADD_TEXT, History.ComponentType.text);
        editor.pickNewTexture(false);
        pickFile(texture);
        cropDialogOk(false);
        assertTrue(editor.textContain.getCurrentText().getTextureSrc().checkValid());
        undo();
        assertFalse(editor.textContain.getCurrentText().getTextureSrc().checkValid());
    }

    @Test
    public void drawingArrowAndBezierBecomeShapesAndAreEditedAgain() {
        int[] panels = {-30, -84, -82};
        // Each action number is paired with the overlay at the same index; the drag draws on that
        // overlay from its first-quarter point to its third-quarter point.
        View[] overlays = {editor.drawingPanel, editor.arrowPanel, editor.bezierPanel};
        for (int i = 0; i < panels.length; i++) {
            editor.doActionFor(panels[i], History.ComponentType.shape);
            idle();
            View o = overlays[i];
            drag(o, o.getWidth() / 4f, o.getHeight() / 4f, o.getWidth() * 3 / 4f, o.getHeight() * 3 / 4f);
            editor.findViewById(R.id.option_edit_done).performClick();
            // Each Done adds one object.
            assertEquals(i + 1, editor.textContain.getChildCount());
        }
        // The last object made is the bezier.
        ShapeComponent bezier = editor.textContain.getCurrentShape();
        editor.doActionFor(TabActions.EDIT_BEZIER, History.ComponentType.shape);
        idle();
        assertEquals(bezier, editor.bezierPanel.editShapeReference);
        // moving the whole bezier: each drag moves it by its own length
        editor.bezierPanel.setCurrMode(BezierPanel.BezierMode.moveB);
        // The end point of the first element of the first bezier.
        customBezier.cubicToElement first = editor.bezierPanel.customBeziers.get(0).actions.getFirst();
        float x = first.x3;
        drag(editor.bezierPanel, 10, 10, 30, 10);
        // Two drags, of 20 and 10, move it by 30 in all: each drag counts only its own motion, not
        // the distance from the first press.
        drag(editor.bezierPanel, 100, 50, 110, 50);
        assertEquals(x + 30, first.x3, 0.5f);
        editor.findViewById(R.id.option_edit_done).performClick();
        // The arrow, the second object made, is selected again.
        editor.textContain.selectByReference(((ShapeComponent) editor.textContain.getChildAt(1)).reference);
        // a panel that has not drawn an arrow yet loads the saved one
        ArrowPanel fresh = new ArrowPanel(editor);
        fresh.prepareEdit((ShapeComponent) editor.textContain.getChildAt(1));
        fresh.initiate(null);
        // Before drawing anything, the fresh panel takes the saved arrow's stroke width of 3 dp.
        assertEquals(commonFuncs.dpToPxInt(3), fresh.fillOptions.getStroke_width());
        editor.doActionFor(TabActions.EDIT_ARROW, History.ComponentType.shape);
        idle();
        // EDIT_ARROW edits that arrow; Done clears the reference and adds nothing.
        assertEquals(editor.textContain.getChildAt(1), editor.arrowPanel.editShapeReference);
        editor.findViewById(R.id.option_edit_done).performClick();
        assertNull(editor.arrowPanel.editShapeReference);
        assertEquals(3, editor.textContain.getChildCount());
        undo();
        undo();
        undo();
        assertEquals(2, editor.textContain.getChildCount());
    }

    @Test
    public void shapeDrawsItsSourceTextureAndEffects() throws Exception {
        // a sticker given as one asset file draws that file, as its folder does
        editor.textContain.addNewShape(ShapeComponent.SHAPE_TYPE_STICKER, new ImageSource("stickers/square", true), true, 0, 0, 100, 100);
        idle();
        // The centre pixel of the sticker given by its folder is the reference colour.
        int blue = drawn(editor.textContain.getCurrentShape()).getPixel(50, 50);
        editor.textContain.addNewShape(ShapeComponent.SHAPE_TYPE_STICKER, new ImageSource("stickers/square/3.png", false), true, 0, 0, 100, 100);
        idle();
        ShapeComponent shape = editor.textContain.getCurrentShape();
        assertEquals(blue, drawn(shape).getPixel(50, 50));

        // a texture of a red band over a blue one, twice as wide as high: kept aspect tiles it, else it is stretched
        int[] pixels = new int[200];
        java.util.Arrays.fill(pixels, 0, 100, Color.RED);
        java.util.Arrays.fill(pixels, 100, 200, Color.BLUE);
        File texture = new File(editor.getCacheDir(), "bands.png");
        // A 20 by 10 bitmap: the first 100 pixels fill the top 5 rows with red, the last 100 fill
        // the bottom 5 with blue.
        commonFuncs.saveFile(Bitmap.createBitmap(pixels, 20, 10, Bitmap.Config.ARGB_8888), texture, 1);
        shape.setNewTextureSrc(new ImageSource(texture.getPath()), 0, new android.graphics.RectF(0, 0, 100, 100), false, false);
        // Stretched over the 100 by 100 shape, y 60 falls in the lower half, so it is blue.
        assertEquals(Color.BLUE, drawn(shape).getPixel(50, 60));
        shape.setTextureMaintainAspect(true);
        // With aspect kept, if each tile spans the 100-pixel width it is 50 high, so y 60 is 10
        // into the second tile, in its red band.
        assertEquals(Color.RED, drawn(shape).getPixel(50, 60));
        // Removed so that the colour checks below see no texture.
        shape.removeTexture();

        // colour removal with a blur keeps the colour overlay
        shape.setRemoveColorOptionsPacked(true, 2, null);
        // A red overlay at 1 paints the middle red even with the blur set.
        shape.setColorOverlay(true, 1, Color.RED, new GradientMaker.GradientFill());
        assertEquals(Color.RED, drawn(shape).getPixel(50, 50));

        // a shape saved with the old single remove colour keeps it
        android.os.Bundle old = shape.saveToBundle();
        // The bundle is made to look older: the new key is removed and the single colour and
        // tolerance keys are put in.
        old.remove("shapeRemoveColorCT");
        old.putInt("shapeRemoveColorColor", Color.GREEN);
        old.putInt("shapeRemoveColorTolerance", 30);
        shape.applyBundle(old, true);
        // applyBundle turns the old keys into the first entry of the colour list.
        assertEquals(Color.GREEN, shape.getRemoveColorsTolerances(false).get(0).c);
        assertEquals(30, shape.getRemoveColorsTolerances(false).get(0).t);
    }

    @Test
    public void stickerIsPickedAndReselected() throws Exception {
        editor.doActionFor(TabActions.NEW_STICKER, History.ComponentType.shape);
        // The first thumbnail is the circle sticker, the second the square one.
        stickerThumb(0).performClick();
        editor.findViewById(R.id.option_edit_done).performClick();
        ShapeComponent sticker = editor.textContain.getCurrentShape();
        assertEquals("stickers/circle", sticker.getImageSource().getPath());

        // another one, then Cancel puts the first back
        editor.doActionFor(TabActions.RESELECT, History.ComponentType.shape);
        stickerThumb(1).performClick();
        assertEquals("stickers/square", sticker.getImageSource().getPath());
        // Cancel puts the first source back without adding an object.
        editor.findViewById(R.id.option_edit_cancel).performClick();
        assertEquals("stickers/circle", sticker.getImageSource().getPath());
        assertEquals(1, editor.textContain.getChildCount());
    }

    /** The nth sticker of the open panel, once its thumbnails have loaded. */
    private View stickerThumb(int n) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds, before giving up.
        for (int i = 0; i < 500; i++) {
            idle();
            java.util.List<View> thumbs = new java.util.ArrayList<>();
            for (View b : imageButtons(editor.findViewById(R.id.controls_layout))) {
                // Loaded thumbnails are the preset_clickable buttons that have a click listener.
                if (b.getId() == R.id.preset_clickable && b.hasOnClickListeners()) thumbs.add(b);
            }
            if (thumbs.size() > n) return thumbs.get(n);
            Thread.sleep(20); // real time: the thumbnails load on a worker thread
        }
        throw new AssertionError("no sticker " + n);
    }

    @Test
    public void objectsAreDuplicatedOrderedAndDeleted() {
        editor.doActionFor(TabActions.ADD_TEXT, History.ComponentType.text);
        TextComponent first = editor.textContain.getCurrentText();
        // The copy is added and becomes current.
        editor.doActionFor(TabActions.DUPLICATE, History.ComponentType.text);
        assertEquals(2, editor.textContain.getChildCount());
        TextComponent copy = editor.textContain.getCurrentText();
        // TO_BACK moves the copy to index 0, and TO_FRONT moves it back to the top.
        editor.doActionFor(TabActions.TO_BACK, History.ComponentType.text);
        assertEquals(copy, editor.textContain.getChildAt(0));
        editor.doActionFor(TabActions.TO_FRONT, History.ComponentType.text);
        assertEquals(copy, editor.textContain.getChildAt(1));
        undo(); // the order alone goes back
        assertEquals(copy, editor.textContain.getChildAt(0));
        assertEquals(2, editor.textContain.getChildCount());
        // DELETE removes the current object, the copy, and leaves the first.
        editor.doActionFor(TabActions.DELETE, History.ComponentType.text);
        assertEquals(1, editor.textContain.getChildCount());
        assertEquals(first, editor.textContain.getChildAt(0));
        undo();
        assertEquals(2, editor.textContain.getChildCount());
    }

    @Test
    public void backgroundTakesPhotoSizeAndRotation() throws Exception {
        grantStorage();
        editor.doActionFor(TabActions.PHOTO_BG, History.ComponentType.bg);
        // A 300 by 100 picture gives a 3:1 background.
        pickFile(picture(300, 100));
        cropDialogOk(false);
        assertEquals(CurrImage.TYPE_PHOTO, editor.usedImage.getType());
        assertEquals(3f, editor.usedImage.getWidth() / (float) editor.usedImage.getHeight(), 0.05f);
        assertTrue(editor.hasBitmapBg());

        editor.doActionFor(TabActions.CROP, History.ComponentType.bg);
        // A circular crop on the background, undone below.
        cropDialogOk(true);
        assertTrue(editor.usedImage.isCircular());
        undo();
        assertFalse(editor.usedImage.isCircular());

        editor.doActionFor(TabActions.RESIZE, History.ComponentType.bg);
        android.app.AlertDialog sizeDialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) sizeDialog.findViewById(R.id.image_size_width)).setText("900");
        ((EditText) sizeDialog.findViewById(R.id.image_size_height)).setText("300");
        // OK applies the typed 900 by 300; idle then runs any work this posted before the sizes
        // are read.
        sizeDialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(900, editor.usedImage.getActualWidth());
        assertEquals(300, editor.usedImage.getActualHeight());

        editor.doActionFor(TabActions.BLUR_BG, History.ComponentType.bg);
        // BLUR_BG switches the background to the blurred type.
        assertEquals(MainActivity.BG_TYPE_BLURRED, editor.usedImage.getType());
        // the strip of imported images, tapped before it is built, then built on the blurred background
        ImportedImageList strip = new ImportedImageList(editor, null);
        int[] picked = new int[1];
        strip.setSelectListener(item -> picked[0]++);
        tap(strip, 5, 5);
        strip.updateImageList();
        // Exactly one selection is reported across the early tap and the build.
        assertEquals(1, picked[0]);
        undo();
        assertEquals(CurrImage.TYPE_PHOTO, editor.usedImage.getType());

        int width = editor.usedImage.getWidth();
        editor.doActionFor(TabActions.ROTATE, History.ComponentType.bg);
        // ROTATE swaps the sides, so the old width becomes the new height.
        assertEquals(width, editor.usedImage.getHeight());
        editor.findViewById(R.id.topbar_export).performClick();
        export_image_dialog export = (export_image_dialog) ShadowDialog.getLatestDialog();
        // The export dialog offers the rotated sides, with the height three times the width.
        assertEquals(3f, Float.parseFloat(export.heightVal.getText().toString()) / Float.parseFloat(export.widthVal.getText().toString()), 0.05f);
        export.dismiss();
        undo();
        // Undo turns the background back.
        assertEquals(width, editor.usedImage.getWidth());
    }

    @Test
    public void checkedLayersAreArrangedMergedLockedHiddenAndDeleted() {
        editor.doActionFor(TabActions.ADD_TEXT, History.ComponentType.text);
        editor.doActionFor(TabActions.ADD_TEXT, History.ComponentType.text);
        // Opens the layers panel, then its select mode, in which rows can be checked.
        editor.findViewById(R.id.topbar_layers).performClick();
        editor.findViewById(R.id.layers_select).performClick();
        checkAllLayers();
        TextComponent first = (TextComponent) editor.textContain.getChildAt(0);

        // align right (left, centre, right, top, centre, bottom), rotate, scale: one undo each
        editor.doActionFor(74, History.ComponentType.multiple);
        // The third button is right, in the order given above; imageButtons lists the buttons
        // depth-first.
        imageButtons(editor.findViewById(R.id.controls_layout)).get(2).performClick();
        editor.findViewById(R.id.option_edit_done).performClick();
        // Aligned right, the first text's right edge meets the right edge of the container.
        assertEquals(editor.textContain.getWidth(), first.getX() + first.textWidth, 1f);
        undo();
        assertEquals(0, first.getX(), 0.01f);
        editor.doActionFor(68, History.ComponentType.multiple);
        // The rotate panel's slider, set to 90, becomes each object's angle.
        slider().setBarValue(90);
        editor.findViewById(R.id.option_edit_done).performClick();
        assertEquals(90, first.angle);
        undo();
        assertEquals(0, first.angle);
        float width = first.textWidth;
        editor.doActionFor(70, History.ComponentType.multiple);
        slider().setBarValue(40);
        editor.findViewById(R.id.option_edit_done).performClick();
        // Scaling with the slider at 40 makes the text more than half again as wide.
        assertTrue(first.textWidth > width * 1.5f);
        undo();
        assertEquals(width, first.textWidth, 1f);

        editor.doActionFor(TabActions.LOCK, History.ComponentType.multiple);
        // LOCK, HIDE and DELETE act on every checked object.
        assertTrue(first.isLocked());
        editor.doActionFor(TabActions.HIDE, History.ComponentType.multiple);
        assertTrue(first.isHidden());
        editor.doActionFor(TabActions.DELETE, History.ComponentType.multiple);
        assertEquals(0, editor.textContain.getChildCount());
        undo();
        assertEquals(2, editor.textContain.getChildCount());
        // the restored objects have new rows, to be checked again; hidden ones would draw nothing
        checkAllLayers();
        editor.doActionFor(TabActions.HIDE, History.ComponentType.multiple);
        editor.doActionFor(TabActions.MERGE, History.ComponentType.multiple);
        // MERGE replaces the checked objects with one ShapeComponent; undo brings back two.
        assertEquals(1, editor.textContain.getChildCount());
        assertTrue(editor.textContain.getChildAt(0) instanceof ShapeComponent);
        undo();
        assertEquals(2, editor.textContain.getChildCount());
    }

    private void checkAllLayers() {
        idle();
        for (int i = 0; i < editor.layersHolder.getChildCount(); i++) {
            View row = editor.layersHolder.getChildAt(i);
            // a tap that moves by a pixel checks the row once
            float x = row.getWidth() - 5, y = row.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            // The touch lands near the right end of the row, at mid height.
            row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - 1, y, 0));
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x - 1, y, 0));
        }
        // Both rows end up checked.
        assertEquals(2, editor.layersHolder.getSelectedReferences().size());
    }

    @Test
    public void pickWaitsForStoragePermissionOrTheSettings() {
        editor.doActionFor(TabActions.PHOTO_BG, History.ComponentType.bg);
        // Without storage permission, PHOTO_BG first asks for it; the shadow records the request
        // as a start for result under PERM_RQST_CODE.
        assertEquals(BaseActivity.PERM_RQST_CODE, shadowOf(editor).getNextStartedActivityForResult().requestCode);
        grantStorage();
        // A granted result (0) for that request lets the waiting pick go on with GET_CONTENT.
        editor.onRequestPermissionsResult(BaseActivity.PERM_RQST_CODE, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{0});
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(editor).getNextStartedActivityForResult().intent.getAction());

        // back from the app's settings (21) with the permission: the waiting pick goes on
        shadowOf(editor.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
        editor.doActionFor(TabActions.GALLERY_IMAGE, History.ComponentType.shape);
        // Takes this pick's permission request off the queue.
        shadowOf(editor).getNextStartedActivityForResult();
        grantStorage();
        editor.onActivityResult(21, Activity.RESULT_CANCELED, null);
        // The resumed pick uses the shape request code.
        assertEquals(MainActivity.REQUEST_PICK_SHAPE, shadowOf(editor).getNextStartedActivityForResult().requestCode);
    }

    private void grantStorage() {
        // Grants both the newer media permission and the older storage one.
        shadowOf(editor.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private File picture(int w, int h) throws Exception {
        // A plain red bitmap saved as a PNG in the cache folder; files are named by width, so
        // pictures of the same width share a file.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        File file = new File(editor.getCacheDir(), "picked" + w + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void pickFile(File file) {
        // Takes the next for-result start, which must be the GET_CONTENT picker, and answers it as
        // if the file had been chosen.
        ShadowActivity.IntentForResult asked = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        shadowOf(editor).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private void cropDialogOk(boolean circular) {
        // The crop dialog is the latest one; idle before clicking lets it finish the work it
        // posted.
        Dialog cropper = ShadowDialog.getLatestDialog();
        idle();
        if (circular) {
            // crop_circle switches to a circular crop before OK.
            cropper.findViewById(R.id.crop_circle).performClick();
        }
        cropper.findViewById(R.id.crop_ok).performClick();
        idle();
    }

    private slider_ui slider() {
        // Only direct children of the controls are searched.
        ViewGroup panel = editor.findViewById(R.id.controls_layout);
        for (int i = 0; i < panel.getChildCount(); i++) {
            if (panel.getChildAt(i) instanceof slider_ui) return (slider_ui) panel.getChildAt(i);
        }
        throw new AssertionError("no slider");
    }

    private static java.util.List<View> imageButtons(View v) {
        // Depth-first and in child order, so a button's index follows the layout order.
        java.util.List<View> found = new java.util.ArrayList<>();
        if (v instanceof android.widget.ImageButton) found.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) found.addAll(imageButtons(((ViewGroup) v).getChildAt(i)));
        return found;
    }

    private static Bitmap drawn(View v) {
        // Draws the view at its current size; a view with no size fails here, because a bitmap
        // needs positive sides.
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new android.graphics.Canvas(bmp));
        return bmp;
    }

    private void undo() {
        // Undo goes through the top bar button, the same path a user takes.
        editor.findViewById(R.id.topbar_undo).performClick();
    }

    private static void drag(View v, float x0, float y0, float x1, float y1) {
        // A press, ten even moves 20 ms apart, and a release at 250 ms, all in one gesture.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int step = 1; step <= 10; step++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * step / 10, y0 + (y1 - y0) * step / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private static void tap(View v, float x, float y) {
        // A press and a release 50 ms apart at the same point; two of these in a row at one spot
        // make the double tap used above.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void idle() {
        // Runs everything that is queued on the main looper now.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
