/*
 * Tests ScreenDimension, the size screen, and how MainActivity starts it. In Create mode the
 * editor asks the size screen for a result, and in Saved mode it does not. Each tile of the grid
 * finishes the screen with a result code. The social media tiles also write their size into
 * ScreenDimension's static currWidth and currHeight, which the editor reads afterwards.
 */
package com.ixritec.imageartlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreenDimensionTest {

    @Test
    public void createModeAsksScreenDimensionForTheSize() {
        Intent intent = new Intent().putExtra(ActSelectionMain.KEY_FOR, ActSelectionMain.VALUE_FOR_CREATE);
        MainActivity editor = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(ScreenDimension.class.getName(), started.intent.getComponent().getClassName());

        intent.putExtra(ActSelectionMain.KEY_FOR, ActSelectionMain.VALUE_FOR_SAVED);
        editor = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // In Saved mode the editor starts nothing for a result, which shows that only Create asks
        // for a size.
        assertNull(shadowOf(editor).getNextStartedActivityForResult());
    }

    @Test
    public void eachTileReturnsItsCodeAndSize() {
        // One entry per tile in grid order. The first two entries are null because those tiles
        // return a code but no size.
        int[][] sizes = {null, null, {851, 315}, {1280, 720}, {2560, 1440}, {1080, 1080}, {1080, 608},
                {1500, 500}, {1400, 425}, {236, 500}, {1080, 1080}, {1080, 1920}};
        for (int position = 0; position < sizes.length; position++) {
            // A new screen for each position, because a click finishes the screen.
            ScreenDimension screen = Robolectric.buildActivity(ScreenDimension.class).setup().get();
            GridView grid = screen.findViewById(R.id.gridview);
            // The table must have exactly as many entries as the grid has tiles, so an added or
            // removed tile fails here.
            assertEquals(sizes.length, grid.getAdapter().getCount());
            grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
            assertTrue(screen.isFinishing());
            int code = shadowOf(screen).getResultCode();
            if (position == 0) {
                assertEquals(MainActivity.ACTIVITY_RESULT_FOR_CREATE_NEW, code);
            } else if (position == 1) {
                assertEquals(MainActivity.ACTIVITY_RESULT_FOR_SAVED_PROJECT, code);
            } else {
                assertEquals(MainActivity.ACTIVITY_RESULT_FOR_SOCIAL_MEDIA, code);
                // The size is read from the static fields the click has just set, as the editor
                // does.
                assertEquals(sizes[position][0], ScreenDimension.currWidth);
                assertEquals(sizes[position][1], ScreenDimension.currHeight);
            }
        }
        ScreenDimension screen = Robolectric.buildActivity(ScreenDimension.class).setup().get();
        screen.onBackPressed();
        // Leaving with back returns ACTIVITY_RESULT_NO_ACTION.
        assertEquals(MainActivity.ACTIVITY_RESULT_NO_ACTION, shadowOf(screen).getResultCode());
    }
}
