/*
 * Keeps an ordered list of EraserMask objects with removal from the end, a copy that rebuilds each
 * mask, and conversion to and from a Bundle keyed by list position.
 */
package com.ixritec.imageartlab.ShapeObject;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BmpPathMasks {

    private List<EraserMask> masks;

    public BmpPathMasks() {
        masks = new ArrayList<>();
    }

    public BmpPathMasks(Bundle maskSet) {
        masks = new ArrayList<>();
        masks.clear();
        // Masks are added in whatever order keySet yields; the keys are not parsed back into the
        // positions toBundle wrote.
        for(String key:maskSet.keySet()){ //for each mask in the collection
            masks.add(new EraserMask(maskSet.getBundle(key)));
        }
    }


    public List<EraserMask> getMasks() {
        return masks;
    }

    public void add(EraserMask em){
        masks.add(em);
    }
    public void remLast(){
        if(masks.size()>0){masks.remove(masks.size()-1);}
    }
    public void remAll(){
        masks.clear();
    }

    public EraserMask getLast(){
        // Fails on an empty list, so callers should check isEmpty first.
        return masks.get(masks.size()-1);
    }

    public BmpPathMasks copy(){
        BmpPathMasks copy = new BmpPathMasks();
        for(EraserMask m:masks){
            // Each mask is rebuilt from its path and relative area, then its stroke fill, stroke
            // width and blur are set on it.
            EraserMask copyMask = new EraserMask(m.getPath(),m.relativeArea);
            copyMask.setStrokeFill(m.isStrokeFill());
            copyMask.setStrokeWidth(m.getStrokeWidth());
            copyMask.setBlur(m.blur);
            copy.masks.add(copyMask);
        }
        return copy;
    }

    public boolean isEmpty(){
        return masks.isEmpty();
    }

    public int getCount(){
        return masks.size();
    }

    public Bundle toBundle(){
        Bundle temp = new Bundle();
        int count = 0;
        for(EraserMask em:masks){
            // Keys are positions as strings, so three masks give "0", "1" and "2".
            temp.putBundle(Integer.toString(count),em.toBundle());
            count ++;
        }
        return temp;
    }
}
