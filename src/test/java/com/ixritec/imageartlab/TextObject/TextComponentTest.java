/*
 * Robolectric tests of TextComponent: each opens the editor, builds a red text of size 60 and
 * checks it by counting exact-colour pixels of its drawing, by reading span intervals after text
 * edits, by saving, rebuilding and saving again through a Bundle, and by feeding touches straight
 * to its custom handler, which skips the view's own dispatch.
 */
package com.ixritec.imageartlab.TextObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.ixritec.imageartlab.CustomMotionEvent;
import com.ixritec.imageartlab.GradientMaker;
import com.ixritec.imageartlab.MainActivity;
import com.ixritec.imageartlab.commonFuncs;
import com.ixritec.imageartlab.controls.functions.interval;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextComponentTest {

    /* the texts reach the editor's container size, zoom and snapping through helperClass */
    @Before
    public void openEditor() {
        // Builds MainActivity to the resumed state; idle then runs what setup posted to the main
        // looper, so the editor is ready before any text exists.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setText with false swaps the text in, and size 60 makes the glyphs large enough for
     * thresholds such as more than 100 red pixels.
     */
    private TextComponent newText(String s) {
        TextComponent t = new TextComponent(RuntimeEnvironment.getApplication(), Color.RED, "abcde");
        t.setText(s, false);
        t.setTextSize(60);
        return t;
    }

    /**
     * measure(0, 0) passes UNSPECIFIED specs, so the view takes the size it asks for; the 20-pixel
     * shift and the 40 extra pixels leave a margin on every side for strokes or shadows drawn
     * outside the bounds, e.g. a 200x80 view lands in a 240x120 bitmap.
     */
    private static Bitmap draw(View v) {
        v.measure(0, 0);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(v.getMeasuredWidth() + 40, v.getMeasuredHeight() + 40, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.translate(20, 20);
        v.draw(c);
        return b;
    }

    /**
     * Only exact ARGB matches count, so blended edge pixels are left out.
     */
    private static int count(Bitmap b, int color) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                if (b.getPixel(x, y) == color) n++;
        return n;
    }

    @Test
    public void drawnTextShowsItsColourAndEffectsChangeIt() {
        TextComponent t = newText("HELLO");
        t.toggleSelect(false);
        Bitmap plain = draw(t);
        assertEquals(t.getMeasuredWidth(), (int) t.textWidth);
        assertTrue(count(plain, Color.RED) > 100);
        assertEquals(0, count(plain, Color.BLUE));

        t.setStroke(true, 4, 1, Color.BLUE, new GradientMaker.GradientFill());
        Bitmap stroked = draw(t);
        // More than 50 red pixels must remain beside the blue outline, so the stroke does not
        // cover the whole fill.
        assertTrue(count(stroked, Color.BLUE) > 100);
        assertTrue(count(stroked, Color.RED) > 50);

        t.setStroke(false, 4, 1, Color.BLUE, null);
        t.setOuterShadow(true, false, 2, 10, 10, Color.GREEN);
        assertFalse(draw(t).sameAs(plain));
        // Range 0 to 5 spans all of HELLO, leaving no red pixel.
        t.setColorFill(Color.BLUE, 0, 5);
        assertEquals(0, count(draw(t), Color.RED));
    }

    @Test
    public void spanRangesFollowTextEdits() {
        TextComponent t = newText("Hello world");
        t.setBold(6, 11);
        t.setColorFill(Color.BLUE, 0, 5);

        // Bold starts as 6 to 11 (world) and blue as 0 to 5 (Hello); inserting Big and a space at
        // the front shifts both by 4, so bold becomes 10 to 15.
        t.setText("Big Hello world", true);
        interval bold = t.getBolds().getIntervals().get(0);
        assertEquals("world", t.returnText().substring(bold.getStart(), bold.getEnd()));
        interval blue = t.getColors().getLastAttr();
        assertEquals("Hello", t.returnText().substring(blue.getStart(), blue.getEnd()));

        // typing at the end extends the last span, deleting inside shrinks it
        t.setText("Big Hello worlds", true);
        bold = t.getBolds().getIntervals().get(0);
        assertEquals("worlds", t.returnText().substring(bold.getStart(), bold.getEnd()));
        // Removing ell shortens the blue range from 4 to 9 down to 4 to 6.
        t.setText("Big Ho worlds", true);
        blue = t.getColors().getLastAttr();
        assertEquals("Ho", t.returnText().substring(blue.getStart(), blue.getEnd()));

        // Bold covers worlds at 7 to 13; clearing 8 to 10 removes or and splits it into w and lds.
        t.clearStyles(8, 10);
        assertEquals(2, t.getBolds().getIntervals().size());
    }

    @Test
    public void bundleRoundTripIsEqual() {
        TextComponent t = newText("Round\ntrip");
        t.setX(40);
        t.setY(30);
        t.rotateText(33);
        t.setBold(0, 3);
        t.setColorFill(Color.BLUE, 2, 4);
        t.setStroke(true, 3, 2, Color.GREEN, new GradientMaker.GradientFill(2, Color.RED, Color.BLUE));
        t.updateBackground(true, 1, Color.YELLOW, null, 5, 6, 7, 8, 9);
        t.setCurve(40);
        t.set3dEnabled(true);
        t.setReflection(true, 12);
        t.setLocked(true);
        Bundle saved = t.saveToBundle();

        // Rebuilt with false, the copy keeps the position, and saving it again must give an equal
        // Bundle.
        TextComponent back = new TextComponent(RuntimeEnvironment.getApplication(), saved, false, "abcde");
        assertTrue(commonFuncs.equalBundles(saved, back.saveToBundle()));
        assertEquals(t.textWidth, back.textWidth, 0.01f);
        assertEquals(40f, back.getX(), 0f);

        // Rebuilt with true, the copy is unlocked and at x 0 despite the saved lock and position.
        TextComponent pasted = new TextComponent(RuntimeEnvironment.getApplication(), saved, true, "fghij");
        assertFalse(pasted.isLocked());
        assertEquals(0f, pasted.getX(), 0f);
    }

    private static boolean touch(TextComponent t, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        return t.OnCustomTouchEvent(new CustomMotionEvent(e, t));
    }

    @Test
    public void dragSendsGeometryAndLockedOrHiddenTextIgnoresTouches() {
        TextComponent t = newText("Drag");
        t.toggleSelect(true);
        final Bundle[] sent = new Bundle[1];
        t.setTouchEventListener(new TextComponent.OnSelectEventListener() {
            @Override
            public void onEvent_SelectText(int id) { }

            @Override
            public void onEvent_doubleTapText() { }

            @Override
            public void onEvent_TextGeometryChanged(Bundle oldGeometry, String reference) {
                sent[0] = oldGeometry;
            }
        });
        // A selected text consumes the down; the move drags it, and the up reports the geometry
        // from before the drag.
        assertTrue(touch(t, MotionEvent.ACTION_DOWN, 10, 10));
        touch(t, MotionEvent.ACTION_MOVE, 60, 30);
        touch(t, MotionEvent.ACTION_UP, 60, 30);
        assertNotEquals(0f, t.getX(), 0.01f);
        assertNotNull(sent[0]);
        assertTrue(sent[0].getBoolean("8PDnq"));
        // Applying that bundle puts x back at 0.
        t.applyBundle(sent[0], false);
        assertEquals(0f, t.getX(), 0.01f);

        t.setLocked(true);
        assertFalse(touch(t, MotionEvent.ACTION_DOWN, 10, 10));
        t.setLocked(false);
        t.setHidden(true);
        t.toggleSelect(false);
        // Hidden and unselected, the text ignores the down too.
        assertFalse(touch(t, MotionEvent.ACTION_DOWN, 10, 10));
    }
}
