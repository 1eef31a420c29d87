/*
 * Static helpers that any class calls without an instance: file locations built on the app's
 * private files folder, a connectivity check, a manufacturer-plus-model string and a short toast.
 * Two public static fields also hold shared values that any class may read or overwrite.
 */
package com.ixritec.imageartlab;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Toast;

import java.io.File;

/**
 * App-wide helpers: the folder that holds projects, styles and fonts, the network check and the
 * device name for feedback, and toasts.
 */
public class Utils {

    /**
     * Receives the previous lastInserted_shape value from textContainer.
     */
    public static int lastindex;
    /**
     * The bitmap ShapeComponent loaded last.
     */
    public static Bitmap current;

    /**
     * Root of the saved projects, text styles and fonts. App-private and never purged, so the
     * same path comes back on every run.
     */
    public static File getCacheFolderFile(Context context) {
        return context.getFilesDir();
    }

    /**
     * The folder imported fonts are copied into, with no trailing slash.
     */
    public static String getMainFontDir(Context context) {
        // Only the path string is built here; the folder is not created, so callers must create it
        // before copying a font into it.
        return getCacheFolderFile(context).getAbsolutePath() + "/fonts";
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, and that counts as offline; a
        // network that exists but is still connecting also gives false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static void msg(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
