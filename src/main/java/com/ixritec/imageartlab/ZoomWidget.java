/*
 * All zoom state lives in the child itself, with the scale in its scaleX and scaleY and the pan in
 * its translation, so getZoomFactor and resetZoom read and write the child directly. The host
 * calls setChild first, then turns zoom mode on and off with toggleZoom. In zoom mode
 * onInterceptTouchEvent takes whole gestures from the child. onTouchEvent then passes each event
 * to the scale detector before doing its own panning, and pinches and resets both report through
 * notifyZoom.
 */
package com.ixritec.imageartlab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A frame that zooms and pans one child view by scaling and moving it. While zoom mode is on it
 * takes the touches (two fingers pinch, one finger pans); while it is off touches reach the child.
 * The listener is told the new factor after each change.
 */
public class ZoomWidget extends FrameLayout {

    public interface OnZoomListener {
        void zoomChanged(float zoomFactor);
    }

    View child = null;
    boolean zoomOn = false;
    OnZoomListener listener = null;
    /**
     * The last finger position in this frame's coordinates, the same space as the child's
     * translation, so each delta moves the child exactly with the finger.
     */
    float lastX, lastY;
    static final float MAX_ZOOM = 8f;
    ScaleGestureDetector scaleDetector;

    public ZoomWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (child == null) return false;
                // Clamped to 1..8: at scale 6 a pinch factor of 1.5 gives 9, which is stored as 8,
                // and zooming out never goes below the original size. Only scaleX is read, because
                // this class always sets both axes together.
                float scale = Math.max(1f, Math.min(MAX_ZOOM, child.getScaleX() * detector.getScaleFactor()));
                child.setScaleX(scale);
                child.setScaleY(scale);
                notifyZoom();
                return true;
            }
        });
    }

    public void setChild(View child) {
        this.child = child;
    }

    public void setNotifyOnChange(OnZoomListener listener) {
        this.listener = listener;
    }

    public void toggleZoom(boolean on) {
        zoomOn = on;
    }

    /**
     * Back to scale 1 with no pan. The flag is not used.
     */
    public void resetZoom(boolean unused) {
        if (child == null) return;
        child.setScaleX(1f);
        child.setScaleY(1f);
        child.setTranslationX(0);
        child.setTranslationY(0);
        notifyZoom();
    }

    public float getZoomFactor() {
        return child == null ? 1f : child.getScaleX();
    }

    private void notifyZoom() {
        if (listener != null)
            listener.zoomChanged(getZoomFactor());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return zoomOn && child != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomOn || child == null)
            return false;
        // Every event goes to the detector first so it sees the whole pinch, including the down
        // events that start it.
        scaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_POINTER_DOWN) {
            // The pan restarts from the finger that stays down, so lifting one finger does not jump.
            int keep = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
            lastX = event.getX(keep);
            lastY = event.getY(keep);
        } else if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
            // The delta is added unscaled because translation is in the parent's pixels, not the
            // zoomed child's.
            child.setTranslationX(child.getTranslationX() + event.getX() - lastX);
            child.setTranslationY(child.getTranslationY() + event.getY() - lastY);
            lastX = event.getX();
            lastY = event.getY();
        }
        // Returning true keeps this view receiving the rest of the gesture, down to the final up
        // event.
        return true;
    }
}
