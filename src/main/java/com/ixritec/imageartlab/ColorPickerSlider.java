/*
 * Draws one horizontal track for the saturation, value or alpha of a colour held in a private hsv
 * copy, and reports drags as a fraction of the track. initialize fixes the type and the starting
 * colour. setColor later refreshes the copy after another control changed the colour. onTouchEvent
 * is the only place that calls the listener. The thumb position is shared by drawing and touch,
 * and it lies in 0 to 1 after every drag.
 */
package com.ixritec.imageartlab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A strip for one part of the colour: type 1 saturation, 2 value, 3 alpha. The track shows the
 * colour across that part, and a drag reports the position as a fraction from 0 to 1.
 * setColor only redraws and reports nothing.
 */
public class ColorPickerSlider extends View {

    /**
     * Gets the clamped fraction on every down and move; the receiver maps it to saturation, value
     * or alpha/255 itself.
     */
    public interface colorSliderEvent {
        void onColorChanged(float fraction);
    }

    /**
     * 1 is saturation and 2 is value; any other number is treated as alpha, both in the fraction
     * lookups and in onDraw.
     */
    int type = 1;
    /**
     * Thumb position in 0 to 1. For alpha it is alpha/255, so alpha 51 gives 0.2.
     */
    float fraction = 1;
    float[] hsv = new float[]{0, 1, 1};
    colorSliderEvent listener = null;
    Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run before a slider with a non-default type is shown, since type decides both the track
     * and which part of the colour the thumb follows.
     */
    public void initialize(int color, int type) {
        this.type = type;
        Color.colorToHSV(color, hsv);
        fraction = type == 1 ? hsv[1] : type == 2 ? hsv[2] : Color.alpha(color) / 255f;
        invalidate();
    }

    public void setColorListener(colorSliderEvent listener) {
        this.listener = listener;
    }

    /**
     * Clones the array, so later writes to the caller's array, such as ColorPicker's live hsv,
     * leave this track alone until setColor is called again.
     */
    public void setColor(int alpha, float[] hsv) {
        this.hsv = hsv.clone();
        fraction = type == 1 ? hsv[1] : type == 2 ? hsv[2] : alpha / 255f;
        invalidate();
    }

    private float thumb() {
        return commonFuncs.dpToPx(6);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float t = thumb();
        int start, end;
        // Saturation track: same hue and value, from grey at the left to the full colour at the
        // right.
        if (type == 1) {
            start = Color.HSVToColor(new float[]{hsv[0], 0, hsv[2]});
            end = Color.HSVToColor(new float[]{hsv[0], 1, hsv[2]});
        } else if (type == 2) {
            // Value track: black at the left, the colour at full value at the right.
            start = Color.BLACK;
            end = Color.HSVToColor(new float[]{hsv[0], hsv[1], 1});
        } else {
            // Alpha track: the current colour going from fully transparent to opaque.
            start = Color.HSVToColor(0, hsv);
            end = Color.HSVToColor(hsv);
            // Checkerboard behind the alpha track.
            pnt.setShader(null);
            pnt.setStyle(Paint.Style.FILL);
            // Two rows of square cells fill the track's inner height. A track with no height gives
            // a cell size of 0, and the cell > 0 test then skips a loop that could never advance.
            float cell = (getHeight() - 2 * t) / 2;
            // Columns continue while a cell's left edge lies inside the track; the min in drawRect
            // cuts the last one at the right inset.
            for (int i = 0; cell > 0 && t + i * cell < getWidth() - t; i++)
                for (int j = 0; j < 2; j++) {
                    // Colour alternates on (i + j), so neighbours in either direction differ.
                    pnt.setColor((i + j) % 2 == 0 ? Color.WHITE : Color.LTGRAY);
                    canvas.drawRect(t + i * cell, t + j * cell, Math.min(t + (i + 1) * cell, getWidth() - t), t + (j + 1) * cell, pnt);
                }
        }
        pnt.setStyle(Paint.Style.FILL);
        pnt.setShader(new LinearGradient(t, 0, getWidth() - t, 0, start, end, Shader.TileMode.CLAMP));
        canvas.drawRect(t, t, getWidth() - t, getHeight() - t, pnt);
        pnt.setShader(null);
        // Same mapping as in ColorPicker: a fraction of 0.2 on a 300 px track with t = 6 puts the
        // thumb at 66.
        float x = t + (getWidth() - 2 * t) * fraction;
        pnt.setStyle(Paint.Style.STROKE);
        pnt.setStrokeWidth(t / 2);
        pnt.setColor(Color.parseColor("#222222"));
        canvas.drawRect(x - t, t / 2, x + t, getHeight() - t / 2, pnt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float t = thumb();
            // Touch x less the inset, divided by the track width, clamped to 0..1.
            fraction = Math.max(0, Math.min(1, (event.getX() - t) / (getWidth() - 2 * t)));
            invalidate();
            if (listener != null)
                listener.onColorChanged(fraction);
            return true;
        }
        return action == MotionEvent.ACTION_UP;
    }
}
