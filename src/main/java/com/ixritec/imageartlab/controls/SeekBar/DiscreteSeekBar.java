/*
 * Draws and drives a horizontal slider whose value is kept inside [min, max]. Every change goes
 * through setValue, which clamps, redraws and calls the listener only when the value really moved.
 * Changes can come from a setter, a button step or a drag. A touch becomes a value through
 * valueAt, and drawing turns the value back into a thumb position through thumbX. Both use the
 * same track, which runs between the paddings inset by the thumb radius. A drag is framed by
 * onStartTrackingTouch and onStopTrackingTouch, and while it lasts the thumb is drawn full size
 * with an optional value bubble above.
 */
package com.ixritec.imageartlab.controls.SeekBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixritec.imageartlab.commonFuncs;

/**
 * A horizontal slider over whole values from min to max, where min may be negative. The progress
 * is the real value, not an offset from min. Programmatic changes notify the listener with
 * fromUser false, drags and setProgressAsIfTheUserHadDoneSo with fromUser true.
 */
public class DiscreteSeekBar extends View {

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        default void onStartTrackingTouch(DiscreteSeekBar seekBar) { }

        default void onStopTrackingTouch(DiscreteSeekBar seekBar) { }
    }

    int min = 0;
    int max = 100;
    int progress = 0;
    boolean bubbleEnabled = true;
    /**
     * When true, setProgressAsIfTheUserHadDoneSo also calls onStopTrackingTouch after its change.
     */
    boolean notifyButtonAsStopTrack = false;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; it enlarges the thumb and shows the
     * bubble.
     */
    boolean dragging = false;
    OnProgressChangeListener listener = null;
    Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Sets both the thumb size and the inset of the track ends, so the drawn thumb stays inside
     * the padding at either end.
     */
    float thumbRadius = commonFuncs.dpToPx(8);

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.parseColor("#b0b0b0"));
        trackPaint.setStrokeWidth(commonFuncs.dpToPx(2));
        trackPaint.setTextAlign(Paint.Align.CENTER);
        trackPaint.setTextSize(commonFuncs.dpToPx(12));
        thumbPaint.setColor(Color.parseColor("#0079ff"));
    }

    public int getMax() { return max; }

    public int getMin() { return min; }

    public int getProgress() { return progress; }

    /**
     * A max below the current min is allowed for a moment, as slider_ui sets max before min; the
     * progress is clamped against whatever range results.
     */
    public void setMax(int max) {
        this.max = max;
        // Re-clamping reports a pulled-in progress with fromUser false; for example progress 80
        // followed by setMax(50) calls onProgressChanged with 50 and false.
        setValue(progress, false);
    }

    public void setMin(int min) {
        this.min = min;
        setValue(progress, false);
    }

    public void setProgress(int value) {
        setValue(value, false);
    }

    /**
     * The plus and minus buttons come here. With setNotifyButtonAsStopTrack(true) the step is also
     * reported as the end of a drag, for listeners that only commit on stop.
     */
    public void setProgressAsIfTheUserHadDoneSo(int value) {
        setValue(value, true);
        if (notifyButtonAsStopTrack && listener != null)
            listener.onStopTrackingTouch(this);
    }

    public void setBubbleEnabled(boolean enabled) {
        bubbleEnabled = enabled;
        invalidate();
    }

    public void setNotifyButtonAsStopTrack(boolean set) {
        notifyButtonAsStopTrack = set;
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Clamps to [min, max] (min wins while the range is inverted) and notifies only on a change.
     */
    private void setValue(int value, boolean fromUser) {
        int clamped = Math.max(min, Math.min(max, value));
        // An unchanged value ends here, so repeated move events over the same step fire no
        // callbacks and no redraw.
        if (clamped == progress)
            return;
        progress = clamped;
        invalidate();
        if (listener != null)
            listener.onProgressChanged(this, progress, fromUser);
    }

    private float thumbX() {
        float left = getPaddingLeft() + thumbRadius;
        float width = getWidth() - getPaddingRight() - thumbRadius - left;
        // With an empty or inverted range the thumb rests at the left end instead of dividing by
        // zero or a negative span.
        float fraction = max > min ? (progress - min) / (float) (max - min) : 0;
        return left + width * fraction;
    }

    private int valueAt(float x) {
        float left = getPaddingLeft() + thumbRadius;
        float width = getWidth() - getPaddingRight() - thumbRadius - left;
        // Touches beyond either end clamp to that end, and a track with no width yields min.
        float fraction = width > 0 ? Math.max(0, Math.min(1, (x - left) / width)) : 0;
        // For example min -50, max 50, a 200 px track and x at 50 px past its left end give
        // fraction 0.25 and value -50 + round(25) = -25.
        return min + Math.round(fraction * (max - min));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is the thumb's diameter plus 16 dp of room for the bubble when it is enabled,
        // plus vertical padding; width takes what the parent's spec gives.
        int h = (int) (thumbRadius * 2 + (bubbleEnabled ? commonFuncs.dpToPx(16) : 0)) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The track and thumb sit at the bottom so the space above them holds the bubble.
        float cy = getHeight() - getPaddingBottom() - thumbRadius;
        canvas.drawLine(getPaddingLeft() + thumbRadius, cy, getWidth() - getPaddingRight() - thumbRadius, cy, trackPaint);
        float x = thumbX();
        canvas.drawCircle(x, cy, dragging ? thumbRadius : thumbRadius * 0.75f, thumbPaint);
        // The bubble shows the value above the thumb while it is dragged.
        if (bubbleEnabled && dragging)
            canvas.drawText(String.valueOf(progress), x, cy - thumbRadius - commonFuncs.dpToPx(4), trackPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                // Keeps a scrolling parent from taking over the drag.
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                // The start is reported before the first value change, so listeners see the
                // touched value inside the tracking frame.
                if (listener != null)
                    listener.onStartTrackingTouch(this);
                setValue(valueAt(event.getX()), true);
                // setValue redraws only on a change, but the thumb size and bubble depend on
                // dragging, so a redraw is forced here.
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                setValue(valueAt(event.getX()), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                invalidate();
                if (listener != null)
                    listener.onStopTrackingTouch(this);
                return true;
        }
        return false;
    }
}
