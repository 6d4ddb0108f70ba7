/*
 * Robolectric tests of how MainActivity fetches its two face model files and when start()
 * succeeds. Downloads are seen only through ProgressDialogs: one that is showing means a download
 * is running, and the number ever shown counts how many downloads began.
 */
package com.welralix.camsecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.StubServer;

/** Job 2: getting the face models. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public TemporaryFolder records = new TemporaryFolder();

    private static boolean downloading() {
        return progressDialogs(true) > 0;
    }

    /**
     * With onlyShowing false, dialogs already dismissed are counted too, so a count of 1 after the
     * first wait means exactly one download has run.
     */
    private static int progressDialogs(boolean onlyShowing) {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && (!onlyShowing || dialog.isShowing())) count++;
        }
        return count;
    }

    @Test
    public void startFetchesOneModelACallThenInitializes() throws Exception {
        StubServer server = StubServer.start(records.getRoot(), new File("target/stub-keys.jks"));
        try {
            MainActivity activity = TestApp.open();
            TestApp.waitFor("landmarks", () -> !downloading());
            assertEquals(1, progressDialogs(false));
            assertEquals(C.SHAPE_LANDMARKS_LENGTH, new File(activity.getFilesDir(), C.SHAPE_LANDMARKS).length());

            // The first start returns false and begins the second download; start returns true
            // only once that file is present at its full length.
            assertFalse(activity.start());
            TestApp.waitFor("recognition model", () -> !downloading());
            assertEquals(2, progressDialogs(false));
            assertEquals(C.RECOGNITION_MODEL_LENGTH, new File(activity.getFilesDir(), C.RECOGNITION_MODEL).length());

            assertTrue(activity.start());
            assertTrue(activity.mModelsInitialized);
        } finally {
            server.stop();
        }
    }

    @Test
    public void withTheServerDownTheToastShowsAndStartStaysFalse() throws Exception {
        MainActivity activity = TestApp.open();
        // No stub server is started in this test, so the download fails and its dialog closes with
        // the toast.
        TestApp.waitFor("failed download", () -> !downloading());
        assertEquals(activity.getString(R.string.Cant_Download), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.mModelsInitialized);
    }
}
