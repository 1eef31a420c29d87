/*
 * Copies the screen and action data of a MotionEvent and computes the touch point relative to a
 * given view, undoing that view's rotation around its pivot. One instance can be reused by calling
 * updateWith for each event; the no-argument constructor leaves every value at zero until then.
 */
package com.ixritec.imageartlab;

import android.view.MotionEvent;
import android.view.View;

public class CustomMotionEvent {
    private float rawX;
    private float rawY;
    private float  relX;
    private float  relY;
    private int action;
    private int actionMasked;

    public CustomMotionEvent(MotionEvent event, View parentCanvas) {
        updateWith(event,parentCanvas);
    }

    public CustomMotionEvent() {
    }

    public void updateWith(MotionEvent event, View parentCanvas){
        this.rawX=event.getRawX();
        this.rawY=event.getRawY();
        this.action=event.getAction();
        this.actionMasked=event.getActionMasked();
        // Subtracting the view's position gives coordinates in the view's own unrotated frame.
        this.relX=event.getX()-parentCanvas.getX();
        this.relY=event.getY()-parentCanvas.getY();
        //if the parent canvas is rotated then reverse rotate to get appropriate relX & relY
        double degree=parentCanvas.getRotation();
        if(degree!=0){
            // Rotating by the negative angle maps the point back; for 90 degrees, pivot (0,0) and
            // point (10,0), cos is 0 and sin is -1, giving (0,-10).
            double radians=Math.toRadians(-degree);
            double cosVal=Math.cos(radians);
            double sinVal=Math.sin(radians);

            float px=parentCanvas.getPivotX();
            float py=parentCanvas.getPivotY();
            // Coordinates are shifted to the pivot, rotated, then shifted back.
            double prevX=relX-px;
            double prevY=relY-py;
            this.relX= (float) (prevX*cosVal-prevY*sinVal+px);
            this.relY= (float) (prevX*sinVal+prevY*cosVal+py);
        }
    }
    public float getRawX() {
        return rawX;
    }
    public float getRawY() {
        return rawY;
    }
    public float getRelX() {
        return relX;
    }
    public float getRelY() {
        return relY;
    }
    public int getAction() {
        return action;
    }
    public int getActionMasked() {
        return actionMasked;
    }
}
