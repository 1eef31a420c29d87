/*
 * App-wide default values kept as public static fields that other classes read directly: an icon
 * tint, the premium flag, export size presets and text size bounds. None of them is final, so any
 * code can change them while the app runs.
 */
package com.ixritec.imageartlab;

import android.graphics.Color;

public class appDefault {

    /**
     * Tint of the control icons (plus/minus, ok/cancel, alignment buttons).
     */
    public static int blueHighlightColor = Color.parseColor("#2196F3");

    /**
     * Unlocks the premium sticker folder. The app has no purchase flow, so it stays off.
     */
    public static boolean isPremium = false;

    /**
     * Export presets: the length of the longer side in px, passed to export_image_dialog.applyRes.
     */
    public static int DIM_PRESET_LOW = 1000;
    public static int DIM_PRESET_DEFAULT = 2000;
    public static int DIM_PRESET_HIGH = 3000;
    public static int DIM_PRESET_VERY_HIGH = 4000;
    public static int DIM_PRESET_ULTRA = 5000;

    /**
     * Bounds of the text size slider, in px. The slider's max is raised to a larger current size.
     */
    public static int minTextSizePx = 10;
    public static int maxTextSizePx = 200;
}
