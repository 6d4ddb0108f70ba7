/*
 * Drives the main and alert settings screens of MainActivity through their views and checks what
 * OK, Cancel and Help do to the static Preference fields and to preference.json. Each test resets
 * the statics and opens a fresh activity. It then opens a screen, fills fields with type() and
 * presses buttons with click(), which also runs the posted work on the main looper.
 */
package com.welralix.camsecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

/** Jobs 8 and 9: the main and the alert settings screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity activity;

    @Before
    public void open() {
        // Preference's values are static and outlive a test, so they are reset before the activity
        // opens. Later assertions rely on delay start 0 and delay stop 5.
        Preference.delayStart = 0;
        Preference.delayStop = 5;
        Preference.isUseFTP = false;
        Preference.isUsePOST = false;
        activity = TestApp.open();
    }

    private JSONObject stored() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(activity.getFilesDir(), "preference.json").toPath())));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // This runs what the click posted, so saving and closing are done before the next
        // assertion.
        ShadowLooper.idleMainLooper();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void mainSettingsShowTheValuesAndOkSavesOnlyNumbers() throws Exception {
        activity.onPreferences(null);
        ShadowLooper.idleMainLooper();
        assertEquals("5", ((EditText) activity.findViewById(R.id.etDelayStop)).getText().toString());
        assertEquals("200.0", ((EditText) activity.findViewById(R.id.etNoiseLevel)).getText().toString());

        type(R.id.etDelayStart, "2");
        // An empty noise field makes OK save nothing, so delayStart stays 0 in memory and on disk
        // although the start field holds 2. The screen also stays open for the next try.
        type(R.id.etNoiseLevel, "");
        click(R.id.btOk);
        assertEquals(0, Preference.delayStart);
        assertEquals(0, stored().getJSONObject("main").getInt("delay_start"));

        // With every field a number, the same OK now saves 2 and 350.5 and closes the screen, so
        // btOk is no longer found.
        type(R.id.etNoiseLevel, "350.5");
        click(R.id.btOk);

        JSONObject main = stored().getJSONObject("main");
        assertEquals(2, main.getInt("delay_start"));
        assertEquals(350.5, main.getDouble("noise_level"), 0);
        assertNull(activity.findViewById(R.id.btOk));
    }

    @Test
    public void cancelLeavesTheFileAndHelpShowsTheText() throws Exception {
        activity.onPreferences(null);
        ShadowLooper.idleMainLooper();
        type(R.id.etDelayStart, "7");
        click(R.id.btCancel);
        assertEquals(0, stored().getJSONObject("main").getInt("delay_start"));
        assertNull(activity.findViewById(R.id.btCancel));

        activity.onPreferences(null);
        ShadowLooper.idleMainLooper();
        click(R.id.btHelp);
        TextView help = ShadowDialog.getLatestDialog().findViewById(R.id.tvHelp);
        assertTrue(help.getText().toString().startsWith("Start delay"));
        // The help dialog opens over the settings screen without closing it.
        assertNotNull(activity.findViewById(R.id.btOk));
    }

    @Test
    public void alertSettingsKeepFtpAndPostExclusiveAndOkSavesThem() throws Exception {
        activity.onAlertPreferences(null);
        ShadowLooper.idleMainLooper();
        CheckBox ftp = activity.findViewById(R.id.cbFTP);
        CheckBox post = activity.findViewById(R.id.cbPost);
        ftp.setChecked(true);
        post.setChecked(true);
        // Checking POST cleared FTP, and checking FTP again clears POST, so at most one of the two
        // stays checked.
        assertFalse(ftp.isChecked());
        ftp.setChecked(true);
        assertFalse(post.isChecked());

        type(R.id.etFTPServer, "ftp.example");
        type(R.id.etChatID, "42");
        click(R.id.btHelp);
        click(R.id.btOk);

        // Help on this screen doesn't keep OK from saving. Keys are case sensitive: FTP is stored
        // under ftp, POST under POST.
        JSONObject alert = stored().getJSONObject("alert");
        assertTrue(alert.getJSONObject("ftp").getBoolean("use"));
        assertEquals("ftp.example", alert.getJSONObject("ftp").getString("server"));
        assertFalse(alert.getJSONObject("POST").getBoolean("use"));
        assertEquals("42", alert.getJSONObject("telegram").getString("chat_id"));
    }
}
