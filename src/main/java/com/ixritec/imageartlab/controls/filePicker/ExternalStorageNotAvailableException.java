/*
 * Checked exception with a fixed message saying no external storage exists; only code in this
 * package can construct it.
 */
package com.ixritec.imageartlab.controls.filePicker;

public class ExternalStorageNotAvailableException extends Exception {

    ExternalStorageNotAvailableException() {
        super("There is no external storage available on this device.");
    }
}
