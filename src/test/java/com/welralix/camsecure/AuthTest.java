/*
 * Robolectric test of the Gmail sign-in started from the alert preferences screen, run against the
 * local stub server. It clicks the sign-in button, takes the ACTION_VIEW intent the app starts,
 * and plays the browser's part over HTTP. It then waits for Preference.isAuthGoogle and checks the
 * stored credential file. Finally it checks that reopening the preferences enables the email box
 * and disables the sign-in button.
 */
package com.welralix.camsecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import stubs.StubServer;

/** Job 10: signing in to Gmail. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    @Rule
    public TemporaryFolder records = new TemporaryFolder();

    /** The browser's part: opens the sign-in URL and follows the redirect back to the app. */
    private static void browse(String url) throws Exception {
        HttpURLConnection signIn = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be checked; the
        // second request then goes to the address the browser is sent back to.
        signIn.setInstanceFollowRedirects(false);
        assertEquals(302, signIn.getResponseCode());
        HttpURLConnection back = (HttpURLConnection) new URL(signIn.getHeaderField("Location")).openConnection();
        try (InputStream in = back.getInputStream()) {
            // The body is read to the end so the request completes before the test waits for the
            // sign-in.
            in.readAllBytes();
        }
    }

    @Test
    public void signInStoresTheTokenAndEnablesTheEmailBox() throws Exception {
        StubServer server = StubServer.start(records.getRoot(), new File("target/stub-keys.jks"));
        try {
            Preference.isAuthGoogle = false;
            MainActivity activity = TestApp.open();
            activity.onAlertPreferences(null);
            ShadowLooper.idleMainLooper();
            assertFalse(activity.findViewById(R.id.cbEmail).isEnabled());
            activity.findViewById(R.id.btAuthGmail).performClick();

            Intent[] view = new Intent[1];
            // The one-element array lets the lambda keep the intent it finds; the wait repeats
            // until the app has started an activity.
            TestApp.waitFor("browser", () -> (view[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_VIEW, view[0].getAction());
            assertTrue(view[0].getDataString().startsWith("https://accounts.google.com/o/oauth2/auth"));
            browse(view[0].getDataString());

            TestApp.waitFor("sign-in", () -> Preference.isAuthGoogle);
            assertNotNull(Auth.getService());
            assertTrue(new File(activity.getFilesDir(), "tokens/StoredCredential").isFile());

            activity.onAlertPreferences(null);
            ShadowLooper.idleMainLooper();
            CheckBox email = activity.findViewById(R.id.cbEmail);
            assertTrue(email.isEnabled());
            assertFalse(activity.findViewById(R.id.btAuthGmail).isEnabled());
        } finally {
            server.stop();
        }
    }
}
