/*
 * End-to-end tests of projects, templates, text styles and export, run on an editor that each test
 * opens the way the menu would. The static helpers open an editor in a chosen mode, or open it for
 * Create and return the 1280x720 size screen's answer to it. They also find rows and views,
 * confirm dialogs, and make a small green PNG for use as a gallery image. Files go to the app's
 * files and cache folders and to the public Downloads folder. The flow is checked by what those
 * files contain and by what a reopened editor holds.
 */
package com.ixritec.imageartlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.ixritec.imageartlab.ImageInfo.CurrImage;
import com.ixritec.imageartlab.ImageInfo.ImageSource;
import com.ixritec.imageartlab.ShapeObject.ShapeComponent;
import com.ixritec.imageartlab.TextObject.TextComponent;
import com.ixritec.imageartlab.controls.TabActions;
import com.ixritec.imageartlab.undo.History;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * Projects, templates, text styles and export, driven through the editor as the menu opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {

    /**
     * FileProvider keeps the roots it found under the first test's temporary folders; each test
     * has its own.
     */
    @Before
    public void forgetProviderRoots() throws Exception {
        // sCache is static, so get(null) reads the shared map, and clearing it makes FileProvider
        // look up its roots again against this test's folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    static void idle() {
        // Runs everything queued on the main looper, which the dialogs and loads in these tests
        // post their work to.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity open(String mode) {
        // The mode extra decides what the editor does first, for example asking for a size or
        // showing the project browser.
        MainActivity editor = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra(ActSelectionMain.KEY_FOR, mode)).setup().get();
        idle();
        return editor;
    }

    /**
     * The Create card with the size screen's 1280x720 tile.
     */
    static MainActivity openCreated() {
        MainActivity editor = open(ActSelectionMain.VALUE_FOR_CREATE);
        // Captures the request the Create mode sends to ScreenDimension so its answer can be
        // delivered back to the same intent.
        ShadowActivity.IntentForResult asked = shadowOf(editor).getNextStartedActivityForResult();
        ScreenDimension screen = Robolectric.buildActivity(ScreenDimension.class).setup().get();
        GridView grid = screen.findViewById(R.id.gridview);
        // Position 3 is the 1280x720 tile. The click sets ScreenDimension's static size and its
        // result code, and finishes the size screen.
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
        // Hands the size screen's result code to the editor as if it had come back from
        // startActivityForResult.
        shadowOf(editor).receiveResult(asked.intent, shadowOf(screen).getResultCode(), new Intent());
        idle();
        return editor;
    }

    /**
     * Builds each row of the adapter and matches its name exactly. It throws when nothing matches,
     * so a missing project fails with the name rather than a null.
     */
    static View row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.project_item_text)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError(name + " not listed");
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void projectSavedListedReopenedSharedImportedRemoved() throws Exception {
        MainActivity editor = openCreated();
        // A plain blue fill, so the reopened project can be checked by a single colour value.
        editor.setBgFillOptions(CurrImage.TYPE_COLOR, Color.BLUE, editor.usedImage.getCurrGradient());
        editor.doActionFor(TabActions.ADD_TEXT, History.ComponentType.text);
        editor.textContain.getCurrentText().setX(300);
        editor.textContain.getCurrentText().setY(200);
        // Made in the cache folder, outside the project, so the save has to copy it in.
        File picked = greenImage(editor);
        editor.textContain.addNewShape(ShapeComponent.SHAPE_TYPE_GALLERY, new ImageSource(picked.getPath()), true, 0, 0, 100, 75);
        idle();

        editor.findViewById(R.id.topbar_save).performClick();
        androidx.appcompat.app.AlertDialog nameDialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        find(nameDialog.getWindow().getDecorView(), EditText.class).setText("Trip");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        File presets = new File(editor.getFilesDir(), "Pixel Art/presets");
        File dir = new File(presets, "Trip");
        // A saved project is a folder named after the project, holding data.plab and the images it
        // uses.
        assertTrue(new File(dir, "data.plab").exists());
        assertTrue(new File(dir, "picked_test.png").exists());
        // The project holds its own copy of the image.
        picked.delete();

        // The Saved card opens the browser, which lists the project with its thumbnail; the
        // editor starts on a square canvas that the project then resizes.
        ScreenDimension.currHeight = ScreenDimension.currWidth;
        // The static size survives from openCreated, so setting the height to the width makes the
        // next editor start at 1280x1280.
        MainActivity reopened = open(ActSelectionMain.VALUE_FOR_SAVED);
        projectsBrowser browser = (projectsBrowser) ShadowDialog.getLatestDialog();
        ListView list = browser.findViewById(R.id.InsertProjects);
        assertEquals(1, list.getAdapter().getCount());
        View trip = row(list, "Trip");
        assertNotNull(((ImageView) trip.findViewById(R.id.project_thumb)).getDrawable());
        // Loading the project must bring back its 720 height and scale the objects to the new
        // canvas width.
        trip.performClick();
        idle();
        assertEquals(Color.BLUE, reopened.usedImage.getCurrColor());
        assertEquals(2, reopened.textContain.getChildCount());
        assertTrue(reopened.textContain.getChildAt(0) instanceof TextComponent);
        ShapeComponent shape = (ShapeComponent) reopened.textContain.getChildAt(1);
        assertEquals(new File(dir, "picked_test.png").getPath(), shape.getImageSource().getPath());
        assertEquals(720, reopened.usedImage.getHeight());
        // The shape's width as a share of the canvas width must match the saved one within 0.02,
        // not in pixels, since the canvas width may differ.
        assertEquals(100f / editor.textContain.getWidth(), shape.getWidth() / (float) reopened.textContain.getWidth(), 0.02f);
        TextComponent text = (TextComponent) reopened.textContain.getChildAt(0);
        TextComponent savedText = (TextComponent) editor.textContain.getChildAt(0);
        assertEquals(savedText.getX() / editor.textContain.getWidth(), text.getX() / reopened.textContain.getWidth(), 0.02f);
        // Positions are compared as shares of the canvas size, so they hold whatever size the
        // reopened canvas has.
        assertEquals(savedText.getY() / editor.textContain.getHeight(), text.getY() / reopened.textContain.getHeight(), 0.02f);

        // Shared as a .plp, which the browser's import then opens from the Downloads folder.
        reopened.showProjectBrowser(false);
        browser = (projectsBrowser) ShadowDialog.getLatestDialog();
        row(browser.findViewById(R.id.InsertProjects), "Trip").findViewById(R.id.project_share).performClick();
        Intent shared = shadowOf(reopened).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        File plp = new File(reopened.getFilePathCacheFolderOnly(reopened) + "/Pixel Art/Trip.plp");
        // Sharing packs the project into a .plp file in the cache folder, named after the project.
        assertTrue(plp.exists());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        commonFuncs.copyDirectory(plp, new File(downloads, "Trip.plp"));
        // Empties the canvas so the child count checked after import can only come from the
        // imported project.
        reopened.textContain.resetAll();
        browser.findViewById(R.id.objectBrowser_open).performClick();
        idle();
        RecyclerView files = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
        for (int i = 0; i < files.getChildCount(); i++) {
            View item = files.getChildAt(i);
            // Clicks the row named Trip.plp among the rows the RecyclerView has laid out.
            if (((TextView) item.findViewById(R.id.item_name_textview)).getText().toString().equals("Trip.plp")) item.performClick();
        }
        confirm();
        // The name Trip is already taken, so the import goes into Trip (1) with its own copy of
        // the image.
        assertTrue(new File(presets, "Trip (1)/picked_test.png").exists());
        assertEquals(2, reopened.textContain.getChildCount());

        // Removed: hidden from the list by its marker, its files kept.
        reopened.showProjectBrowser(false);
        list = ShadowDialog.getLatestDialog().findViewById(R.id.InsertProjects);
        // Two rows now: the original Trip and the imported Trip (1).
        assertEquals(2, list.getAdapter().getCount());
        row(list, "Trip").findViewById(R.id.project_delete).performClick();
        confirm();
        assertTrue(new File(dir, "deleted").exists());
        // Removing writes a deleted marker into the folder and leaves data.plab in place.
        assertTrue(new File(dir, "data.plab").exists());
        reopened.showProjectBrowser(false);
        list = ShadowDialog.getLatestDialog().findViewById(R.id.InsertProjects);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void leavingAnEditedCanvasAutosavesIt() {
        MainActivity editor = openCreated();
        // Unsaved work is kept under the project name My project.
        File autosaved = new File(editor.getFilesDir(), "Pixel Art/presets/My project");
        editor.doActionFor(TabActions.ADD_TEXT, History.ComponentType.text);
        editor.onBackPressed();
        // onPause is called directly after back so that the autosave has run before the file is
        // checked.
        editor.onPause();
        assertTrue(new File(autosaved, "data.plab").exists());
    }

    /**
     * Depth-first search that returns the first view of the given type, the view itself included,
     * or null when none is found.
     */
    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static File greenImage(MainActivity editor) {
        // A 40x30 bitmap of plain green, so that pixels drawn from it can be checked by exact
        // colour.
        Bitmap green = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        File picked = commonFuncs.getCacheFile("picked_test.png", editor);
        commonFuncs.saveFile(green, picked, 1);
        return picked;
    }

    @Test
    public void templateOpensFromTemplateCard() throws Exception {
        MainActivity editor = open(ActSelectionMain.VALUE_FOR_TEMPLATE);
        LinearLayout tiles = editor.findViewById(R.id.assetPresets);
        // Polls for up to 500 x 20 ms, about 10 s. It stops once there is one tile for each entry
        // in the presets asset folder.
        for (int i = 0; i < 500 && tiles.getChildCount() < editor.getAssets().list("presets").length; i++) {
            Thread.sleep(20);
            idle();
        }
        // Only asks for at least one tile, so the test still opens a template if the wait ran out
        // partway.
        assertTrue(tiles.getChildCount() > 0);
        tiles.getChildAt(0).findViewById(R.id.preset_clickable).performClick();
        idle();
        assertTrue(editor.textContain.getChildCount() > 0);
    }

    @Test
    public void styleSavedFromTextIsListedAndApplied() {
        MainActivity editor = openCreated();
        editor.doActionFor(TabActions.ADD_TEXT, History.ComponentType.text);
        TextComponent styled = editor.textContain.getCurrentText();
        styled.setStroke(true, 6, 1, Color.RED, null);
        // Saves the stroke of the current text as a custom style.
        editor.doActionFor(TabActions.SAVE_TEXT_STYLE, History.ComponentType.text);

        editor.doActionFor(TabActions.ADD_TEXT, History.ComponentType.text);
        TextComponent other = editor.textContain.getCurrentText();
        // Changes the text so the check after applying shows the style changes the look but not
        // the words.
        other.setText("Another longer text", false);
        editor.doActionFor(TabActions.TEXT_STYLES, History.ComponentType.text);
        Dialog styles = ShadowDialog.getLatestDialog();
        styles.findViewById(R.id.styles_load_custom).performClick();
        GridLayout custom = styles.findViewById(R.id.insertCustomStyles);
        // Exactly one custom style, the one saved above.
        assertEquals(1, custom.getChildCount());
        custom.getChildAt(0).findViewById(R.id.preset_clickable).performClick();
        idle();

        assertTrue(other.getStrokeEnabled());
        assertEquals(Color.RED, other.getStrokeColor());
        assertEquals("Another longer text", other.returnText());
    }

    @Test
    public void exportWritesPngAndJpegOfChosenSize() {
        MainActivity editor = openCreated();
        editor.setBgFillOptions(CurrImage.TYPE_COLOR, Color.RED, editor.usedImage.getCurrGradient());
        int w = editor.textContain.getWidth();
        // A square half the canvas wide at the top left corner, so the exported image is green
        // there and red at the bottom right.
        editor.textContain.addNewShape(ShapeComponent.SHAPE_TYPE_GALLERY, new ImageSource(greenImage(editor).getPath()), false, 0, 0, w / 2f, w / 2f);
        idle();

        editor.findViewById(R.id.topbar_export).performClick();
        export_image_dialog dialog = (export_image_dialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.formatSpinner)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.qualiySpinner)).setSelection(1);
        // Lets the spinners' selection listeners run before the size fields are set.
        idle();
        dialog.widthVal.setText("0");
        dialog.gallerySaveButton.performClick(); // refused: no file
        // A width of 0 is refused, and the export folder stays empty.
        assertEquals(0, new File(editor.getFilePathCache(editor, "x")).getParentFile().listFiles().length);
        dialog.widthVal.setText("400");
        dialog.heightVal.setText("225");
        dialog.gallerySaveButton.performClick();
        // With 400x225 the export folder holds exactly one file, a PNG at exactly that size.
        File[] out = new File(editor.getFilePathCache(editor, "x")).getParentFile().listFiles();
        assertEquals(1, out.length);
        assertTrue(out[0].getName().endsWith(".png"));
        Bitmap png = BitmapFactory.decodeFile(out[0].getPath());
        assertEquals(400, png.getWidth());
        assertEquals(225, png.getHeight());
        // Near the bottom right corner is the red background. At (50,50) is the green shape, which
        // at 400 wide covers 200x200 from the top left.
        assertEquals(Color.RED, png.getPixel(390, 215));
        assertEquals(Color.GREEN, png.getPixel(50, 50));

        // Opens again on the custom size; JPEG, through the share button.
        editor.findViewById(R.id.topbar_export).performClick();
        dialog = (export_image_dialog) ShadowDialog.getLatestDialog();
        // The dialog opens again with the last custom width, not a default.
        assertEquals("400", dialog.widthVal.getText().toString());
        ((Spinner) dialog.findViewById(R.id.formatSpinner)).setSelection(0);
        dialog.shareButton.performClick();
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        // Share starts a chooser, and the actual send intent is inside it under EXTRA_INTENT.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", shared.getType());
        File jpg = null;
        for (File f : new File(editor.getFilePathCache(editor, "x")).getParentFile().listFiles()) {
            // Picks the .jpg among the export folder's files, which still holds the earlier PNG.
            if (f.getName().endsWith(".jpg")) jpg = f;
        }
        Bitmap jpeg = BitmapFactory.decodeFile(jpg.getPath());
        assertEquals(400, jpeg.getWidth());
        assertEquals(225, jpeg.getHeight());
        int corner = jpeg.getPixel(390, 215);
        // JPEG is lossy, so the corner is checked for being close to red instead of equal to it.
        assertTrue(Color.red(corner) > 230 && Color.green(corner) < 30 && Color.blue(corner) < 30);
    }
}
