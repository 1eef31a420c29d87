/*
 * A File subclass that also carries a display icon and a checkable flag for list rows, and sorts
 * directories ahead of plain files.
 */
package com.ixritec.imageartlab.controls.filePicker;

import android.graphics.drawable.Drawable;

import java.io.File;

class Item extends File implements Comparable<File> {

    private Drawable icon;

    private boolean checkable;

    Item(String filename, Drawable icon, boolean checkable) {
        super(filename);
        this.icon = icon;
        this.checkable = checkable;
    }

    public Drawable getIcon() {
        return icon;
    }

    @Override
    public int compareTo(File other) {
        // Both sides are checked on the file system at each call; two directories, two files, or
        // paths that are neither all compare as 0.
        if (this.isDirectory() && other.isFile()) {
            return -1;
        } else if (this.isFile() && other.isDirectory()) {
            return 1;
        } else {
            return 0;
        }
    }

    public boolean isCheckable() {
        return checkable;
    }
}
