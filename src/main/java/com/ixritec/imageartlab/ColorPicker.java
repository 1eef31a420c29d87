/*
 * Keeps one colour as an HSV triple plus a separate alpha, and shows the hue as a draggable thumb
 * on a rainbow strip. Every setter writes into the shared hsv array or the alpha field and then
 * calls changed(), which redraws and notifies the single listener. Touches on the strip set only
 * the hue. getColor rebuilds the ARGB int from both parts on each call, so there is no cached
 * colour to keep in step.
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
 * Holds a colour as hue, saturation, value and alpha, and lets the user pick the hue on a
 * spectrum strip. Saturation, value and alpha come from the sliders of colorPickerDialog. Every
 * change, programmatic ones included, is reported through ColorChangedListener.
 */
public class ColorPicker extends View {

    /**
     * Called with no arguments after every change, setter calls included; the receiver reads the
     * new state back with getColor, getColorHSV or getAlphaVal.
     */
    public interface ColorChangedListener {
        void colorChange();
    }

    /**
     * Hue in degrees 0 to 360, saturation and value 0 to 1, starting as full red. getColorHSV
     * hands out this same array, so a caller that writes into it changes the picker's colour
     * without going through changed().
     */
    float[] hsv = new float[]{0, 1, 1};
    /**
     * Range 0 to 255, kept apart from hsv because colorToHSV fills only hue, saturation and value.
     */
    int alpha = 255;
    ColorChangedListener listener = null;
    Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Seven stops with red at both ends, spread evenly by LinearGradient, so hue h sits at h/360
     * of the track width, as the thumb does.
     */
    static final int[] SPECTRUM = new int[]{Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color, int alpha) {
        Color.colorToHSV(color, hsv);
        this.alpha = alpha;
        changed();
    }

    /**
     * The alpha comes from the colour too.
     */
    public void setColor(int color) {
        setColor(color, Color.alpha(color));
    }

    public int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    public void setSaturation(float saturation) {
        hsv[1] = saturation;
        changed();
    }

    public void setValue(float value) {
        hsv[2] = value;
        changed();
    }

    public void setAlphaVal(int alpha) {
        this.alpha = alpha;
        changed();
    }

    public int getAlphaVal() {
        return alpha;
    }

    public float[] getColorHSV() {
        return hsv;
    }

    public void setOnColorChangedListener(ColorChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Invalidates first so the strip redraws even with no listener; the listener runs
     * synchronously inside the setter or touch handler that caused the change.
     */
    private void changed() {
        invalidate();
        if (listener != null)
            listener.colorChange();
    }

    /**
     * Half the thumb's width and also the inset of the track from every edge: 6 dp converted to
     * pixels.
     */
    private float thumb() {
        return commonFuncs.dpToPx(6);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float t = thumb();
        pnt.setStyle(Paint.Style.FILL);
        // A new gradient on each draw, spanning only the inset track, so it follows the view's
        // current width.
        pnt.setShader(new LinearGradient(t, 0, getWidth() - t, 0, SPECTRUM, null, Shader.TileMode.CLAMP));
        canvas.drawRect(t, t, getWidth() - t, getHeight() - t, pnt);
        pnt.setShader(null);
        // Maps hue onto the track. If thumb() gives 6 px on a 312 px wide view, the track is 300
        // px, and hue 180 puts the thumb centre at 6 + 150 = 156.
        float x = t + (getWidth() - 2 * t) * hsv[0] / 360f;
        pnt.setStyle(Paint.Style.STROKE);
        pnt.setStrokeWidth(t / 2);
        pnt.setColor(Color.WHITE);
        // The white outline is 2t wide around x and the full height less a half-stroke inset,
        // drawn over the gradient.
        canvas.drawRect(x - t, t / 2, x + t, getHeight() - t / 2, pnt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float t = thumb();
            // The same mapping run backwards and clamped, so touches left or right of the track
            // pin to 0 or 1. A touch at 156 px on the 312 px view gives 0.5, which is hue 180.
            float fraction = Math.max(0, Math.min(1, (event.getX() - t) / (getWidth() - 2 * t)));
            // 360 would wrap back to red, so the last pixel stays just below it.
            hsv[0] = Math.min(fraction * 360f, 359.9f);
            changed();
            return true;
        }
        // Up is claimed so the gesture ends here; any other action, such as cancel, returns false.
        return action == MotionEvent.ACTION_UP;
    }
}
