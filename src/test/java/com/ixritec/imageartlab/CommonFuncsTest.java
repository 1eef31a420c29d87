/*
 * Robolectric tests of commonFuncs helpers: zipping and unzipping a project folder with free-name
 * choice, bitmap sample sizes, point rotation and angles, splitting a cubic Bézier and finding its
 * extrema, and bundle and string conversions. Each test builds its own inputs and checks the
 * results against Matrix or a direct formula where one exists.
 */
package com.ixritec.imageartlab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;

import com.ixritec.imageartlab.utilities.ZipManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CommonFuncsTest {

    @Test
    public void projectFolderZipsWithDataAtRootAndUnzipsWhole() throws Exception {
        File root = Files.createTempDirectory("plp").toFile();
        File project = new File(root, "My project");
        new File(project, "sub").mkdirs();
        Files.write(new File(project, "data.plab").toPath(), "data".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(project, "sub/img.png").toPath(), new byte[]{1, 2, 3});
        // The archive does not exist yet, so the free name is the one asked for.
        File plp = commonFuncs.returnAvailableFile(root, "My project.plp");

        assertTrue(commonFuncs.zipFolder(project.getAbsolutePath(), plp.getAbsolutePath()));
        try (ZipFile zip = new ZipFile(plp)) {
            // Entries sit at the archive root, with no folder name in front of them.
            assertNotNull(zip.getEntry("data.plab"));
        }
        // Now that the file exists, the next free name puts " (1)" before the extension.
        assertEquals("My project (1).plp", commonFuncs.returnAvailableFile(root, plp.getName()).getName());

        // The unzip folder is named after the archive without its extension; "My project" is
        // taken, so "My project (1)" is used.
        File dir = commonFuncs.returnAvailableFile(root, commonFuncs.getFileNameNoExtension(plp));
        assertEquals("My project (1)", dir.getName());
        commonFuncs.unzipFile(plp, dir);
        assertEquals("data", new String(Files.readAllBytes(new File(dir, "data.plab").toPath()), StandardCharsets.UTF_8));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(dir, "sub/img.png").toPath()));

        // an archive without folder entries gets its folders; a missing archive is an error
        File plain = new File(root, "plain.plp");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(plain))) {
            // This archive has only a file entry and no "sub/" entry, so unzip has to create the
            // parent folder itself.
            zos.putNextEntry(new ZipEntry("sub/img.png"));
            zos.write(new byte[]{4, 5});
        }
        ZipManager.unzip(plain.getPath(), new File(root, "plain").getPath());
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(root, "plain/sub/img.png").toPath()));
        // A missing archive throws IOException.
        assertThrows(IOException.class, () -> ZipManager.unzip(new File(root, "none.plp").getPath(), dir.getPath()));
    }

    /**
     * The timeout fails the test instead of letting it hang if the loop does not end for a 0 by 0
     * request.
     */
    @Test(timeout = 5000)
    public void sampleSizeEndsForZeroRequestAndHalvesWhileBothSidesFit() {
        assertEquals(1, commonFuncs.getInSampleSize(4000, 3000, 0, 0));
        // Halving 4000 by 3000: 2 gives 2000 by 1500 and 4 gives 1000 by 750, both still at least
        // 1000 by 750; 8 would fall below, so the result is 4.
        assertEquals(4, commonFuncs.getInSampleSize(4000, 3000, 1000, 750));
        // With a requested height of 751, the 750 of step 4 falls short, so the result stays 2.
        assertEquals(2, commonFuncs.getInSampleSize(4000, 3000, 1000, 751));
    }

    @Test
    public void rotationTurnsLikeViewRotationAndLeavesInputs() {
        PointF p = new PointF(30, 20), pivot = new PointF(10, 5);
        float[] expected = {p.x, p.y};
        Matrix m = new Matrix();
        // Matrix rotates about the pivot with the platform's sign convention, which the helper has
        // to match.
        m.setRotate(35, pivot.x, pivot.y);
        m.mapPoints(expected);
        PointF r = commonFuncs.rotateAroundDegrees(p, pivot, 35);
        assertEquals(expected[0], r.x, 1e-3);
        assertEquals(expected[1], r.y, 1e-3);
        // The input point is left unchanged.
        assertEquals(new PointF(30, 20), p);

        // An unrotated shape gets no drift correction while resized.
        float[] out = new float[2];
        commonFuncs.rotateAroundFloat(0, 0, 50, 20, 0, out);
        assertArrayEquals(new float[]{0, 0}, out, 1e-4f);

        // Rotating a view by (angle - result) brings the handle onto the finger.
        float result = commonFuncs.getAngleThreePoints(-50, 20, 0, 0, 20, 50);
        PointF moved = commonFuncs.rotateAroundDegrees(new PointF(-50, 20), new PointF(0, 0), -result);
        // The moved point now lies in the same direction from the origin as (20, 50).
        assertEquals(Math.atan2(50, 20), Math.atan2(moved.y, moved.x), 1e-4);
        // 190 degrees wraps to -170, inside the range -180 to 180.
        assertEquals(-170, commonFuncs.normalizeAngle(190));

        // Arrow shaft: a point pushed past the end, then turned a quarter around it.
        PointF tip = commonFuncs.pointAlongSegment(new PointF(0, 0), new PointF(10, 0), 1f, 4);
        // At t 1 the point is pushed 4 past the end point (10, 0).
        assertEquals(new PointF(14, 0), tip);
        // Turning (14, 0) by 90 degrees about (10, 0) gives (10, 4); rounding removes float error.
        assertEquals(new PointF(10, 4), round(commonFuncs.rotateAroundDegrees(tip, new PointF(10, 0), 90)));
    }

    @Test
    public void pointOnCurveSplitsIntoTwoHalvesOfTheSameCurve() {
        PointF p0 = new PointF(0, 0), c1 = new PointF(10, 40), c2 = new PointF(60, -20), p3 = new PointF(80, 10);
        // s holds the five points of the split; s[4] is the point on the curve at t 0.5.
        PointF[] s = commonFuncs.getPointOnCurve(p0, c1, c2, p3, 0.5f);
        // first half [p0, s0, s2, s4], second half [s4, s3, s1, p3], as customBezier splits
        PointF a = commonFuncs.getPointOnCurve(p0, s[0], s[2], s[4], 0.5f)[4];
        PointF b = commonFuncs.getPointOnCurve(s[4], s[3], s[1], p3, 0.5f)[4];
        // Each half's midpoint matches the whole curve at 0.25 and at 0.75, so both halves lie on
        // the same curve.
        assertClose(bezier(p0, c1, c2, p3, 0.25f), a);
        assertClose(bezier(p0, c1, c2, p3, 0.75f), b);
        assertClose(bezier(p0, c1, c2, p3, 0.5f), s[4]);

        PointF[] extrema = commonFuncs.findExtremaCubicCurve(new PointF[]{p0, c1, c2, p3});
        assertTrue(extrema.length > 0);
        // With the controls on the end points, the curve is the straight line from (0, 0) to (80,
        // 10), rising in x and y throughout, so it has no interior extremum.
        assertEquals(0, commonFuncs.findExtremaCubicCurve(new PointF[]{p0, p0, p3, p3}).length);
    }

    @Test
    public void bundlesCompareDeepAndStringsParseSafely() {
        // Bundles built separately, with separate but equal string arrays, compare equal; a
        // changed int or array element inside the nested bundle makes them unequal.
        assertTrue(commonFuncs.equalBundles(step("a", 1, new String[]{"x"}), step("a", 1, new String[]{"x"})));
        assertFalse(commonFuncs.equalBundles(step("a", 1, new String[]{"x"}), step("a", 2, new String[]{"x"})));
        assertFalse(commonFuncs.equalBundles(step("a", 1, new String[]{"x"}), step("a", 1, new String[]{"y"})));

        // null reads as false.
        assertFalse(commonFuncs.stringToBool(null));
        assertTrue(commonFuncs.stringToBool(commonFuncs.boolToString(true)));
        assertFalse(commonFuncs.stringToBool(commonFuncs.boolToString(false)));
        // A null direction reads as clockwise.
        assertEquals(android.graphics.Path.Direction.CW, commonFuncs.stringToDirection(null));
    }

    /**
     * Builds a bundle made of a ref string and a nested data bundle holding an int and a string
     * array.
     */
    private static Bundle step(String ref, int size, String[] list) {
        Bundle data = new Bundle();
        data.putInt("size", size);
        data.putStringArray("list", list);
        Bundle b = new Bundle();
        b.putString("ref", ref);
        b.putBundle("data", data);
        return b;
    }

    /**
     * The cubic Bézier in Bernstein form, used as the reference value.
     */
    private static PointF bezier(PointF p0, PointF c1, PointF c2, PointF p3, float t) {
        float u = 1 - t;
        return new PointF(u * u * u * p0.x + 3 * u * u * t * c1.x + 3 * u * t * t * c2.x + t * t * t * p3.x,
                u * u * u * p0.y + 3 * u * u * t * c1.y + 3 * u * t * t * c2.y + t * t * t * p3.y);
    }

    private static PointF round(PointF p) {
        return new PointF(Math.round(p.x), Math.round(p.y));
    }

    /**
     * Both coordinates must agree within 0.001.
     */
    private static void assertClose(PointF expected, PointF actual) {
        assertEquals(expected.x, actual.x, 1e-3);
        assertEquals(expected.y, actual.y, 1e-3);
    }
}
