package com.welralix.camsecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** Job 1: opening the app. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void grantedPermissionsShowTheLayoutAndStart() throws Exception {
        MainActivity activity = TestApp.open();

        assertNotNull(activity.findViewById(R.id.btStartCam));
        assertNotNull(activity.findViewById(R.id.preview));
        String log = new String(Files.readAllBytes(new File(activity.getFilesDir(), "log.txt").toPath()));
        assertTrue(log, log.contains("start"));
    }

    @Test
    public void aDeniedPermissionIsAskedAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.CAMERA, Manifest.permission.SEND_SMS, Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        assertEquals(MainActivity.RC_HANDLE_READ_WRITE_PERMISSION, first.requestCode);

        int[] results = new int[first.requestedPermissions.length];
        results[1] = PackageManager.PERMISSION_DENIED;
        // As Activity.dispatchRequestPermissionsResult does before handing the answer on.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(first.requestCode, first.requestedPermissions, results);

        assertNotSame(first, shadow.getLastRequestedPermission());
        File log = new File(activity.getFilesDir(), "log.txt");
        assertFalse(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("start"));

    }
}
