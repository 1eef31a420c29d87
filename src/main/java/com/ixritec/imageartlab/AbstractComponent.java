/*
 * Base View for components that carry an optional resize listener and an optional rotation
 * listener, which clearListeners drops together, plus a helper that snaps an angle to a nearby
 * right angle; each subclass supplies its own handling of CustomMotionEvent input.
 */
package com.ixritec.imageartlab;

import android.content.Context;
import android.view.View;

public abstract class AbstractComponent extends View
{
    static final int[] snapNear = {0,90,180,-180,-90};
    protected AbstractComponent.OnHandleResize resizeListener;
    protected AbstractComponent.OnHandleRotate rotationListener;

    /**
     * Returns the first snapNear entry within 3 degrees of angle, otherwise angle unchanged; for
     * example 92 gives 90, 178 gives 180, -88 gives -90, and 45 stays 45.
     */
    public int snapAngle(int angle) {

        for(int snap :snapNear){
            if(Math.abs(angle-snap) <=3) return snap;
        }
        return angle;
    }

    public interface OnHandleResize {
        public void resized();
    }

    public interface OnHandleRotate {
        public void rotated(int degrees);
    }

    public AbstractComponent(Context context) {
        super(context);
    }

    public void setRotationListener(OnHandleRotate listener) {
        rotationListener = listener;
    }

    public void setResizeListener(OnHandleResize listener) {
        resizeListener = listener;
    }

    public void clearListeners() {
        resizeListener = null;
        rotationListener = null;
    }

    public abstract boolean OnCustomTouchEvent(CustomMotionEvent event);
}
