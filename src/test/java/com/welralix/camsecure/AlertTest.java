/*
 * Robolectric tests of how MainActivity sends its alerts, run against a local stub server that
 * records what each channel receives under a temporary folder. Each test sets the static
 * Preference switches and calls activity.alert.alert(). It waits until Alert.alert_time is back to
 * 0, then checks the stub's records, the SMS shadow and whether the dated pictures in the app's
 * files path are still there. The tests expect a picture to be deleted after an upload is accepted
 * and kept when it is not.
 */
package com.welralix.camsecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.services.gmail.Gmail;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import stubs.StubServer;

/** Job 11: sending the alerts. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {
    @Rule
    public TemporaryFolder records = new TemporaryFolder();
    private StubServer server;
    private MainActivity activity;
    private File picture;

    @Before
    public void setUp() throws Exception {
        // Started before the activity opens, with the key store under target, so the uploads made
        // during the alert have a server to reach; tearDown stops it.
        server = StubServer.start(records.getRoot(), new File("target/stub-keys.jks"));
        Preference.isAuthGoogle = false;
        activity = TestApp.open();
        picture = new File(new SomeMethods(activity).getFilesPath(), "20261217_101010.jpeg");
        picture.getParentFile().mkdirs();
        // A few bytes under a dated name are enough, because the tests check only whether the file
        // arrives and is then removed, not what it contains.
        Files.write(picture.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9});
    }

    @After
    public void tearDown() {
        activity.alert.stop();
        server.stop();
    }

    private File record(String name) {
        return new File(records.getRoot(), name);
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(record(name).toPath()));
    }

    private void alert() throws Exception {
        activity.alert.alert();
        // alert_time serves as the end signal: the helper returns once it reads 0 again, so the
        // assertions run after the sending has finished.
        TestApp.waitFor("alerts sent", () -> Alert.alert_time == 0);
    }

    @Test
    public void everyEnabledChannelIsReachedOnceAndEveryPictureSent() throws Exception {
        File second = new File(picture.getParent(), "20261217_101011.jpeg");
        Files.write(second.toPath(), new byte[] {1});
        Preference.isUseFTP = false;
        Preference.isUsePOST = true;
        Preference.postServer = "https://localhost/upload";
        Preference.isUseEmail = true;
        Preference.emailAddress = "owner@example.com";
        // A Gmail client built without credentials is put straight into Auth.service, and the test
        // then expects the stub's gmail.log to hold exactly one line for the message.
        Auth.service = new Gmail.Builder(new NetHttpTransport(), C.JSON_FACTORY, null)
                .setApplicationName(C.APPLICATION_NAME).build();
        Preference.isUseSMS = true;
        Preference.smsNumber = "+15550100";
        // The ampersand and hash check that the text reaches email, SMS and Telegram unchanged.
        Preference.smsMessage = "Intruder & co #1";
        Preference.isUseTelegram = true;
        Preference.telegramToken = "123:abc";
        Preference.telegramChatId = "42";

        alert();

        assertTrue(record("post/" + picture.getName()).exists());
        assertTrue(record("post/" + second.getName()).exists());
        // Only the first picture is checked for removal; the second is checked only for its
        // arrival in the POST record.
        assertFalse(picture.exists());
        assertEquals("to=owner@example.com subject=Cam Secure body=Intruder & co #1\n", read("gmail.log"));
        assertEquals("+15550100", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Intruder & co #1", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        // The test waits for telegram.log on its own instead of expecting the file to exist as
        // soon as alert_time is back to 0.
        TestApp.waitFor("telegram", () -> record("telegram.log").exists());
        assertEquals("token=123:abc chat_id=42 text=Intruder & co #1\n", read("telegram.log"));
    }

    @Test
    public void aPictureThatIsNotAcceptedIsKept() throws Exception {
        Preference.isUseEmail = false;
        Preference.isUseSMS = false;
        Preference.isUseTelegram = false;
        Preference.isUseFTP = false;
        Preference.isUsePOST = true;
        // Both plain http and an https path the stub does not accept must leave the picture in
        // place and the post record empty.
        for (String url : new String[] {"http://localhost/upload", "https://localhost/missing"}) {
            Preference.postServer = url;
            alert();
            assertTrue(picture.exists());
        }
        assertEquals(0, record("post").list().length);

        Preference.isUsePOST = false;
        Preference.isUseFTP = true;
        Preference.ftpServer = "localhost";
        Preference.ftpPath = "/alerts";
        Preference.ftpLogin = StubServer.FTP_LOGIN;
        Preference.ftpPassword = StubServer.FTP_PASSWORD;
        File uploaded = record("ftp/alerts/" + picture.getName());
        // A directory is made where the uploaded file would go, so the FTP upload of that name
        // fails and the picture must survive; once the directory is deleted, the next alert
        // uploads the file and removes the local copy.
        assertTrue(uploaded.mkdirs());
        alert();
        assertTrue(picture.exists());
        assertTrue(uploaded.delete());
        alert();
        assertTrue(uploaded.isFile());
        assertFalse(picture.exists());
    }
}
