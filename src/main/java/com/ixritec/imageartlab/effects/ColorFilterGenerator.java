/*
 * Builds one ColorMatrixColorFilter from four slider values by chaining three ColorMatrix steps
 * with postConcat. Each pixel is hue-rotated first, then scaled for contrast and shifted for
 * brightness, then resaturated. Each input is clipped to its range before use.
 */
package com.ixritec.imageartlab.effects;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import com.ixritec.imageartlab.commonFuncs;

public class ColorFilterGenerator {

    /**
     * One filter for the four slider values: brightness -100..100 (added to each channel),
     * contrast 0..100 (0 keeps, 100 doubles the spread around mid grey), saturation -100..100
     * (-100 is grey, 100 doubles it) and hue -180..180 degrees. All zeros give the identity.
     */
    public static ColorFilter adjustColor(int brightness, int contrast, int saturation, int hue) {
        ColorMatrix cm = new ColorMatrix();
        cm.postConcat(hueMatrix(commonFuncs.clipValue(hue, -180, 180)));

        // Contrast 50 gives scale 1.5 and offset (1 - 1.5) * 127.5 = -63.75, so the value 127.5
        // stays where it is; a brightness of 20 then makes the offset -43.75.
        float scale = 1f + commonFuncs.clipValue(contrast, 0, 100) / 100f;
        float offset = (1f - scale) * 127.5f + commonFuncs.clipValue(brightness, -100, 100);
        cm.postConcat(new ColorMatrix(new float[]{
                scale, 0, 0, 0, offset,
                0, scale, 0, 0, offset,
                0, 0, scale, 0, offset,
                0, 0, 0, 1, 0}));

        ColorMatrix sat = new ColorMatrix();
        // A saturation of -100 gives setSaturation(0), and 0 gives 1.
        sat.setSaturation(1f + commonFuncs.clipValue(saturation, -100, 100) / 100f);
        cm.postConcat(sat);
        return new ColorMatrixColorFilter(cm);
    }

    /**
     * Turns the hue while keeping luminance (weights 0.213, 0.715, 0.072).
     */
    private static ColorMatrix hueMatrix(int degrees) {
        // At 0 degrees cos is 1 and sin is 0, so each diagonal entry sums to 1 and every other
        // entry to 0, which is the identity.
        double rad = Math.toRadians(degrees);
        float cos = (float) Math.cos(rad), sin = (float) Math.sin(rad);
        float lr = 0.213f, lg = 0.715f, lb = 0.072f;
        return new ColorMatrix(new float[]{
                lr + cos * (1 - lr) + sin * -lr, lg + cos * -lg + sin * -lg, lb + cos * -lb + sin * (1 - lb), 0, 0,
                lr + cos * -lr + sin * 0.143f, lg + cos * (1 - lg) + sin * 0.140f, lb + cos * -lb + sin * -0.283f, 0, 0,
                lr + cos * -lr + sin * -(1 - lr), lg + cos * -lg + sin * lg, lb + cos * (1 - lb) + sin * lb, 0, 0,
                0, 0, 0, 1, 0});
    }
}
