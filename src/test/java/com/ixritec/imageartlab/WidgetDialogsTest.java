/*
 * Robolectric tests of the app's dialogs and widgets, each on a fresh AppCompatActivity: they show
 * or lay out the view, drive it with taps, clicks and typed text, and read back what its listener
 * received or what it drew. tap and ok are the shared drivers; ok also drains the main looper, so
 * listener work posted by a click has run before the asserts.
 */
package com.ixritec.imageartlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixritec.imageartlab.Image.ImageCropPreview;
import com.ixritec.imageartlab.ShapeObject.BezierPanel;
import com.ixritec.imageartlab.controls.SeekBar.DiscreteSeekBar;
import com.ixritec.imageartlab.controls.filePicker.FileChooserDialog;
import com.ixritec.imageartlab.controls.widgets.BezierTools;
import com.ixritec.imageartlab.controls.widgets.cropView;
import com.ixritec.imageartlab.controls.widgets.slider_ui;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetDialogsTest {
    /**
     * JUnit makes a new folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds a new instance of this class for every test, so each test gets its own resumed
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    /**
     * Sends a down and an up at the same instant and point, at fractionX of the width and half the
     * height; a 300-pixel-wide view tapped at 0.5 gets x 150. The view must already be laid out,
     * or x is 0.
     */
    private static void tap(View v, float fractionX) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() * fractionX, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void colorPickerHandsHsvAlphaAndAdvancedRgbToItsListener() {
        int[] picked = new int[1];
        // The array lets the lambda hand back the picked colour.
        colorPickerDialog dialog = new colorPickerDialog(activity, Color.RED, c -> picked[0] = c);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        View picker = dialog.findViewById(R.id.color_picker_view);
        assertTrue(picker.getWidth() > 0);
        // Mid hue strip (cyan), then half saturation and fully transparent.
        tap(picker, 0.5f);
        tap(dialog.findViewById(R.id.saturation_control), 0.5f);
        // The left edge of the alpha control gives alpha 0.
        tap(dialog.findViewById(R.id.alpha_control), 0f);
        ok(dialog);
        float[] hsv = new float[3];
        Color.colorToHSV(picked[0], hsv);
        // Hue 180 within a degree, half saturation, full value.
        assertEquals(180f, hsv[0], 1f);
        assertEquals(0.5f, hsv[1], 0.01f);
        assertEquals(1f, hsv[2], 0.01f);
        assertEquals(0, Color.alpha(picked[0]));
        assertEquals(dialog.describeColor(picked[0]), ((TextView) dialog.findViewById(R.id.color_info_text)).getText().toString());

        // The advanced part: RGB fields (clamped), then a typed hex value accepted with its button.
        dialog.findViewById(R.id.color_advanced).performClick();
        // The click opened a second dialog, the latest one shown.
        AlertDialog advanced = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) advanced.findViewById(R.id.rValue)).setText("10");
        ((EditText) advanced.findViewById(R.id.gValue)).setText("300");
        ((EditText) advanced.findViewById(R.id.bValue)).setText("30");
        // 10 is 0A, 300 is clamped to 255 and shown as FF, and 30 is 1E.
        assertEquals("0AFF1E", ((EditText) advanced.findViewById(R.id.hexVal)).getText().toString());
        ((EditText) advanced.findViewById(R.id.hexVal)).setText("102030");
        advanced.findViewById(R.id.acceptHex).performClick();
        ok(advanced);
        ok(dialog);
        // The advanced dialog gives an opaque colour.
        assertEquals(255, Color.alpha(picked[0]));
        // A tolerance of 1 per channel allows rounding.
        assertEquals(0x10, Color.red(picked[0]), 1);
        assertEquals(0x20, Color.green(picked[0]), 1);
        assertEquals(0x30, Color.blue(picked[0]), 1);
    }

    /**
     * Works for any AlertDialog, the app's own subclasses included; idle runs what the click
     * posted to the main looper.
     */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void imageSizeDialogGivesTheTypedSizeAndPresets() {
        List<int[]> sizes = new ArrayList<>();
        // Starts at 1920 by 1080; the listener records width, height and keepCrop as 1 or 0.
        imageSizeDialog dialog = new imageSizeDialog(activity, true, 1920, 1080,
                (w, h, keepCrop) -> sizes.add(new int[]{w, h, keepCrop ? 1 : 0}));
        dialog.show();
        TextView aspect = dialog.findViewById(R.id.image_size_aspect);
        // 1920:1080 reduced by their common factor 120 is 16:9.
        assertEquals("16:9", aspect.getText().toString());
        ((EditText) dialog.findViewById(R.id.image_size_width)).setText("1000");
        ((EditText) dialog.findViewById(R.id.image_size_height)).setText("");
        // Width 1000, with the emptied height taken as 100, gives 10:1.
        assertEquals("10:1", aspect.getText().toString());
        dialog.findViewById(R.id.keep_crop).performClick();
        ok(dialog);
        // An emptied field counts as 100.
        assertEquals(1000, sizes.get(0)[0]);
        assertEquals(100, sizes.get(0)[1]);
        assertEquals(1, sizes.get(0)[2]);

        ((android.widget.Spinner) dialog.findViewById(R.id.aspectSpinner)).setSelection(8);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("9:16", aspect.getText().toString());
        ok(dialog);
        assertEquals(1080, sizes.get(1)[0]);
        assertEquals(1920, sizes.get(1)[1]);
    }

    @Test
    public void fileChooserListsAFolderAndHandsBackTheChosenFile() throws Exception {
        // Created in reverse name order, next to a txt file and a folder, so both the sorting and
        // the plp filter show in the list.
        File dir = tmp.newFolder("projects");
        new File(dir, "b.plp").createNewFile();
        new File(dir, "a.plp").createNewFile();
        new File(dir, "notes.txt").createNewFile();
        new File(dir, "sub").mkdir();
        File[] chosen = new File[1];
        FileChooserDialog dialog = new FileChooserDialog(activity, FileChooserDialog.ChooserType.FILE_CHOOSER, "Open", null,
                dir.getAbsolutePath(), new String[]{"plp"}, R.drawable.ic_plab_file, R.drawable.file_picker_folder,
                new FileChooserDialog.ChooserListener() {
                    @Override
                    public void onSelectFiles(String d, ArrayList<File> files) { }

                    @Override
                    public void onFileSelected(File file) {
                        chosen[0] = file;
                    }
                });
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = findRecycler(dialog.getWindow().getDecorView());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.item_name_textview)).getText().toString());
        // The parent entry comes first, then folders, then matching files by name; notes.txt is
        // left out by the extension filter.
        assertEquals(List.of("..", "sub", "a.plp", "b.plp"), names);
        // In the order above child 3 is b.plp; clicking it hands the file back and closes the
        // dialog.
        list.getChildAt(3).performClick();
        assertEquals(new File(dir, "b.plp"), chosen[0]);
        assertFalse(dialog.isShowing());
    }

    /**
     * Searches depth-first and returns the first RecyclerView found, or null if there is none.
     */
    private static RecyclerView findRecycler(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = findRecycler(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        return null;
    }

    @Test
    public void cropViewTouchedWithoutItsImage() {
        // The path names a file that is never created.
        cropView crop = new cropView(activity, new File(tmp.getRoot(), "missing.png").getPath());
        crop.layout(0, 0, 100, 100); // the image fails to load: no crop area, the touch is ignored
        tap(crop, 0.5f);
    }

    @Test
    public void maskBezierToolsShowTheModeSet() {
        BezierTools tools = new BezierTools(activity, null, true);
        View modes = tools.findViewById(R.id.bezierModes);
        // The view is not attached to a window, so it is measured and laid out by hand.
        modes.measure(0, 0);
        modes.layout(0, 0, modes.getMeasuredWidth(), modes.getMeasuredHeight());
        tools.setMode(BezierPanel.BezierMode.dragP);
        Bitmap bmp = Bitmap.createBitmap(modes.getWidth(), modes.getHeight(), Bitmap.Config.ARGB_8888);
        modes.draw(new Canvas(bmp));
        // drag is the first of the two segments (drag, move) and is the one filled
        assertTrue(Color.alpha(bmp.getPixel(bmp.getWidth() / 4, 4)) > 0);
        assertEquals(0, Color.alpha(bmp.getPixel(bmp.getWidth() * 3 / 4, 4)));
    }

    @Test
    public void discreteSeekBarWithNegativeMinReportsValues() {
        // Range -180 to 180, starting at 0.
        slider_ui slider = new slider_ui(activity, -180, 180, 0);
        List<String> reports = new ArrayList<>();
        slider.setNotifyValueChange((DiscreteSeekBar.OnProgressChangeListener) (bar, value, fromUser) -> reports.add(value + " " + fromUser));
        // With step 100 the first minus goes from 0 to -100 and the second to -180, clamped at the
        // minimum; setBarValue(500) is clamped to 180 and reported with fromUser false.
        slider.setStep(100);
        slider.findViewById(R.id.value_minus).performClick();
        slider.findViewById(R.id.value_minus).performClick();
        slider.setBarValue(500);
        assertEquals(List.of("-100 true", "-180 true", "180 false"), reports);
        assertEquals(-180, slider.getMin());
        assertEquals(180, slider.getBarValue());
    }

    @Test
    public void cropPreviewFitsAnImageSetBeforeLayoutAndKeepsACropWhenACornerIsDraggedOverAnother() {
        ImageCropPreview preview = new ImageCropPreview(activity, null);
        // The image is set before the view has a size; once laid out at 400 by 400 the crop is
        // still 100 wide.
        preview.setImage(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888), new RectF(0, 0, 100, 100), 0, false, false, false);
        preview.layout(0, 0, 400, 400);
        assertEquals(100, preview.getCropBounds().width(), 0.01f);
        long t = SystemClock.uptimeMillis();
        // Down near the bottom-right corner, then a move past the opposite corner; the crop must
        // keep a positive width and height.
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 390, 390, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, 0, 0));
        RectF crop = preview.getCropBounds();
        assertTrue(crop.width() > 0 && crop.height() > 0);
    }

}
