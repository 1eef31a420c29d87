/*
 * Describes where an image is loaded from, and carries that description through Bundles. Each
 * setter or constructor fixes the type, the path and the folder flag together. toBundle and the
 * Bundle constructor use the keys imgSrcType, imgSrcPath and imgSrcFolder, and MainActivity reads
 * and rewrites imgSrcPath directly when it moves image files. checkValid is the test callers run
 * before acting on a source.
 */
package com.ixritec.imageartlab.ImageInfo;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * Where an image comes from: a local file, or a path in the assets (a file, or a folder whose files
 * are sizes of one image). An empty source has no type and is not valid.
 */
public class ImageSource {

    /**
     * toBundle stores the constant names as text, so renaming a constant makes saved bundles read
     * back with an empty type.
     */
    public enum SourceType { assets, local_file }

    /**
     * Null means an empty source; only the setters and the Bundle constructor set it.
     */
    private SourceType sourceType;
    private String path;
    private boolean assetFolder;

    public ImageSource() { }

    public ImageSource(String localFilePath) {
        setLocalFilePath(localFilePath);
    }

    public ImageSource(String assetPath, boolean isAssetFolder) {
        setAssetsPath(assetPath, isAssetFolder);
    }

    /**
     * Reads what toBundle wrote. A null bundle, or one without a known type, gives an empty source.
     */
    public ImageSource(Bundle b) {
        if (b == null) return;
        try {
            String type = b.getString("imgSrcType");
            // valueOf throws for an unknown name, and the catch turns that into an empty type; a
            // missing key gives null directly.
            sourceType = type == null ? null : SourceType.valueOf(type);
        } catch (IllegalArgumentException e) {
            sourceType = null;
        }
        // Path and flag are read even when the type failed, but checkValid still reports such a
        // source as invalid.
        path = b.getString("imgSrcPath");
        assetFolder = b.getBoolean("imgSrcFolder", false);
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();
        // A null type is written as a null string, which reads back as an empty source.
        b.putString("imgSrcType", sourceType == null ? null : sourceType.name());
        b.putString("imgSrcPath", path);
        b.putBoolean("imgSrcFolder", assetFolder);
        return b;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public String getPath() {
        return path;
    }

    public boolean isAssetFolder() {
        return assetFolder;
    }

    public boolean checkValid() {
        // An empty path string counts as invalid, just like a missing one.
        return sourceType != null && path != null && !path.isEmpty();
    }

    public void setAssetsPath(String path, boolean isFolder) {
        sourceType = SourceType.assets;
        this.path = path;
        assetFolder = isFolder;
    }

    public void setLocalFilePath(String path) {
        sourceType = SourceType.local_file;
        this.path = path;
        // A local file never counts as an asset folder, whatever was set before.
        assetFolder = false;
    }

    public ImageSource copy() {
        ImageSource copy = new ImageSource();
        copy.sourceType = sourceType;
        copy.path = path;
        copy.assetFolder = assetFolder;
        return copy;
    }

    /**
     * True when the other source has the same type, path and folder flag.
     */
    public boolean compare(ImageSource other) {
        // TextUtils.equals treats two null paths as equal.
        return other != null && sourceType == other.sourceType && TextUtils.equals(path, other.path)
                && assetFolder == other.assetFolder;
    }
}
