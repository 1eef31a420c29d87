/*
 * Base activity for screens that need storage or image-read permission and app-specific output
 * paths. isStoragePermissionGranted first asks checkPermission and, when that fails, requests the
 * permission set for the running API level: through Dexter below API 33, or directly with
 * PERM_RQST_CODE from API 33 on, where a prior refusal leads to a settings dialog instead. That
 * dialog can open this app's system settings page. Both path helpers create the Output directory
 * under external app files when it is absent.
 */
package com.ixritec.imageartlab;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.File;
import java.util.List;

public class BaseActivity extends AppCompatActivity {


    /**
     * Set to this in onCreate and used as the context for the permission dialog builder.
     */
    Context mContext;
    String OUT_PUT_DIR = "Output";
    public static final int PERM_RQST_CODE = 110;
    public static String DIRECTORY_NAME = "Pixel Art"; // Name of the App
    public static String DIRECTORY_NAME_CACHE = "Pixel Art"; // Name of the App
    /**
     * Set in onCreate from Utils.getCacheFolderFile.
     */
    File file_directory_project;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        file_directory_project = Utils.getCacheFolderFile(this);
    }


    /**
     * Keeps only the last path segment of str and places it in the Output folder; e.g.
     * "a/b/pic.png" becomes <external files>/Output/pic.png, and since split drops trailing empty
     * strings, "a/b/" yields a file named b.
     */
    public String getFilePathCache(Context mContext, String str) {

        File mediaStorageDir = new File(mContext.getExternalFilesDir(OUT_PUT_DIR).toString());
        String folderPath = mediaStorageDir.toString();
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }
        String[] fullPath = str.split("/");
        str = fullPath[fullPath.length - 1];
        return new File(folderPath + File.separator + str).getAbsolutePath();
    }

    /**
     * The returned path is a second Output folder inside the created one; only the outer folder is
     * made here.
     */
    public String getFilePathCacheFolderOnly(Context mContext) {

        File mediaStorageDir = new File(mContext.getExternalFilesDir(OUT_PUT_DIR).toString());
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }
        return new File(mediaStorageDir.getPath() + File.separator + OUT_PUT_DIR).getAbsolutePath();
    }


    /**
     * Returns true only when permission is already held; every request path returns false right
     * away, even if the user grants the permission afterwards, so callers have to check again
     * later.
     */
    public boolean isStoragePermissionGranted() {

        if (checkPermission()) {
            return true;
        }
        String[] perm_storage;


        // Permission sets by API level: 29 and below need read and write, 30 to 32 only read, 33
        // and above ask for READ_MEDIA_IMAGES together with READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT <= 29) {
            perm_storage = new String[]{
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE"};
        } else if (Build.VERSION.SDK_INT < 33) {

            perm_storage = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
        } else {

            perm_storage = new String[]{"android.permission.READ_MEDIA_IMAGES",
            "android.permission.READ_EXTERNAL_STORAGE" };
        }


         if (Build.VERSION.SDK_INT < 33){
            Dexter.withContext(this)
                    .withPermissions(
                            perm_storage
                    ).withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            // Only a permanent denial leads to the settings dialog; a grant or an
                            // ordinary denial does nothing further here.
                            if (report.isAnyPermissionPermanentlyDenied()) {
                                showSettingsDialog();
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
                                                                       PermissionToken token) {
                            // Proceeds to the system prompt without showing a custom rationale
                            // first.
                            token.continuePermissionRequest();
                        }
                    }).check();
        } else {


             // On API 33 and above, a true rationale result means the user has declined before, so
             // a toast and the settings dialog replace a new request; only when neither permission
             // needs a rationale is the system request sent with PERM_RQST_CODE.
             if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_MEDIA_IMAGES") ){
                 Toast.makeText(this, getResources().getString(R.string.dialog_permission_message), Toast.LENGTH_LONG).show();
                 showSettingsDialog();
             }

            else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_EXTERNAL_STORAGE") ){
                Toast.makeText(this, getResources().getString(R.string.dialog_permission_message), Toast.LENGTH_LONG).show();
                 showSettingsDialog();
             }

            else{

                    ActivityCompat.requestPermissions(this, perm_storage,PERM_RQST_CODE);

             }


        }
        return false;
    }


    /**
     * Inflates dialog_grant_permission into an AlertDialog with a transparent window background so
     * the layout's own background shows; Yes dismisses it and opens app settings, No only
     * dismisses, and any exception while building or showing it is caught and printed.
     */
    public void showSettingsDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            ViewGroup viewGroup = findViewById(android.R.id.content);
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_grant_permission, viewGroup, false);
            builder.setView(dialogView);
            final AlertDialog alertDialog = builder.create();
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView textview_message = dialogView.findViewById(R.id.textview_message);

            TextView textview_yes = dialogView.findViewById(R.id.textview_yes);
            TextView textview_no = dialogView.findViewById(R.id.textview_no);
            textview_yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                    openSettings();


                }
            });
            textview_no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens this app's details page in system settings, started for a result with request code 21.
     */
    public void openSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 21);
    }


    /**
     * Mirrors the API ranges used when requesting: 29 and below need both read and write granted,
     * 30 to 32 need read, and 33 and above check only READ_MEDIA_IMAGES even though
     * READ_EXTERNAL_STORAGE is requested as well.
     */
    public boolean checkPermission() {
        if (Build.VERSION.SDK_INT <= 29) {
            int result = ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.READ_EXTERNAL_STORAGE");
            int result1 = ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE");
            return result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED;
        } else if (Build.VERSION.SDK_INT < 33) {
            int result = ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.READ_EXTERNAL_STORAGE");
            return result == PackageManager.PERMISSION_GRANTED;
        } else {
            int result = ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.READ_MEDIA_IMAGES");
            return result == PackageManager.PERMISSION_GRANTED;

        }
    }


}
