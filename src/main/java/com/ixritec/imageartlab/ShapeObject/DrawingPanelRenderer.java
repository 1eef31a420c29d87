/*
 * Renders a view into an ARGB bitmap at an integer scale, finds the tight box of its
 * non-transparent pixels, and cuts that box out. The methods chain in that order: the bitmap from
 * getBitmapFromDrawing feeds getAutoCropBound, whose rect feeds autoCropBitmap.
 */
package com.ixritec.imageartlab.ShapeObject;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

public class DrawingPanelRenderer {

    /**
     * The panel drawn at scale into a transparent bitmap of its size times scale. The panel is
     * taken as a View: drawing needs nothing else of the DrawingPanel.
     */
    public static Bitmap getBitmapFromDrawing(View drawingPanel, int scale) {
        // A 300 x 200 panel at scale 2 gives a 600 x 400 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(drawingPanel.getWidth() * scale, drawingPanel.getHeight() * scale, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Scaling the canvas lets the view draw in its own units while filling the larger bitmap.
        canvas.scale(scale, scale);
        drawingPanel.draw(canvas);
        return bitmap;
    }

    /**
     * The smallest rect (right and bottom exclusive) holding every pixel with some alpha. When
     * there is none, all four edges are -1.
     */
    public static Rect getAutoCropBound(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        // left starts past the last column so any hit lowers it; top at -1 means no hit yet.
        int left = width, top = -1, right = -1, bottom = -1;
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            // One row is read at a time into a buffer of width ints.
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                if (Color.alpha(row[x]) != 0) {
                    if (top == -1) top = y;
                    bottom = y;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        if (top == -1) return new Rect(-1, -1, -1, -1);
        // A caller must test for the all -1 rect before cropping, because createBitmap rejects its
        // zero width. A lone pixel at (5, 7) gives Rect(5, 7, 6, 8).
        return new Rect(left, top, right + 1, bottom + 1);
    }

    public static Bitmap autoCropBitmap(Bitmap bitmap, Rect bound) {
        return Bitmap.createBitmap(bitmap, bound.left, bound.top, bound.width(), bound.height());
    }
}
