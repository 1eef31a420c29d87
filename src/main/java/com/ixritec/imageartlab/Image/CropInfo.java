/*
 * Carries a crop setting through a Bundle: a percentage portion, a rotation, a circular flag and
 * two flip flags. makeBundle writes the keys and the constructor reads them back. Portion edges
 * are stored as integer thousandths, so each keeps three decimals: 33.3337 is written as 33333 and
 * read back as 33.333.
 */
package com.ixritec.imageartlab.Image;

import android.graphics.RectF;
import android.os.Bundle;

public class CropInfo {

    RectF portion = new RectF(0,0,100,100);
    int rot = 0;
    boolean circular = false;
    boolean flipH = false;
    boolean flipV = false;
    static final float floatInvPrecision = 0.001f;
    static final int floatPrecision = 1000;

    /**
     * A null bundle keeps the defaults: the full 0–100 portion, no rotation, no circle and no
     * flips. A bundle without the portion keys reads each edge as 0, which gives an empty portion.
     */
    public CropInfo(Bundle b)
    {
        if(b!=null) {

            portion.set(
                b.getInt("cropInfoPorLeft")*floatInvPrecision,
                b.getInt("cropInfoPorTop")*floatInvPrecision,
                    b.getInt("cropInfoPorRight")*floatInvPrecision,
                    b.getInt("cropInfoPorBottom")*floatInvPrecision
            );

            rot = b.getInt("cropInfRot");
            circular = b.getBoolean("cropInfCirc", false);
            flipH = b.getBoolean("n7gV4v", false);
            flipV = b.getBoolean("mHbGHc", false);
        }
    }

    public RectF getPortion() {
        return portion;
    }

    public int getRot() {
        return rot;
    }

    public boolean isCircular() {
        return circular;
    }

    public boolean isFlipH() {
        return flipH;
    }

    public boolean isFlipV() {
        return flipV;
    }

    public static Bundle makeBundle(RectF portion, int rot, boolean circular, boolean flipH, boolean flipV)
    {
        Bundle b = new Bundle();

        b.putInt("cropInfoPorLeft",(int)(portion.left *floatPrecision));
        b.putInt("cropInfoPorTop",(int)(portion.top *floatPrecision));
        b.putInt("cropInfoPorRight",(int)(portion.right *floatPrecision));
        b.putInt("cropInfoPorBottom",(int)(portion.bottom *floatPrecision));

        b.putInt("cropInfRot",rot);
        b.putBoolean("cropInfCirc",circular);
        b.putBoolean("mHbGHc",flipV);
        b.putBoolean("n7gV4v",flipH);
        return b;
    }


}
