/*
 * Draws a grey ring, an optional blue arc sweeping from 0 degrees to the current angle, and a
 * thumb on the ring at that angle. Touches become an angle through atan2 measured from the view
 * centre. Every change passes through updateProgress, which wraps the value into 0 to 359, redraws
 * and calls the listener only when it changed. A drag is framed by onStartTrackingTouch and
 * onStopTrackingTouch, and an optional ScrollView is kept from taking over the drag.
 */
package com.ixritec.imageartlab.controls.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * A round dial for an angle of 0 to 359 degrees. The thumb sits at the angle itself in screen
 * terms: 0 points right and the angle grows clockwise, as Math.toRadians and cos/sin use it.
 */
public class SeekArc extends View {

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    int progress = 0;
    boolean progressShow = true;
    /**
     * When false, a touch that starts within half the radius of the centre is passed on instead of
     * moving the dial.
     */
    boolean touchInside = true;
    /**
     * Only this ScrollView is asked not to intercept; other parents are not asked.
     */
    ScrollView ignoreTouchFor = null;
    OnSeekArcChangeListener listener = null;
    Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float thumbRadius;

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(thumbRadius / 3);
        arcPaint.setColor(Color.parseColor("#b0b0b0"));
        progressPaint.set(arcPaint);
        progressPaint.setColor(Color.parseColor("#0079ff"));
        thumbPaint.setColor(Color.parseColor("#0079ff"));
    }

    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    public void setProgressShow(boolean show) {
        progressShow = show;
        invalidate();
    }

    public void setTouchInSide(boolean touchInside) {
        this.touchInside = touchInside;
    }

    public void setIgnoreTouchFor(ScrollView scrollView) {
        ignoreTouchFor = scrollView;
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    private void updateProgress(int value, boolean fromUser) {
        // The double modulo also wraps negatives: -90 becomes 270 and 725 becomes 5.
        value = ((value % 360) + 360) % 360;
        // An unchanged angle stops here, so no callback fires for it.
        if (value == progress)
            return;
        progress = value;
        invalidate();
        if (listener != null)
            listener.onProgressChanged(this, progress, fromUser);
    }

    private float radius() {
        // Half the smaller padded side, less the thumb radius, keeps the thumb inside the view at
        // every angle.
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - thumbRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
        canvas.drawCircle(cx, cy, r, arcPaint);
        // At progress 0 the sweep is empty and only the ring shows.
        if (progressShow)
            canvas.drawArc(cx - r, cy - r, cx + r, cy + r, 0, progress, false, progressPaint);
        double a = Math.toRadians(progress);
        canvas.drawCircle(cx + (float) (r * Math.cos(a)), cy + (float) (r * Math.sin(a)), thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Offsets are measured from the view centre, the same centre onDraw uses, so touch and
        // drawing agree.
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Without touchInside, a touch in the inner circle is left alone.
                if (!touchInside && Math.hypot(dx, dy) < radius() / 2)
                    return false;
                if (ignoreTouchFor != null)
                    ignoreTouchFor.requestDisallowInterceptTouchEvent(true);
                if (listener != null)
                    listener.onStartTrackingTouch(this);
                // atan2 gives -180 to 180 with y growing downward; a touch straight above the
                // centre gives -90, stored as 270 after wrapping.
                updateProgress((int) Math.round(Math.toDegrees(Math.atan2(dy, dx))), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateProgress((int) Math.round(Math.toDegrees(Math.atan2(dy, dx))), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // There is no dragging flag, so a stop is reported for any lift or cancel that
                // reaches the view.
                if (listener != null)
                    listener.onStopTrackingTouch(this);
                return true;
        }
        return false;
    }
}
