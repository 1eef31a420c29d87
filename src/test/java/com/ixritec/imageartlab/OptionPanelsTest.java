/*
 * Tests that each family of option panel in the editor (text, shape, background, multiple
 * selection) applies a control's value straight to its object. For single objects, Cancel also
 * puts the old value back. Each test opens a fresh MainActivity, adds or picks an object, opens a
 * panel with doActionFor or openOptionExpand, and drives the panel's sliders and buttons found by
 * walking R.id.controls_layout. The private helpers find widgets by view order, so a test's slider
 * or button index depends on the order the panel's layout adds them.
 */
package com.ixritec.imageartlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.ixritec.imageartlab.ImageInfo.ImageSource;
import com.ixritec.imageartlab.ShapeObject.ShapeComponent;
import com.ixritec.imageartlab.TextObject.TextComponent;
import com.ixritec.imageartlab.controls.TabActions;
import com.ixritec.imageartlab.controls.widgets.slider_ui;
import com.ixritec.imageartlab.undo.History;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One option panel of each family, opened in the editor: a control changes the object and Cancel
 * puts back what it changed.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionPanelsTest {

    /**
     * Replaced before every test, so no object or open panel carries over from one test to the
     * next.
     */
    MainActivity editor;

    @Before
    public void openEditor() {
        editor = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work the activity posted during setup, such as layout, so the canvas has its size
        // before a test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void textOpacityPanel() {
        editor.doActionFor(TabActions.ADD_TEXT, History.ComponentType.text);
        TextComponent text = editor.textContain.getCurrentText();
        // Kept so the check after Cancel compares against the real starting opacity rather than an
        // assumed default.
        int before = text.getTextOpacity();

        editor.doActionFor(50, History.ComponentType.text);
        // setValueFromUser goes through the same path as a drag, so the panel's listener writes
        // the value into the text at once, before Done or Cancel.
        sliders().get(0).setValueFromUser(30);
        assertEquals(30, text.getTextOpacity());

        cancel();
        assertEquals(before, text.getTextOpacity());
    }

    @Test
    public void textSpacingModeCancelAndObliqueDepth() {
        editor.doActionFor(TabActions.ADD_TEXT, History.ComponentType.text);
        TextComponent text = editor.textContain.getCurrentText();

        editor.doActionFor(10, History.ComponentType.text);
        editor.findViewById(R.id.words_rButton).performClick();
        assertTrue(text.isSpaceWords());
        cancel();
        // Cancel must restore the value from before the panel opened, which here is word spacing
        // off.
        assertFalse(text.isSpaceWords());

        // Oblique depth is a percent of 60% of the canvas diagonal.
        text.set3dViewType(3);
        editor.doActionFor(48, History.ComponentType.text);
        sliders().get(0).setValueFromUser(50);
        int diagonal = (int) (0.6f * Math.hypot(editor.textContain.getWidth(), editor.textContain.getHeight()));
        // The delta of 1 absorbs the int truncation of the diagonal and of its half. For a 500x300
        // canvas, hypot is about 583.1, 60% truncates to 349, and half is 174.
        assertEquals(diagonal / 2, text.getThreeDDepth(), 1);
    }

    @Test
    public void shapeEffectsPanelCancelRestoresEachEffect() {
        int size = 100;
        editor.textContain.addNewShape(ShapeComponent.SHAPE_TYPE_STICKER, new ImageSource("stickers/circle", true), true, 0, 0, size, size);
        ShapeComponent shape = editor.textContain.getCurrentShape();
        // The effects start at nonzero, distinct values, so Cancel is proven to restore each one
        // rather than reset it to zero.
        shape.setEffects(10, 20, 30, 40);

        editor.doActionFor(91, History.ComponentType.shape);
        // hue, saturation, brightness, contrast
        List<slider_ui> sliders = sliders();
        sliders.get(1).setValueFromUser(-50);
        sliders.get(2).setValueFromUser(60);
        // Hue and contrast are left untouched, so the checks after Cancel also show that untouched
        // effects keep their values.
        assertEquals(-50, shape.getSaturation());
        assertEquals(60, shape.getBrightness());

        cancel();
        assertEquals(10, shape.getHue());
        assertEquals(20, shape.getSaturation());
        assertEquals(30, shape.getBrightness());
        assertEquals(40, shape.getContrast());
    }

    @Test
    public void shapeMoveCancelAndHandleRotationInPanels() {
        editor.textContain.addNewShape(ShapeComponent.SHAPE_TYPE_STICKER, new ImageSource("stickers/circle", true), false, 40, 40, 100, 100);
        ShapeComponent shape = editor.textContain.getCurrentShape();
        float x = shape.getX(), y = shape.getY();

        // The canvas keeps its size while a panel is open, so cancel puts the shape back in place.
        editor.doActionFor(36, History.ComponentType.shape);
        // Lets the canvas settle after the panel opens, so the saved x and y and the move are
        // measured on the same layout.
        shadowOf(Looper.getMainLooper()).idle();
        // The fresh list is filled by buttons; index 1 is the second ImageButton outside any
        // slider, in view order.
        buttons(editor.findViewById(R.id.controls_layout), new ArrayList<ImageButton>()).get(1).performClick();
        cancel();
        // Runs any layout queued by closing the panel before the position is read back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(x, shape.getX(), 0.01f);
        assertEquals(y, shape.getY(), 0.01f);

        // A turn of the on-canvas handle moves the angle slider and the shape stays turned.
        editor.doActionFor(25, History.ComponentType.shape);
        shape.rotateShape(30);
        // Calls the listener directly, as a drag of the handle would after turning the shape, so
        // the open panel's slider has to follow the change.
        shape.rotationListener.rotated(30);
        assertEquals(30, shape.angle);
        assertEquals(30, sliders().get(0).getBarValue());
    }

    @Test
    public void backgroundHuePanel() {
        // Read first because the background's starting hue depends on the activity, not on this
        // test.
        int before = editor.bg_layout.getHue();

        editor.doActionFor(55, History.ComponentType.bg);
        sliders().get(0).setValueFromUser(90);
        assertEquals(90, editor.bg_layout.getHue());

        cancel();
        assertEquals(before, editor.bg_layout.getHue());
    }

    @Test
    public void multipleMovePanelMovesEverySelectedObject() {
        String text = editor.textContain.addNewText(0);
        String shape = editor.textContain.addNewShape(ShapeComponent.SHAPE_TYPE_STICKER, new ImageSource("stickers/square", true), true, 0, 0, 100, 100);
        View t = editor.textContain.getTextByRef(text), s = editor.textContain.getShapeByRef(shape);
        float tx = t.getX(), sx = s.getX();

        // The two refs returned by addNewText and addNewShape pick the objects the panel acts on
        // together.
        editor.openOptionExpand(73, History.ComponentType.multiple, new ArrayList<>(Arrays.asList(text, shape)));
        View panel = editor.findViewById(R.id.option_container);
        // The multiple-selection panels apply as they go and have no cancel.
        assertEquals(View.GONE, panel.findViewById(R.id.option_edit_cancel).getVisibility());
        // The first slider holds the step each move button applies, so the expected offset is read
        // from it rather than fixed.
        int step = sliders().get(0).getBarValue();
        // left, right, top, bottom
        buttons(panel.findViewById(R.id.controls_layout), new ArrayList<ImageButton>()).get(1).performClick();
        // Both objects must move by the same step from where they started, which shows the move
        // was applied to every ref in the list.
        assertEquals(tx + step, t.getX(), 0.01f);
        assertEquals(sx + step, s.getX(), 0.01f);

        editor.findViewById(R.id.option_edit_done).performClick();
        // Done is the only way out of this panel and must close it.
        assertFalse(editor.isOptionExpandOpen());
    }

    /**
     * Clicks the panel's Cancel and asserts that the panel is no longer open, so every test that
     * cancels also checks the close.
     */
    private void cancel() {
        editor.findViewById(R.id.option_edit_cancel).performClick();
        assertFalse(editor.isOptionExpandOpen());
    }

    /**
     * Returns the panel's sliders in depth-first view order, so index 0 is the first slider the
     * layout holds.
     */
    private List<slider_ui> sliders() {
        List<slider_ui> found = new ArrayList<>();
        collect(editor.findViewById(R.id.controls_layout), found);
        return found;
    }

    /**
     * Depth-first walk that adds a slider_ui and does not look inside it, so a slider's own child
     * views are never searched.
     */
    private static void collect(View v, List<slider_ui> found) {
        if (v instanceof slider_ui) {
            found.add((slider_ui) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), found);
        }
    }

    /**
     * Collects ImageButtons depth-first into the given list and returns that same list. It skips
     * the inside of every slider_ui, so buttons that belong to a slider do not shift the indexes
     * of the panel's own buttons.
     */
    private static List<ImageButton> buttons(View v, List<ImageButton> found) {
        if (v instanceof ImageButton) {
            found.add((ImageButton) v);
        } else if (v instanceof ViewGroup && !(v instanceof slider_ui)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) buttons(((ViewGroup) v).getChildAt(i), found);
        }
        return found;
    }
}
