/*
 * Describes a two-colour gradient fill and turns it into an Android Shader for given bounds. The
 * type and the start and end colours are set at construction and read back through getters. They
 * are stored as a one-line string that the String constructor parses back, and copy gives an
 * independent object with the same values. getShader computes linear end points, or a radial
 * centre and radius, from the bounds on each call, so one fill can be drawn at any size.
 */
package com.ixritec.imageartlab;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

public class GradientMaker {

    /**
     * A two-colour gradient. The type picks how it spans a bounds rect: 0 top to bottom, 1 top-left
     * to bottom-right, 2 left to right, 3 from the centre out. Other types are drawn as 0.
     */
    public static class GradientFill {

        private static final int TYPE_VERTICAL = 0;
        private static final int TYPE_DIAGONAL = 1;
        private static final int TYPE_HORIZONTAL = 2;
        private static final int TYPE_RADIAL = 3;
        /**
         * Marks the string form; the String constructor rejects anything that does not start with
         * it.
         */
        private static final String V2_PREFIX = "gradV2:";

        /**
         * Defaults used by the empty constructor and kept by the String constructor on bad input:
         * vertical, white to black.
         */
        private int type = TYPE_VERTICAL;
        private int startColor = Color.WHITE;
        private int endColor = Color.BLACK;

        public GradientFill() { }

        /**
         * The type is not checked: an unknown type is kept and getShader draws it as vertical.
         */
        public GradientFill(int type, int startColor, int endColor) {
            this.type = type;
            this.startColor = startColor;
            this.endColor = endColor;
        }

        /** Reads what convertToStringV2 wrote; a null or unreadable string gives the default gradient. */
        public GradientFill(String saved) {
            if (saved == null || !saved.startsWith(V2_PREFIX)) return;
            // Exactly three comma-separated integers must follow the prefix, for example
            // gradV2:0,-1,-16777216 for vertical white to black.
            String[] parts = saved.substring(V2_PREFIX.length()).split(",");
            if (parts.length != 3) return;
            // All three numbers are parsed into locals before any field is set, so a bad third
            // number leaves the whole fill at its defaults rather than half changed.
            try {
                int t = Integer.parseInt(parts[0]);
                int s = Integer.parseInt(parts[1]);
                int e = Integer.parseInt(parts[2]);
                type = t;
                startColor = s;
                endColor = e;
            } catch (NumberFormatException ex) {
                // keeps the default
            }
        }

        /**
         * Colours are written as signed decimal ints, the form Integer.parseInt reads back.
         */
        public String convertToStringV2() {
            return V2_PREFIX + type + "," + startColor + "," + endColor;
        }

        public GradientFill copy() {
            return new GradientFill(type, startColor, endColor);
        }

        public Shader getShader(Rect bounds) {
            // Converts to float bounds and goes through the RectF overload.
            return getShader(new RectF(bounds));
        }

        public Shader getShader(RectF b) {
            switch (type) {
                case TYPE_DIAGONAL:
                    // Corner to corner, so the start colour sits at the top-left and the end
                    // colour at the bottom-right.
                    return getShader(b.left, b.top, b.right, b.bottom);
                case TYPE_HORIZONTAL:
                    // Along the horizontal centre line; both points share one y, so only x varies.
                    return getShader(b.left, b.centerY(), b.right, b.centerY());
                case TYPE_RADIAL:
                    // A radius of 0 is refused by RadialGradient, so empty bounds get 1 px.
                    float radius = Math.max(1f, (float) Math.hypot(b.width(), b.height()) * 0.5f);
                    // Half the diagonal reaches the corners. A 300 x 400 rect gives hypot 500 and
                    // radius 250, so the end colour is reached exactly at the corners.
                    return new RadialGradient(b.centerX(), b.centerY(), radius, startColor, endColor, Shader.TileMode.CLAMP);
                default:
                    // Type 0 and any unknown value: top to bottom along the vertical centre line.
                    return getShader(b.centerX(), b.top, b.centerX(), b.bottom);
            }
        }

        public Shader getShader(float x0, float y0, float x1, float y1) {
            // CLAMP repeats the end colours beyond the two points.
            return new LinearGradient(x0, y0, x1, y1, startColor, endColor, Shader.TileMode.CLAMP);
        }

        public int getType() {
            return type;
        }

        public int getStartColor() {
            return startColor;
        }

        public int getEndColor() {
            return endColor;
        }

        /**
         * The linear types start at the top-left corner; the radial one ends there.
         */
        public int getColorAtTopLeft() {
            return type == TYPE_RADIAL ? endColor : startColor;
        }

        public boolean hasAlpha() {
            // One colour with an alpha below 255 is enough, even if the other is opaque.
            return Color.alpha(startColor) != 255 || Color.alpha(endColor) != 255;
        }
    }
}
