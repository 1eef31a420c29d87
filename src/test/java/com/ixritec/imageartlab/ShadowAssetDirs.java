/*
 * Replaces AssetManager's nativeList for SDK 34 and above. It passes the path to
 * ShadowArscAssetManager10's version and then cuts each name at its first slash, turning every
 * deeper file into its top folder.
 */
package com.ixritec.imageartlab;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.TreeSet;

/**
 * Test-side shadow (not app code): Robolectric's AssetManager.list(dir) returns every file below dir with its
 * sub-path ("en/01.Love") instead of the direct children ("en"), as Android does. The asset loaders
 * (quotes, stickers, backgrounds, presets, text styles) list folders of folders, so this keeps the first
 * path segment of each name, sorted as AssetManager.list is.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class ShadowAssetDirs extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] all = ShadowArscAssetManager10.nativeList(ptr, path);
        // A null listing is passed on as null, not turned into an empty array.
        if (all == null) return null;
        // A TreeSet drops repeats and sorts: the names en/01.Love, en/02.Home and fr reduce to en
        // and fr.
        TreeSet<String> names = new TreeSet<>();
        for (String name : all) {
            int slash = name.indexOf('/');
            names.add(slash < 0 ? name : name.substring(0, slash));
        }
        return names.toArray(new String[0]);
    }
}
