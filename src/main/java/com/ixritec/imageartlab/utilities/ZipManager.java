package com.ixritec.imageartlab.utilities;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipManager {
    private final static String TAG = "ZipManager";
    private static int BUFFER_SIZE = 6 * 1024;
    public static void unzip(String _zipFile, String _targetLocation) throws IOException {


        // Any failure, including opening the zip, is logged and thrown on to the caller.
        try {
            //create target location folder if not exist
            dirChecker(_targetLocation);

            FileInputStream fin = new FileInputStream(_zipFile);
            ZipInputStream zin = new ZipInputStream(fin);
            try {
                // The trailing separator stops a sibling such as "/data/outx" passing as inside
                // "/data/out".
                String targetRoot = new File(_targetLocation).getCanonicalPath() + File.separator;
                ZipEntry ze = null;
                while ((ze = zin.getNextEntry()) != null) {

                    // skip entries that would end up outside the target folder
                    String entryPath = new File(_targetLocation + File.separator + ze.getName()).getCanonicalPath();
                    if (!entryPath.startsWith(targetRoot)) {
                        continue;
                    }

                    //create dir if required while unzipping
                    if (ze.isDirectory()) {
                        dirChecker(_targetLocation + File.separator + ze.getName());
                    } else {
                        // An archive may hold no entry for a file's folder, so it is made here.
                        dirChecker(new File(entryPath).getParent());
                        // false truncates any existing file of the same name.
                        FileOutputStream fout = new FileOutputStream(_targetLocation + File.separator + ze
                                .getName(), false);

                        try {
                            for (int c = zin.read(); c != -1; c = zin.read()) {
                                fout.write(c);
                            }

                            zin.closeEntry();

                        } finally {
                            fout.close();
                        }
                    }

                }
            } finally {
                zin.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Unzip exception", e);
            throw e;
        }
    }

    private static void dirChecker(String dir) {
        File f = new File(dir);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }
}
