/*
 * Draws the hosting activity's background view into a bitmap once, at construction, and shows it
 * in a custom view, scaled to fit and centred. The view's matrix maps the bitmap into the view. A
 * finger lift inverts that matrix to find the bitmap pixel under the touch, then reports its
 * colour and dismisses.
 */
package com.ixritec.imageartlab.controls.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.ixritec.imageartlab.R;

/**
 * Shows the editor's background (the view with id bg_layout in the hosting activity) as it is
 * drawn now; a tap on it reports that pixel's colour and closes the dialog.
 */
public class PickFromBgDialog extends AlertDialog {

    public interface OnColorPickedBg {
        void colorPicked(int color);
    }

    public PickFromBgDialog(Context ctx, OnColorPickedBg listener) {
        super(ctx);
        // The context of a dialog's layout is a themed wrapper, so it is unwrapped to the activity.
        Context base = ctx;
        while (!(base instanceof Activity) && base instanceof ContextWrapper)
            base = ((ContextWrapper) base).getBaseContext();
        View bg = ((Activity) base).findViewById(R.id.bg_layout);
        // Sizes of at least one pixel keep createBitmap from failing when the view has not been
        // laid out; such a view yields a blank 1 by 1 image.
        final Bitmap bmp = Bitmap.createBitmap(Math.max(1, bg.getWidth()), Math.max(1, bg.getHeight()), Bitmap.Config.ARGB_8888);
        // Later edits to the background do not reach the dialog.
        bg.draw(new Canvas(bmp));

        setView(new View(ctx) {
            final Matrix toView = new Matrix();

            @Override
            protected void onDraw(Canvas canvas) {
                // Recomputed on every draw so it matches the view's current size; CENTER keeps the
                // aspect and leaves empty bands at the sides or at top and bottom.
                toView.setRectToRect(new RectF(0, 0, bmp.getWidth(), bmp.getHeight()),
                        new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
                canvas.drawBitmap(bmp, toView, null);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Claiming every event keeps the gesture here until the lift that picks.
                if (event.getAction() != MotionEvent.ACTION_UP)
                    return true;
                Matrix toBitmap = new Matrix();
                toView.invert(toBitmap);
                float[] p = {event.getX(), event.getY()};
                toBitmap.mapPoints(p);
                // Taps in the bands outside the picture pick nothing and leave the dialog open.
                if (p[0] >= 0 && p[1] >= 0 && p[0] < bmp.getWidth() && p[1] < bmp.getHeight()) {
                    listener.colorPicked(bmp.getPixel((int) p[0], (int) p[1]));
                    dismiss();
                }
                return true;
            }
        }, 0, 0, 0, 0);
        setButton(BUTTON_NEGATIVE, ctx.getString(android.R.string.cancel), (dialog, which) -> dismiss());
    }
}
