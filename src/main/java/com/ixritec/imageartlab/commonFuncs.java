/*
 * Stateless helpers the editor calls for unit conversion, point and angle geometry, Bézier and
 * path work, saving rects as string lists, value comparison, colour contrast, bitmap sizing,
 * decoding, cropping and saving, and copying and zipping files. The only shared state is the
 * SecureRandom behind random strings and JSON shuffling. The helpers build on one another:
 * getInSampleFromFile pairs with getBitmapFromPath, pointAlongSegment feeds the de Casteljau split
 * and the extrema search, and percentage rects pass through flipPortion and absolutePortionF into
 * cropRotBitmap.
 */
package com.ixritec.imageartlab;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;

import com.ixritec.imageartlab.utilities.ZipManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers shared by the editor. Screen geometry has y growing downwards, and a positive
 * angle turns clockwise on screen, the same way as View.setRotation and Canvas.rotate. Density
 * conversions use the system display metrics, so they also work in static initialisers.
 */
public class commonFuncs {
    private static final String TAG = "commonFuncs";
    /**
     * Digits, then upper-case, then lower-case letters, 62 in all; alphanumericLength caches that
     * count for nextInt.
     */
    public static final String ALPHANUMERIC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    /**
     * Shared by getRandomString and shuffleJsonArray; SecureRandom is thread-safe, so concurrent
     * callers need no lock.
     */
    static SecureRandom rnd = new SecureRandom();
    static final int alphanumericLength = ALPHANUMERIC.length();

    // units

