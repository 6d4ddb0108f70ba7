/*
 * Arms and disarms the noise watch of MainActivity and switches its camera, with two fake cameras
 * and a fake microphone whose samples all have the size held in level. Progress is read from
 * log.txt: count() tallies markers such as camera_start and start_noise_monitor, and
 * TestApp.waitFor runs the main looper until a count or the status text is reached.
 */
package com.welralix.camsecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.google.android.gms.vision.CameraSource;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

/** Job 3: arming and disarming the watch; job 5: switching the camera. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    /**
     * It is volatile, so a value set by the test is seen by whichever thread reads the microphone.
     */
    private volatile short level;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Preference.delayStart = 0;
        Preference.delayStop = 0;
        Preference.noiseLevel = 200;
        Preference.currentCam = CameraSource.CAMERA_FACING_BACK;
        TestApp.cameraAndMicrophone(2, () -> level);
        TestApp.models();
        activity = TestApp.open();
    }

    @After
    public void tearDown() {
        // Camera info from setUp lives in static state, so it is cleared before the next test adds
        // two cameras again.
        ShadowCamera.clearCameraInfo();
    }

    private int count(String what) {
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one equals the
        // matches: "aXbX" gives 3 pieces, count 2. what is a regular expression.
        return TestApp.log(activity).split(what, -1).length - 1;
    }

    @Test
    public void noiseWakesTheCameraAndPressingAgainDisarms() throws Exception {
        // 100 is under the noiseLevel of 200, so the status shows 100.0 and the camera stays off;
        // the 5000 below starts it.
        level = 100;
        activity.findViewById(R.id.btStartCam).performClick();
        assertTrue(activity.findViewById(R.id.btStartCam).isSelected());
        TestApp.waitFor("countdown", () -> "-1".contentEquals(activity.tvStatus.getText()));
        TestApp.waitFor("quiet reading", () -> activity.tvStatus.getText().toString().startsWith("100.0"));
        assertEquals(0, count("camera_start"));

        level = 5000;
        TestApp.waitFor("camera", () -> count("camera_start") == 1);
        // IsAlerted: no alert, so the preview stops and listening starts again.
        TestApp.waitFor("listening again", () -> count("start_noise_monitor") == 3);

        activity.findViewById(R.id.btStartCam).performClick();
        assertFalse(activity.findViewById(R.id.btStartCam).isSelected());
    }

    @Test
    public void disarmingDuringTheWaitOrClosingTheAppStopsListening() throws Exception {
        Preference.delayStop = 1;
        level = 5000;
        activity.findViewById(R.id.btStartCam).performClick();
        TestApp.waitFor("camera", () -> count("camera_start") == 1);
        activity.findViewById(R.id.btStartCam).performClick();
        // After disarming during the stop delay it waits past a minute, and listening still must
        // not have started again.
        Thread.sleep(61_000);
        ShadowLooper.idleMainLooper();
        assertEquals(1, count("start_noise_monitor"));

        Preference.noiseLevel = 10000;
        level = 300;
        activity.findViewById(R.id.btStartCam).performClick();
        TestApp.waitFor("listening", () -> count("noise: 300") > 0);
        // The old instance ends here. After things settle, the count of noise readings must not
        // grow for a further second.
        activity.recreate();
        ShadowLooper.idleMainLooper();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        int heard = count("noise: ");
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertEquals(heard, count("noise: "));
    }

    @Test
    public void changingTheCameraFlipsTheFacingAndSavesIt() throws Exception {
        // The two calls before the surface is created add up to one flip, from back (id 0) to
        // front (id 1), and front is saved as current_cam.
        activity.onChangeCamera(null);
        activity.findViewById(R.id.btStartCam).performClick();
        activity.onChangeCamera(null);
        TestApp.surfaceCreated(activity);

        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        JSONObject main = new JSONObject(new String(Files.readAllBytes(
                new File(activity.getFilesDir(), "preference.json").toPath()))).getJSONObject("main");
        assertEquals(CameraSource.CAMERA_FACING_FRONT, main.getInt("current_cam"));

        activity.onChangeCamera(null);
        TestApp.surfaceCreated(activity);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        activity.findViewById(R.id.btStartCam).performClick();
    }
}
