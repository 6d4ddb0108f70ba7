/*
 * Robolectric tests of MainActivity's permission handling at start-up and of deleting a stored
 * person. The permission tests go by TestApp.log and by the permission requests the shadow
 * activity recorded. One delete test writes persons.json before opening the activity and reads it
 * back after the click, and the other checks that no dialog opens when no persons are stored.
 */
package com.welralix.camsecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** Job 1: opening the app; job 7: deleting a person. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void grantedPermissionsShowTheLayoutAndStart() throws Exception {
        MainActivity activity = TestApp.open();

        assertNotNull(activity.findViewById(R.id.btStartCam));
        assertNotNull(activity.findViewById(R.id.preview));
        // The start entry in the log shows that the activity went on past the permission step.
        assertTrue(TestApp.log(activity).contains("start"));
    }

    @Test
    public void deniedPermissionsAreAskedAgainOnceUntilNeverAskAgain() throws Exception {
        // Only these three permissions are granted, so the activity must still request the rest
        // with RC_HANDLE_READ_WRITE_PERMISSION.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        assertEquals(MainActivity.RC_HANDLE_READ_WRITE_PERMISSION, first.requestCode);

        int[] results = new int[first.requestedPermissions.length];
        // Entries 1 and 3 are denied and the others stay 0, which is PERMISSION_GRANTED.
        results[1] = PackageManager.PERMISSION_DENIED;
        results[3] = PackageManager.PERMISSION_DENIED;
        // In the first round a rationale may be shown for entry 3, so the activity is expected to
        // ask again; in the second round that is turned off, as after never ask again, and no new
        // request may follow.
        for (boolean askAgain : new boolean[] {true, false}) {
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(first.requestedPermissions[3], askAgain);
            ShadowActivity.PermissionsRequest before = shadow.getLastRequestedPermission();
            // As Activity.dispatchRequestPermissionsResult does before handing the answer on.
            ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
            activity.onRequestPermissionsResult(first.requestCode, first.requestedPermissions, results);
            // Comparing the last request by identity shows whether this round made a new one.
            assertEquals(askAgain, before != shadow.getLastRequestedPermission());
        }
        // While a permission is still denied, the activity must not reach start.
        assertFalse(TestApp.log(activity).contains("start"));
    }

    @Test
    public void deletingAPersonRemovesTheChosenName() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "persons.json");
        // Two persons with empty descriptor lists are enough to give the names the delete dialog
        // lists.
        Files.write(file.toPath(), "[{\"Name\":\"Ann\",\"Descriptors\":[]},{\"Name\":\"Bob\",\"Descriptors\":[]}]".getBytes());
        MainActivity activity = TestApp.open();

        activity.onDeletePerson(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertEquals("Ann", list.getAdapter().getItem(0));
        assertEquals("Bob", list.getAdapter().getItem(1));
        // Clicking position 0 deletes the first name, and the file is expected to be rewritten
        // with only the second.
        list.performItemClick(null, 0, 0);

        JSONArray stored = new JSONArray(new String(Files.readAllBytes(file.toPath())));
        assertEquals(1, stored.length());
        assertEquals("Bob", stored.getJSONObject(0).getString("Name"));
    }

    @Test
    public void withNoPersonsNothingOpens() {
        MainActivity activity = TestApp.open();
        Dialog before = ShadowDialog.getLatestDialog();
        activity.onDeletePerson(null);
        // assertSame shows that no new dialog was shown; before may be null if none had been shown
        // yet.
        assertSame(before, ShadowDialog.getLatestDialog());
    }
}
