/*
 * Static converters between control positions and values for text size, Bezier and object scale,
 * color tolerance and texture size. In each forward and inverse pair, the inverse switches branch
 * at the value the forward function gives at its own breakpoint.
 */
package com.ixritec.imageartlab.controls.functions;

public class uniformScale {

    // Piecewise-linear mappings between control positions and internal
    // parameter values, each paired with its inverse.

    public static int textSizeInverse(int x)
    {
        // Example: control 100 gives size 180 from either branch of textSize, and here 0.4*180+28
        // = 100; the int cast truncates the float result.
        return (int)(x < 180 ? 0.625f * x - 12.5f : 0.4f * x + 28f);
    }
    public static int textSize(int x)
    {
        return (int)(x < 100 ? 1.6f * x + 20f : 2.5f*x - 70f);
    }
    public static int scaleBezier(int x) { return x <= 45 ? x*2+10 : x*6-170; }
    /**
     * Integer division drops remainders: scaleBezier(20) = 50 and (50-10)/2 = 20, but 51 also maps
     * back to 20.
     */
    public static int scaleBezierInverse(int x) { return x <= 100 ? (x - 10) / 2 : (x+170)/6;}
    public static int scaleObjects(int x)
    {
        return x < 20 ? x*5 : x*6-20;
    }

    public static int removeColorToleranceInverse(int x) {
        return (int)(x > 30 ? 0.625f*x+56.25 : x*2.5f);
    }
    public static int removeColorTolerance(int x) {
        return (int)(x > 75 ? x*1.6f - 90f : 0.4f*x);
    }

    public static int textureSizeShape(int x)
    {
        return x<10 ? x*10 : x*15-50;
    }
    public static int textureSizeShapeInverse(int x)
    {
        return (int) (x < 100 ? x*0.1f : (x+50)/15.0f);
    }
    public static int textureSize(int x)
    {
        return x<10 ? x*10 : x*100-900;
    }
    public static int textureSizeInverse(int x)
    {
        return (int) (x < 100 ? x*0.1f : 0.01f*x+9.0f);
    }
}