    public static float dpToPx(float dp) {
        // Example: at density 2.75, 10 dp is 27.5 px; dpToPxInt gives 27, and pxToDp(27.5) gives
        // back 10.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Truncated toward zero, like the int casts of dpToPx elsewhere.
     */
    public static int dpToPxInt(float dp) {
        return (int) dpToPx(dp);
    }

    public static float spToPx(float sp) {
        // Unlike dpToPx, this also scales by the user's font size setting, so text sized in sp
        // follows that setting.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Divides by the system density and truncates toward zero.
     */
    public static int pxToDp(float pixel) {
        return (int) (pixel / Resources.getSystem().getDisplayMetrics().density);
    }

    // points and vectors

    /**
     * A new point: p turned around pivot by degrees, clockwise on screen for a positive angle.
     * The arguments are left unchanged.
     */
    public static PointF rotateAroundDegrees(PointF p, PointF pivot, float degrees) {
        float[] out = new float[2];
        rotateAroundFloat(p.x, p.y, pivot.x, pivot.y, degrees, out);
        return new PointF(out[0], out[1]);
    }

    /**
     * Writes (x, y) turned around (pivotX, pivotY) by degrees into out[0], out[1].
     */
    public static void rotateAroundFloat(float x, float y, float pivotX, float pivotY, float degrees, float[] out) {
        double rad = Math.toRadians(degrees);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        float dx = x - pivotX;
        float dy = y - pivotY;
        // The standard 2D rotation of the offset: with y down, (1, 0) turned by 90 about the
        // origin gives (0, 1), a point below, which is clockwise on screen.
        out[0] = (float) (pivotX + dx * cos - dy * sin);
        out[1] = (float) (pivotY + dx * sin + dy * cos);
    }

    /**
     * The point at fraction t from a to b; t is not clamped, so 2 reflects a through b.
     */
    public static PointF pointAlongSegment(PointF a, PointF b, float t) {
        return new PointF(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y));
    }

    /**
     * The point at fraction t from a to b, then moved extra pixels further in the a to b
     * direction. A zero-length segment gives no direction, so extra is ignored there.
     */
    public static PointF pointAlongSegment(PointF a, PointF b, float t, float extra) {
        PointF p = pointAlongSegment(a, b, t);
        // Example: a (0, 0), b (10, 0), t 0.5 and extra 2 give (5, 0), which then moves to (7, 0).
        translatePointAlongVector(p, a, b, extra);
        return p;
    }

    /**
     * Moves p in place by amount pixels along the direction from "from" to "to".
     */
    public static void translatePointAlongVector(PointF p, PointF from, PointF to, float amount) {
        float len = dist(from, to);
        // A zero-length vector has no direction, so returning early avoids a division by zero and
        // leaves p as it is.
        if (len == 0) return;
        // The unit direction times amount: from (0, 0) to (3, 4) the length is 5, so amount 10
        // moves p by (6, 8).
        p.offset(amount * (to.x - from.x) / len, amount * (to.y - from.y) / len);
    }

    public static float dist(PointF a, PointF b) {
        return dist(a.x, a.y, b.x, b.y);
    }

    public static float dist(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    /**
     * The candidate nearest to (x, y) within radius, as the same object that was passed in, or
     * null when none is that close.
     */
    public static PointF getSelected(float x, float y, float radius, PointF... candidates) {
        PointF selected = null;
        float best = radius;
        for (PointF p : candidates) {
            float d = dist(x, y, p.x, p.y);
            // A candidate exactly at radius is accepted only while nothing has been chosen; later
            // candidates must be strictly nearer, so on a tie the first one passed wins. Example:
            // with radius 10 and distances 5 and 5, the first is returned.
            if (d <= best && (selected == null || d < best)) {
                best = d;
                selected = p;
            }
        }
        return selected;
    }

    /**
     * True when segment a1-a2 crosses segment b1-b2 (touching counts).
     */
    public static boolean intersect(PointF a1, PointF a2, PointF b1, PointF b2) {
        float d1 = cross(b1, b2, a1), d2 = cross(b1, b2, a2);
        float d3 = cross(a1, a2, b1), d4 = cross(a1, a2, b2);
        // A proper crossing: each segment's ends lie strictly on opposite sides of the other
        // segment's line, judged by the signs of the cross products.
        if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0)))
            return true;
        // Collinear and endpoint cases: a zero cross product puts the point on the other line, and
        // the box check keeps it within that segment's extent.
        return (d1 == 0 && onSegment(b1, b2, a1)) || (d2 == 0 && onSegment(b1, b2, a2))
                || (d3 == 0 && onSegment(a1, a2, b1)) || (d4 == 0 && onSegment(a1, a2, b2));
    }

    private static float cross(PointF o, PointF a, PointF b) {
        // The z component of (a - o) x (b - o); its sign tells on which side of the line o-a the
        // point b lies, and zero means on the line.
        return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
    }

    private static boolean onSegment(PointF a, PointF b, PointF p) {
        return Math.min(a.x, b.x) <= p.x && p.x <= Math.max(a.x, b.x) && Math.min(a.y, b.y) <= p.y && p.y <= Math.max(a.y, b.y);
    }

    public static int clipValue(int v, int min, int max) {
        // If min exceeds max, the result is always min.
        return Math.max(min, Math.min(max, v));
    }

    public static float clipValue(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * True when every value equals ref.
     */
    public static boolean checkEquality(float ref, float... values) {
        // With no values the loop never runs, so the result is true. The comparison is exact, so
        // NaN never matches.
        for (float v : values) {
            if (v != ref) return false;
        }
        return true;
    }

    // angles

    /**
     * The signed angle in degrees at (cx, cy) from the point (x2, y2) to the point (x1, y1),
     * in (-180, 180]. Subtracting it from a view's rotation turns (x1, y1) onto (x2, y2).
     */
    public static float getAngleThreePoints(float x1, float y1, float cx, float cy, float x2, float y2) {
        // Example with the centre at the origin: (0, 1) lies at 90 degrees and (1, 0) at 0, giving
        // 90, a clockwise turn on screen from the second point to the first.
        double deg = Math.toDegrees(Math.atan2(y1 - cy, x1 - cx) - Math.atan2(y2 - cy, x2 - cx));
        // The difference of two atan2 results spans -360..360, so it is wrapped back into a single
        // turn.
        return normalizeAngleF((float) deg);
    }

    /**
     * Wraps any angle into -180..180 as an int.
     */
    public static int normalizeAngle(float degrees) {
        return Math.round(normalizeAngleF(degrees));
    }

    private static float normalizeAngleF(float degrees) {
        // Java's % keeps the sign of the dividend: 540 gives 180, which is kept; 190 gives -170;
        // -190 gives 170.
        float a = degrees % 360f;
        if (a > 180f) a -= 360f;
        else if (a <= -180f) a += 360f;
        return a;
    }

    // curves and paths

    /**
     * The de Casteljau points of the cubic p0, c1, c2, p3 at t: {Q0, Q2, R0, R1, S}, where
     * [p0, Q0, R0, S] is the part before t and [S, R1, Q2, p3] the part after it.
     */
    public static PointF[] getPointOnCurve(PointF p0, PointF c1, PointF c2, PointF p3, float t) {
        PointF q0 = pointAlongSegment(p0, c1, t);
        PointF q1 = pointAlongSegment(c1, c2, t);
        PointF q2 = pointAlongSegment(c2, p3, t);
        PointF r0 = pointAlongSegment(q0, q1, t);
        PointF r1 = pointAlongSegment(q1, q2, t);
        // Each level interpolates the one before it at t; the last point is on the curve, and q1
        // is needed only to build r0 and r1.
        return new PointF[]{q0, q2, r0, r1, pointAlongSegment(r0, r1, t)};
    }

    /**
     * The points of the cubic {p0, c1, c2, p3} strictly between its ends where it turns in x or
     * in y; empty when there is none.
     */
    public static PointF[] findExtremaCubicCurve(PointF[] ctrl) {
        ArrayList<PointF> found = new ArrayList<>();
        float[] xs = {ctrl[0].x, ctrl[1].x, ctrl[2].x, ctrl[3].x};
        float[] ys = {ctrl[0].y, ctrl[1].y, ctrl[2].y, ctrl[3].y};
        for (float[] v : new float[][]{xs, ys}) {
            // derivative / 3 = a t^2 + b t + c
            double a = -v[0] + 3 * v[1] - 3 * v[2] + v[3];
            double b = 2 * (v[0] - 2 * v[1] + v[2]);
            double c = v[1] - v[0];
            double[] roots;
            // A near-zero a makes the derivative linear; if b is also near zero, the derivative is
            // constant and there is no turning point.
            if (Math.abs(a) < 1e-9) {
                roots = Math.abs(b) < 1e-9 ? new double[0] : new double[]{-c / b};
            } else {
                double disc = b * b - 4 * a * c;
                // A negative discriminant means no real root, so this axis adds nothing and the
                // loop moves to the next one.
                if (disc < 0) continue;
                double sq = Math.sqrt(disc);
                roots = new double[]{(-b + sq) / (2 * a), (-b - sq) / (2 * a)};
            }
            for (double t : roots) {
                // Example: xs {0, 1, 1, 0} gives a 0, b -2 and c 1, so t = 0.5, where x turns at
                // 0.75. t = 0 and t = 1 are excluded, and x-axis points come before y-axis ones.
                if (t > 0 && t < 1) {
                    found.add(getPointOnCurve(ctrl[0], ctrl[1], ctrl[2], ctrl[3], (float) t)[4]);
                }
            }
        }
        return found.toArray(new PointF[0]);
    }

    /**
     * Sets out to the union of the paths' bounds; empty paths add nothing.
     */
    public static void computePathsBounds(RectF out, Path... paths) {
        RectF r = new RectF();
        for (Path p : paths) {
            p.computeBounds(r, true);
            // out is not reset first: if it starts non-empty, its old area stays in the union, so
            // pass an empty RectF to get only the paths' bounds.
            out.union(r);
        }
    }

    /**
     * The rectangle minus the union of the paths.
     */
    public static Path invertPath(ArrayList<Path> paths, float left, float top, float right, float bottom) {
        Path result = new Path();
        result.addRect(left, top, right, bottom, Path.Direction.CW);
        for (Path p : paths) {
            // op rewrites result in place, so each path is cut from whatever the earlier paths
            // left; a path outside the rect changes nothing.
            result.op(p, Path.Op.DIFFERENCE);
        }
        return result;
    }

    /**
     * Fills r with only the chosen sides' corners rounded.
     */
    public static void drawRoundedRectCustom(RectF r, int radius, boolean roundLeft, boolean roundRight, Paint p, Canvas c) {
        float lr = roundLeft ? radius : 0;
        float rr = roundRight ? radius : 0;
        Path path = new Path();
        // The radii go in x, y pairs clockwise from top-left (top-left, top-right, bottom-right,
        // bottom-left), so the left pairs take lr and the right pairs take rr.
        path.addRoundRect(r, new float[]{lr, lr, rr, rr, rr, rr, lr, lr}, Path.Direction.CW);
        c.drawPath(path, p);
    }

    // rects

    public static boolean isValidRect(RectF r) {
        return r != null && r.width() > 0 && r.height() > 0;
    }

    public static boolean isValidRect(Rect r) {
        return r != null && r.width() > 0 && r.height() > 0;
    }

    public static boolean equalsRectF(RectF a, RectF b) {
        return Objects.equals(a, b);
    }

    /**
     * Mirrors a 0..100 percentage rect in place: with flipH, 10..40 becomes 60..90.
     */
    public static void flipPortion(RectF pct, boolean flipH, boolean flipV) {
        if (flipH) pct.set(100 - pct.right, pct.top, 100 - pct.left, pct.bottom);
        // Each flip reads the rect as already changed by the one before it; with flipV, top 10 and
        // bottom 40 become 60 and 90.
        if (flipV) pct.set(pct.left, 100 - pct.bottom, pct.right, 100 - pct.top);
    }

    /**
     * The 0..100 percentages of pct in pixels of a width x height area, not truncated.
     */
    public static RectF absolutePortionF(RectF pct, float width, float height) {
        // Example: 10, 20, 50, 100 percent of a 200 x 100 area gives 20, 20, 100, 100.
        return new RectF(pct.left / 100f * width, pct.top / 100f * height,
                pct.right / 100f * width, pct.bottom / 100f * height);
    }

    /**
     * [left, top, right, bottom] as decimal strings, read back by arrToRectF.
     */
    public static ArrayList<String> rectFToArr(RectF r) {
        return new ArrayList<>(Arrays.asList(String.valueOf(r.left), String.valueOf(r.top),
                String.valueOf(r.right), String.valueOf(r.bottom)));
    }

    /**
     * An empty rect for a missing or short list.
     */
    public static RectF arrToRectF(ArrayList<String> a) {
        if (a == null || a.size() < 4) return new RectF();
        // Text that is not a number throws NumberFormatException; only a null or short list gets
        // the empty fallback.
        return new RectF(Float.parseFloat(a.get(0)), Float.parseFloat(a.get(1)),
                Float.parseFloat(a.get(2)), Float.parseFloat(a.get(3)));
    }

    // strings and bundles

    public static String boolToString(boolean b) {
        return String.valueOf(b);
    }

    /**
     * "true" or "1" in any case is true; anything else, null included, is false.
     */
    public static boolean stringToBool(String s) {
        // Example: "TRUE" and "1" give true, while "yes", " true" and "01" give false.
        return s != null && (s.equalsIgnoreCase("true") || s.equals("1"));
    }

    public static String directionToString(Path.Direction d) {
        return d.name();
    }

    /**
     * CW for an unknown or null name.
     */
    public static Path.Direction stringToDirection(String s) {
        // Only a case-insensitive CCW gives CCW, so the output of directionToString reads back to
        // the same direction.
        return Path.Direction.CCW.name().equalsIgnoreCase(s) ? Path.Direction.CCW : Path.Direction.CW;
    }

    /**
     * Same keys and equal values, comparing nested bundles, lists and arrays by content.
     */
    public static boolean equalBundles(Bundle a, Bundle b) {
        if (a == b) return true;
        if (a == null || b == null || !a.keySet().equals(b.keySet())) return false;
        for (String key : a.keySet()) {
            if (!equalValues(a.get(key), b.get(key))) return false;
        }
        return true;
    }

    private static boolean equalValues(Object x, Object y) {
        if (x instanceof Bundle && y instanceof Bundle) return equalBundles((Bundle) x, (Bundle) y);
        if (x instanceof List && y instanceof List) {
            List<?> lx = (List<?>) x, ly = (List<?>) y;
            if (lx.size() != ly.size()) return false;
            for (int i = 0; i < lx.size(); i++) {
                if (!equalValues(lx.get(i), ly.get(i))) return false;
            }
            return true;
        }
        if (x instanceof Object[] && y instanceof Object[]) {
            // Object arrays go through the list branch so their elements, nested bundles included,
            // are compared one by one.
            return equalValues(Arrays.asList((Object[]) x), Arrays.asList((Object[]) y));
        }
        // Wrapping both values in one-element arrays lets deepEquals handle nulls, compare
        // primitive arrays by content and use equals for everything else; a list against an array
        // is unequal.
        return Arrays.deepEquals(new Object[]{x}, new Object[]{y});
    }

    public static boolean compareStrings(String a, String b) {
        return Objects.equals(a, b);
    }

    /**
     * 62 symbols over 5 characters give 62^5 = 916,132,832 possible references. No check is made
     * against references already in use.
     */
    public static String getRandomString(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            sb.append(ALPHANUMERIC.charAt(rnd.nextInt(alphanumericLength)));
        }
        return sb.toString();
    }

    /**
     * Shuffles the array in place.
     */
    public static void shuffleJsonArray(JSONArray a) throws JSONException {
        for (int i = a.length() - 1; i > 0; i--) {
            // Fisher-Yates: each slot swaps with a random slot at or before it, giving every order
            // the same chance; arrays of 0 or 1 items are left unchanged.
            int j = rnd.nextInt(i + 1);
            Object tmp = a.get(i);
            a.put(i, a.get(j));
            a.put(j, tmp);
        }
    }

    // colours

    public static int fromHex(String hex) {
        return Color.parseColor(hex);
    }

    /**
     * Luma 0.299R + 0.587G + 0.114B at or below 186 counts as dark.
     */
    public static boolean isDarkColor(int color) {
        // Alpha is ignored. Example: pure red scores 76.2, so it is dark and getContrastColor
        // picks white; yellow scores 225.9, so it is light and gets dark grey.
        return 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color) <= 186;
    }

    /**
     * White on dark colours, dark grey on light ones.
     */
    public static int getContrastColor(int color) {
        return isDarkColor(color) ? Color.WHITE : Color.DKGRAY;
    }

    /**
     * The RGB complement; alpha is kept.
     */
    public static int invertColor(int color) {
        // XOR flips only the low 24 bits: 0xFF102030 becomes 0xFFEFDFCF.
        return color ^ 0x00FFFFFF;
    }

    // bitmaps

    public static boolean isValidImage(Bitmap b) {
        return b != null && !b.isRecycled() && b.getWidth() > 0 && b.getHeight() > 0;
    }

    /**
     * A new {width, height} array; throws when the file is not a readable image.
     */
    public static int[] getDimensionsFromPath(String path) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the header is read and no pixels are allocated; the
        // size lands in options and the returned bitmap is null.
        BitmapFactory.decodeFile(path, options);
        return checkedDimensions(options, path);
    }

    public static int[] getDimensionsFromAssets(String assetPath, Context c) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = c.getAssets().open(assetPath)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        return checkedDimensions(options, assetPath);
    }

    private static int[] checkedDimensions(BitmapFactory.Options options, String path) throws IOException {
        // The out sizes are not positive after a failed decode, so this turns a silent failure
        // into an IOException.
        if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException("Not an image: " + path);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * The largest power of two that keeps both sides at or above the requested size. A requested
     * size of 0 or less (a view not laid out yet) gives 1.
     */
    public static int getInSampleSize(int srcW, int srcH, int reqW, int reqH) {
        int inSampleSize = 1;
        if (reqW <= 0 || reqH <= 0) return inSampleSize;
        // Example: 4000 x 3000 requested at 1000 x 1000: 2000 and 1500 both pass, giving 2; at 2
        // the height would fall to 750, so the loop stops and decoding gives 2000 x 1500.
        while ((srcW / 2) / inSampleSize >= reqW && (srcH / 2) / inSampleSize >= reqH) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    public static int getInSampleFromFile(String path, int reqW, int reqH) throws IOException {
        // Throws before any pixels are decoded when the file is not an image.
        int[] size = getDimensionsFromPath(path);
        return getInSampleSize(size[0], size[1], reqW, reqH);
    }

    public static Bitmap getBitmapFromPath(String path, int inSampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        // Null when the file cannot be decoded; inSampleSize divides each side, so 2 leaves a
        // quarter of the pixels.
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap loadBitmap(String path, int inSampleSize) {
        return getBitmapFromPath(path, inSampleSize);
    }

    public static Bitmap loadBitmapFromAsset(Context c, String assetPath, int inSampleSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        try (InputStream in = c.getAssets().open(assetPath)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /**
     * Crops src to the 0..100 percentage portion (in src's own orientation), turns it by
     * rotationDeg, then mirrors it in the output axes, the order ShapeComponent draws its image.
     */
    public static Bitmap cropRotBitmap(Bitmap src, RectF portionPct, int rotationDeg, boolean flipH, boolean flipV) {
        RectF abs = absolutePortionF(portionPct, src.getWidth(), src.getHeight());
        // The percentages are rounded to whole pixels and then clipped to the bitmap; a portion
        // wholly outside it, or one that rounds to zero width or height, throws.
        Rect r = new Rect(Math.round(abs.left), Math.round(abs.top), Math.round(abs.right), Math.round(abs.bottom));
        if (!r.intersect(0, 0, src.getWidth(), src.getHeight()) || r.isEmpty())
            throw new IllegalArgumentException("Empty portion " + portionPct);
        Matrix m = new Matrix();
        m.postRotate(rotationDeg);
        // postScale after postRotate mirrors the already turned image; createBitmap shifts the
        // result back to the origin, so a 100 x 50 crop turned by 90 comes out 50 x 100.
        m.postScale(flipH ? -1 : 1, flipV ? -1 : 1);
        return Bitmap.createBitmap(src, r.left, r.top, r.width(), r.height(), m, true);
    }

    /**
     * Mode 1 writes PNG, any other mode JPEG at full quality. Failures are logged.
     */
    public static void saveFile(Bitmap bmp, File file, int mode) {
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 100 matters only for JPEG; PNG is lossless and ignores it.
            bmp.compress(mode == 1 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "saveFile " + file, e);
        }
    }

    // files

    /**
     * A file in the app's "drawings" folder, which the OS does not purge: the paths end up in
     * saved projects.
     */
    public static File getCacheFile(String name, Context c) {
        File dir = new File(c.getFilesDir(), "drawings");
        // Creates the folder if it is missing, on every call; the file itself is not created.
        dir.mkdirs();
        return new File(dir, name);
    }

    /**
     * A new PNG file name on every call.
     */
    public static String generateName(String prefix) {
        // The millisecond time orders the names, and the 5 random characters keep apart two names
        // made in the same millisecond.
        return prefix + "_" + System.currentTimeMillis() + "_" + getRandomString(5) + ".png";
    }

    /**
     * dir/name, or dir/"name (n).ext" with the first n that is not taken yet.
     */
    public static File returnAvailableFile(File dir, String name) {
        File f = new File(dir, name);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name with a leading dot, such as .hidden, whole, so it becomes .hidden
        // (1).
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        // Example: with photo.png and photo (1).png already taken, this returns photo (2).png
        // without creating it.
        for (int n = 1; f.exists(); n++) {
            f = new File(dir, base + " (" + n + ")" + ext);
        }
        return f;
    }

    /**
     * The name before its last dot; the whole name when there is none.
     */
    public static String getFileNameNoExtension(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        // Unlike returnAvailableFile, a leading dot counts here: .hidden gives "" and a.tar.gz
        // gives a.tar.
        return dot >= 0 ? name.substring(0, dot) : name;
    }

    /**
     * The extension without the dot, case kept; "" when there is none.
     */
    public static String getFileExtension(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        // Example: a.tar.gz gives gz and .hidden gives hidden.
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    /**
     * Copies a file, or a directory with all it holds, creating missing parent folders.
     */
    public static void copyDirectory(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            dst.mkdirs();
            String[] children = src.list();
            // list returns null on an I/O error, which becomes an exception rather than a silent
            // copy of nothing.
            if (children == null) throw new IOException("Cannot list " + src);
            for (String child : children) {
                copyDirectory(new File(src, child), new File(dst, child));
            }
            return;
        }
        File parent = dst.getParentFile();
        if (parent != null) parent.mkdirs();
        // FileOutputStream truncates an existing dst, so the copy overwrites it; both streams
        // close even when a read or write fails.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Zips the folder's contents with paths relative to it, so its files (data.plab, thumb...)
     * sit at the archive root. False on any failure.
     */
    public static boolean zipFolder(String srcDirPath, String zipFilePath) {
        File src = new File(srcDirPath);
        if (!src.isDirectory()) return false;
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFilePath))) {
            // An empty prefix makes entry names relative to the folder, such as fonts/a.ttf,
            // rather than full paths.
            zipEntries(zos, src, "");
            return true;
        } catch (IOException e) {
            Log.e(TAG, "zipFolder " + srcDirPath, e);
            return false;
        }
    }

    private static void zipEntries(ZipOutputStream zos, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) throw new IOException("Cannot list " + dir);
        for (File f : files) {
            String entry = prefix + f.getName();
            if (f.isDirectory()) {
                // A name ending in / marks a folder entry in the zip format, so empty folders
                // survive; the entry holds no data and is closed at once.
                zos.putNextEntry(new ZipEntry(entry + "/"));
                zos.closeEntry();
                zipEntries(zos, f, entry + "/");
            } else {
                zos.putNextEntry(new ZipEntry(entry));
                try (InputStream in = new FileInputStream(f)) {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        zos.write(buf, 0, len);
                    }
                }
                // closeEntry ends this entry's data so its size and checksum are written before
                // the next entry starts.
                zos.closeEntry();
            }
        }
    }

    /**
     * Unzips into destDir through ZipManager, which skips entries that would land outside it.
     * False on any failure, which is logged.
     */
    public static boolean unzipFile(File zip, File destDir) {
        try {
            ZipManager.unzip(zip.getAbsolutePath(), destDir.getAbsolutePath());
            return true;
        } catch (IOException e) {
            Log.e(TAG, "unzipFile " + zip, e);
            return false;
        }
    }
}
