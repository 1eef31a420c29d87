/*
 * Unit checks on the editor's supporting classes, run on Robolectric so that Android graphics,
 * Bundle and View are real. They cover the string form of GradientFill, the Bundle form of
 * ImageSource, auto-crop in DrawingPanelRenderer, copying a CustomPath, drawing a ColorPickerTool
 * inside a layout, and the overlap rules of spansIntervals.
 */
package com.ixritec.imageartlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import com.ixritec.imageartlab.ImageInfo.CurrImage;
import com.ixritec.imageartlab.ImageInfo.ImageSource;
import com.ixritec.imageartlab.ShapeObject.ColorPickerTool;
import com.ixritec.imageartlab.ShapeObject.CustomPath;
import com.ixritec.imageartlab.ShapeObject.DrawingPanelRenderer;
import com.ixritec.imageartlab.controls.functions.interval;
import com.ixritec.imageartlab.controls.functions.spansIntervals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportClassesTest {

    @Test
    public void gradientStringRoundTripsAndBadStringGivesDefault() {
        GradientMaker.GradientFill g = new GradientMaker.GradientFill(3, 0x80FF0000, Color.BLUE);
        GradientMaker.GradientFill back = new GradientMaker.GradientFill(g.convertToStringV2());
        // Equal strings after one round trip show that the string form holds every field the
        // object writes.
        assertEquals(g.convertToStringV2(), back.convertToStringV2());
        assertEquals(0x80FF0000, back.getStartColor());

        String def = new GradientMaker.GradientFill().convertToStringV2();
        assertEquals(def, new GradientMaker.GradientFill((String) null).convertToStringV2());
        // A string that starts like a gradient but cannot be read gives the default gradient
        // rather than an exception.
        assertEquals(def, new GradientMaker.GradientFill("gradV2:x,1").convertToStringV2());

        CurrImage bg = new CurrImage(10, 10, Color.WHITE);
        bg.setAsGradient(null);
        // A null gradient set on a CurrImage falls back to the default, and copy keeps that
        // default.
        assertEquals(def, bg.copy().getCurrGradient().convertToStringV2());
    }

    @Test
    public void imageSourceSurvivesItsBundle() {
        ImageSource folder = new ImageSource("stickers/cat", true);
        assertTrue(new ImageSource(folder.toBundle()).compare(folder));
        ImageSource file = new ImageSource("/data/x.png");
        assertTrue(new ImageSource(file.toBundle()).compare(file));
        // A folder source and a file source never compare equal, even after both come back from a
        // Bundle.
        assertFalse(new ImageSource(file.toBundle()).compare(folder));

        assertFalse(new ImageSource(new ImageSource().toBundle()).checkValid());
        // An empty source and a null Bundle both give an invalid ImageSource.
        assertFalse(new ImageSource((android.os.Bundle) null).checkValid());
    }

    @Test
    public void autoCropBoundIsTheDrawnAreaOrAllMinusOne() {
        Context c = RuntimeEnvironment.getApplication();
        View panel = new View(c) {
            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawRect(3, 2, 8, 6, new Paint());
            }
        };
        panel.layout(0, 0, 20, 10);
        Bitmap drawn = DrawingPanelRenderer.getBitmapFromDrawing(panel, 2);
        Rect bound = DrawingPanelRenderer.getAutoCropBound(drawn);
        // The drawn rectangle (3,2)-(8,6) is rendered at scale 2, so the bound is (6,4)-(16,12),
        // and the cropped width is 16 - 6 = 10.
        assertEquals(new Rect(6, 4, 16, 12), bound);
        assertEquals(10, DrawingPanelRenderer.autoCropBitmap(drawn, bound).getWidth());

        Bitmap empty = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        // A bitmap with nothing drawn gives -1 on every side.
        assertEquals(new Rect(-1, -1, -1, -1), DrawingPanelRenderer.getAutoCropBound(empty));
    }

    @Test
    public void pathTakesTheFillOfTheOneItCopies() {
        CustomPath path = new CustomPath().getInverted(new RectF(0, 0, 10, 10), 1);
        // set copies a fresh CustomPath onto one built by getInverted, so its fill type must come
        // from the copied path.
        path.set(new CustomPath());
        assertEquals(Path.FillType.WINDING, path.getPath().getFillType());
    }

    @Test
    public void colorPickerInALayoutDrawsBeforeItIsEnabled() {
        Context c = RuntimeEnvironment.getApplication();
        FrameLayout frame = new FrameLayout(c);
        frame.addView(new ColorPickerTool(c));
        frame.measure(View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 20, 10);
        // Passes as long as drawing the picker before it is enabled throws nothing.
        frame.draw(new Canvas(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void newestIntervalWinsItsRange() {
        spansIntervals spans = new spansIntervals();
        assertNull(spans.getLastAttr());
        spans.addInterval(new interval(0, 10, Color.RED));
        spans.addInterval(new interval(2, 5, Color.BLUE));
        // A newer interval cuts the old ones it overlaps: red 0-10 splits around blue 2-5, and the
        // newest interval goes last.
        assertEquals("0-2:" + Color.RED + " 5-10:" + Color.RED + " 2-5:" + Color.BLUE, describe(spans));

        spans.addInterval(new interval(0, 6, Color.GREEN));
        // Green 0-6 swallows red 0-2 and blue 2-5 whole and trims red 5-10 to 6-10.
        assertEquals("6-10:" + Color.RED + " 0-6:" + Color.GREEN, describe(spans));
        assertEquals(Color.GREEN, spans.getLastAttr().getColor());
    }

    /**
     * Writes each interval as start-end:colour in the order getIntervals keeps them, joined by
     * single spaces.
     */
    private static String describe(spansIntervals spans) {
        StringBuilder sb = new StringBuilder();
        for (interval i : spans.getIntervals()) {
            sb.append(sb.length() > 0 ? " " : "").append(i.getStart()).append('-').append(i.getEnd()).append(':').append(i.getColor());
        }
        return sb.toString();
    }
}
