/*
 * Tests the storage permission flow of BaseActivity under Robolectric: the check, the request it
 * leaves behind, and the yes button of the settings dialog.
 */
package com.ixritec.imageartlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void asksForMediaAccessAndSendsToSettingsFromTheDialog() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Without the grant the check fails, and the last recorded request names
        // READ_MEDIA_IMAGES.
        assertFalse(activity.isStoragePermissionGranted());
        assertEquals("android.permission.READ_MEDIA_IMAGES",
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Once the permission is granted through the application shadow, the same check passes.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        assertTrue(activity.isStoragePermissionGranted());

        activity.showSettingsDialog();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Yes closes the dialog and opens this app's details settings for a result, addressed by a
        // package: Uri.
        dialog.findViewById(R.id.textview_yes).performClick();
        assertFalse(dialog.isShowing());
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.ixritec.imageartlab", settings.getData().toString());
    }
}
