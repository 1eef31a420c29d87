/*
 * Holds one eraser stroke: a CustomPath plus its stroke width, fill flag, blur amount and the area
 * the path is relative to, and round-trips all of these through a Bundle. The path constructor
 * copies the given path and forces filling, while the width constructor starts with an empty path
 * to be drawn into. pointIfNotMoved turns a tap into a filled dot until moved() is called.
 */
package com.ixritec.imageartlab.ShapeObject;

import android.graphics.RectF;
import android.os.Bundle;

import com.ixritec.imageartlab.commonFuncs;

public class EraserMask {
    
    CustomPath path;
    
    public float strokeWidth = 1;
    public boolean strokeFill = false;
    
    public RectF relativeArea = new RectF();
    
    public boolean moved = false;
    
    public int blur = 0;
    
    /**
     * Copies the path's contents into a fresh CustomPath, so later edits to _path don't reach this
     * mask; strokeFill starts true.
     */
    public EraserMask(CustomPath _path, RectF area) {
        path = new CustomPath();
        strokeFill = true;
        path.set(_path);
        relativeArea.set(area);
    }
    
    public EraserMask(float inStrokeWidth, boolean inStrokeFill, int inBlur, RectF area) {
        path = new CustomPath();
        strokeWidth = inStrokeWidth;
        strokeFill = inStrokeFill;
        blur = inBlur;
        relativeArea.set(area);
    }
    
    public CustomPath getPath() {
        return path;
    }
    
    public void setPath(CustomPath p) {
        path = p;
    }
    
    public boolean isStrokeFill() {
        return strokeFill;
    }
    
    public void setStrokeFill(boolean b) {
        strokeFill = b;
    }
    
    public float getStrokeWidth() {
        return strokeWidth;
    }
    
    public void setBlur(int b) {
        blur = b;
    }
    
    public int getBlur() {
        return blur;
    }
    
    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }
    
    /**
     * A tap with no drag leaves an empty path, so this adds a circle whose diameter equals the
     * stroke width (width 10 gives radius 5) and marks the mask filled; while moved is true it
     * adds nothing.
     */
    public void pointIfNotMoved(float x, float y) {
        if(!moved) {
            path.addCircle(x, y, 0.5f * strokeWidth);
            strokeFill = true;
        }
    }
    
    public void moved() {
        moved = true;
    }
    
    //Save the path, relative area to bundle
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        //EraserMask data
        bundle.putBundle("PtD", path.toBundle());
        bundle.putStringArrayList("Ea", commonFuncs.rectFToArr(relativeArea));
        // Width is stored as text and read back with Float.valueOf in the Bundle constructor; the
        // keys here must match the ones read there.
        bundle.putString("Ew", String.valueOf(getStrokeWidth()));
        bundle.putInt("Eb", blur);
        bundle.putBoolean("Ef", isStrokeFill());
        return bundle;
    }
    
    public EraserMask(Bundle fromBundle) {
        // The delegated constructor sets strokeFill to true, so the setters below must run after
        // it to restore the saved width, blur and fill flag.
        this(new CustomPath(fromBundle != null ? fromBundle.getBundle("PtD") : null ),
                commonFuncs.arrToRectF(fromBundle.getStringArrayList("Ea")));
        
        setStrokeWidth(Float.valueOf(fromBundle.getString("Ew")));
        setBlur(fromBundle.getInt("Eb"));
        setStrokeFill(fromBundle.getBoolean("Ef"));
    }
}
