/*
 * Drives MainActivity under Robolectric the way a user arrives from the Create card. Setup starts
 * the editor with the create extra and captures the activity it asks a result from. It then clicks
 * a tile on a separately built ScreenDimension, feeds that screen's result code back and idles the
 * main looper so the canvas exists. Each test acts through clicks, dispatched touch events or
 * doActionFor, then asserts on editor fields and the static helperClass. The helpers find a tab's
 * visible option_ui by action code, find the first SwitchCompat in a panel, and build tap and
 * two-finger pinch events.
 */
package com.ixritec.imageartlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.ixritec.imageartlab.ShapeObject.ShapeComponent;
import com.ixritec.imageartlab.TextObject.TextComponent;
import com.ixritec.imageartlab.controls.EffectsTab;
import com.ixritec.imageartlab.controls.ShapesTab;
import com.ixritec.imageartlab.controls.TabActions;
import com.ixritec.imageartlab.controls.TextTab;
import com.ixritec.imageartlab.controls.widgets.option_ui;
import com.ixritec.imageartlab.undo.History;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The editor as the menu's Create card opens it: ScreenDimension picks the size, then the tabs'
 * buttons, the panels, the layers panel, undo and zoom are driven as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Reassigned after recreate, so the helpers always act on the live instance rather than the
     * destroyed one.
     */
    MainActivity editor;

    /**
     * Kept so a test can recreate the same activity and keep its saved state.
     */
    ActivityController<MainActivity> controller;

    @Before
    public void openFromCreateCard() {
        Intent intent = new Intent().putExtra(ActSelectionMain.KEY_FOR, ActSelectionMain.VALUE_FOR_CREATE);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        editor = controller.get();
        // The request the editor started in onCreate; its intent goes back into receiveResult so
        // Robolectric can match the result to that request.
        ShadowActivity.IntentForResult asked = shadowOf(editor).getNextStartedActivityForResult();

        // The 1280x720 tile of the size screen.
        ScreenDimension screen = Robolectric.buildActivity(ScreenDimension.class).setup().get();
        GridView grid = screen.findViewById(R.id.gridview);
        // Position 3 and id 3 are both passed, and the tile view comes from the adapter itself;
        // the click sets the size screen's result code read below.
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
        // Only the result code carries the choice; the returned intent has no extras.
        shadowOf(editor).receiveResult(asked.intent, shadowOf(screen).getResultCode(), new Intent());
        // Runs the work posted while handling the result, so the canvas is built before any test
        // begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createOpensCanvasOfChosenSize() {
        assertEquals(1280, editor.usedImage.getWidth());
        assertEquals(720, editor.usedImage.getHeight());
        // The container keeps the image's aspect: for a width of 1000 the height must be about
        // 562, since 720 / 1280 = 0.5625 within 0.01.
        int w = MainActivity.helperClass.getContainerWidth();
        int h = MainActivity.helperClass.getContainerHeight();
        assertTrue(w > 0);
        assertEquals(720f / 1280f, h / (float) w, 0.01f);
    }

    @Test
    public void customSizeTileAsksTheSizeAndSavedTileOpensTheProjects() {
        // Called directly with the custom-size code, skipping the size screen; the editor answers
        // with an AlertDialog holding the two size fields.
        editor.onActivityResult(MainActivity.REQUEST_SCREEN_DIMENSION, MainActivity.ACTIVITY_RESULT_FOR_CREATE_NEW, new Intent());
        android.app.AlertDialog size = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) size.findViewById(R.id.image_size_width)).setText("500");
        ((EditText) size.findViewById(R.id.image_size_height)).setText("1000");
        // The positive button reads the fields; the idle lets the new 500x1000 image be applied
        // before the asserts.
        size.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, editor.usedImage.getWidth());
        assertEquals(1000, editor.usedImage.getHeight());

        // The saved-project code opens a projectsBrowser dialog instead of a size prompt.
        editor.onActivityResult(MainActivity.REQUEST_SCREEN_DIMENSION, MainActivity.ACTIVITY_RESULT_FOR_SAVED_PROJECT, new Intent());
        assertTrue(ShadowDialog.getLatestDialog() instanceof projectsBrowser);
    }

    @Test
    public void backCancelsThePanelThenClosesLayersThenLeaves() {
        // Action 40 opens a panel, so the first back press has something to cancel.
        editor.doActionFor(40, History.ComponentType.bg);
        editor.findViewById(R.id.topbar_layers).performClick();
        // Back works in layers: the open panel closes first, then the layers panel is hidden, and
        // only the third press finishes the activity.
        editor.onBackPressed();
        assertFalse(editor.isOptionExpandOpen());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.layers_panel).getVisibility());
        editor.onBackPressed();
        assertEquals(View.GONE, editor.findViewById(R.id.layers_panel).getVisibility());
        assertFalse(editor.isFinishing());
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void textAndShapeGoOnCanvasAndInLayers() {
        tapTabButton(R.id.textTabButton, TextTab.class, TabActions.ADD_TEXT);
        // A new geometric shape: its panel's OK adds it.
        tapTabButton(R.id.shapeTabButton, ShapesTab.class, -60);
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing OK is what commits the shape; without it only the text would be on the canvas.
        editor.findViewById(R.id.option_edit_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Children keep insertion order, so the text is at index 0 and the shape at 1.
        assertEquals(2, editor.textContain.getChildCount());
        assertTrue(editor.textContain.getChildAt(0) instanceof TextComponent);
        assertTrue(editor.textContain.getChildAt(1) instanceof ShapeComponent);
        editor.findViewById(R.id.topbar_layers).performClick();
        // The layers panel, opened after both items exist, holds one row per item.
        assertEquals(2, editor.layersHolder.getChildCount());
    }

    @Test
    public void selectionSwitchesTabs() {
        editor.doActionFor(TabActions.ADD_TEXT, History.ComponentType.text);
        // Saved while the text is selected, before the sticker takes the selection.
        String text = editor.textContain.getSelectedReference();
        editor.doActionFor(TabActions.NEW_STICKER, History.ComponentType.shape);
        editor.findViewById(R.id.option_edit_done).performClick();
        // The empty sticker is dropped on OK; the text is selected through the container.
        editor.textContain.selectByReference(text);
        // Selecting by reference leaves the controls on tab 0; only the tap below, two pixels
        // inside the container's bottom-right corner, moves them to tab 2.
        assertEquals(0, editor.controlsHolder.getTab());
        tapCanvas(editor.textContain.getWidth() - 2, editor.textContain.getHeight() - 2);
        assertEquals(2, editor.controlsHolder.getTab());
        // the dropped sticker left no step: undo takes the text away
        editor.findViewById(R.id.topbar_undo).performClick();
        assertEquals(0, editor.textContain.getChildCount());
    }

    @Test
    public void panelOkAppliesAndCancelRestores() {
        tapTabButton(R.id.effectsTabButton, EffectsTab.class, 40);
        // Toggles the first switch of the opened panel; the OK below makes the effect visible.
        findSwitch(editor.findViewById(R.id.option_container)).performClick();
        editor.findViewById(R.id.option_edit_done).performClick();
        assertEquals(View.VISIBLE, editor.vignetteEffect.getVisibility());
        assertFalse(editor.isOptionExpandOpen());

        // Reopening action 40 and toggling again hides the effect at once, while cancel brings
        // back the committed visible state and the controls.
        editor.doActionFor(40, History.ComponentType.bg);
        findSwitch(editor.findViewById(R.id.option_container)).performClick();
        assertEquals(View.GONE, editor.vignetteEffect.getVisibility());
        editor.findViewById(R.id.option_edit_cancel).performClick();
        assertEquals(View.VISIBLE, editor.vignetteEffect.getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.controls_container).getVisibility());
    }

    @Test
    public void recreatedEditorKeepsCanvasAndDropsTheOpenPanel() {
        tapTabButton(R.id.textTabButton, TextTab.class, TabActions.ADD_TEXT);
        editor.doActionFor(40, History.ComponentType.bg);
        // The panel was open before recreation; the new instance must come back without it but
        // with the 720-high image and the one text.
        editor = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.isOptionExpandOpen());
        assertNull(editor.getSupportFragmentManager().findFragmentById(R.id.option_container));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.controls_container).getVisibility());
        assertEquals(720, editor.usedImage.getHeight());
        assertEquals(1, editor.textContain.getChildCount());
        // Tab buttons still work after recreation, adding a second text.
        tapTabButton(R.id.textTabButton, TextTab.class, TabActions.ADD_TEXT);
        assertEquals(2, editor.textContain.getChildCount());
    }

    @Test
    public void undoRevertsLastStep() {
        // Two steps are recorded: adding the text, then the panel confirmed with OK.
        editor.doActionFor(TabActions.ADD_TEXT, History.ComponentType.text);
        editor.doActionFor(40, History.ComponentType.bg);
        findSwitch(editor.findViewById(R.id.option_container)).performClick();
        editor.findViewById(R.id.option_edit_done).performClick();

        // The first undo reverts only the panel step and leaves the text; the second removes the
        // text.
        editor.findViewById(R.id.topbar_undo).performClick();
        assertEquals(View.GONE, editor.vignetteEffect.getVisibility());
        assertEquals(1, editor.textContain.getChildCount());
        editor.findViewById(R.id.topbar_undo).performClick();
        assertEquals(0, editor.textContain.getChildCount());
    }

    @Test
    public void zoomScalesCanvasAndMovesTheOrigin() {
        editor.findViewById(R.id.topbar_zoom).performClick();
        View zoom = editor.findViewById(R.id.zoomWidget);
        float cx = zoom.getWidth() / 2f, cy = zoom.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // With one pointer and a half-span of 0, the first finger lands on the widget's centre.
        zoom.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_DOWN, 1, cx, cy, 0));
        // The second finger's pointer index 1 is shifted into the action; the fingers are then 90
        // px either side, 180 apart.
        zoom.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, 90));
        // Ten moves, 20 ms apart, widen each side by 6 px, ending at 150 per side: a span of 300
        // against 180, about 1.67, above the asserted 1.3.
        for (int step = 1; step <= 10; step++) {
            zoom.dispatchTouchEvent(pinch(t + step * 20, MotionEvent.ACTION_MOVE, 2, cx, cy, 90 + step * 6));
        }
        assertTrue(MainActivity.helperClass.getZoomFactor() > 1.3f);
        assertTrue(MainActivity.helperClass.getViewOrigin().x > 0);

        // A long click resets the zoom to 1 and the origin to 0.
        editor.findViewById(R.id.topbar_zoom).performLongClick();
        assertEquals(1f, MainActivity.helperClass.getZoomFactor(), 0.001f);
        assertEquals(0f, MainActivity.helperClass.getViewOrigin().x, 0.001f);
    }

    /**
     * Shows the tab, then taps its visible button for the action.
     */
    private void tapTabButton(int tabButtonId, Class<? extends Fragment> tab, int action) {
        editor.findViewById(tabButtonId).performClick();
        // Lets the tab switch commit so the tab fragment's view exists before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the first child fragment of the controls holder that is an instance of the given
        // tab class.
        for (Fragment f : editor.controlsHolder.getChildFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                option_ui button = findOption(f.getView(), action);
                // The click goes to the option's icon child, not to the option_ui view itself.
                button.findViewById(R.id.option_ui_icon).performClick();
                return;
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    private static option_ui findOption(View v, int action) {
        // Hidden subtrees are skipped whole, so only a visible button can match; the search is
        // depth-first, and the first match in child order wins.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof option_ui && ((option_ui) v).actionDo == action) return (option_ui) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                option_ui found = findOption(((ViewGroup) v).getChildAt(i), action);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Pointer 0 sits at cx minus half and pointer 1 at cx plus half, both at cy; with one pointer
     * only pointer 0 is built.
     */
    private static MotionEvent pinch(long time, int action, int pointers, float cx, float cy, float half) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -half : half);
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Meta and button state, device, edge flags, source and flags are 0; both precisions are
        // 1.
        return MotionEvent.obtain(time, time, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void tapCanvas(float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up at one point, 50 ms apart, with no move between them.
        editor.textContain.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        editor.textContain.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static SwitchCompat findSwitch(View v) {
        // Depth-first, returning the first switch in child order; unlike findOption it does not
        // check visibility.
        if (v instanceof SwitchCompat) return (SwitchCompat) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SwitchCompat found = findSwitch(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
