/*
 * Checks how Preference moves values between its static fields and preference.json, and how
 * SomeMethods.getOrientation reads the rotation of a JPEG. The preference tests set static fields,
 * construct a Preference, then read the file back through stored(). The orientation test builds
 * minimal JPEGs in memory with jpeg().
 */
package com.welralix.camsecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The rules the settings rest on: loading and saving preference.json; the orientation in a JPEG. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File file = new File(context.getFilesDir(), "preference.json");

    private JSONObject stored() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void aMissingFileIsWrittenFromTheCurrentValues() throws Exception {
        // With no file present, the constructor writes the current static values, so these two
        // values must appear under main and alert.telegram.
        Preference.delayStop = 9;
        Preference.telegramChatId = "77";
        new Preference(context);
        assertEquals(9, stored().getJSONObject("main").getInt("delay_stop"));
        assertEquals("77", stored().getJSONObject("alert").getJSONObject("telegram").getString("chat_id"));
    }

    @Test
    public void aPartialFileLoadsWhatItHasAndIsCompleted() throws Exception {
        // This is set before construction because the file below has no alert section, so the SMS
        // flag written into it comes from this in-memory value.
        Preference.isUseSMS = true;
        Files.write(file.toPath(), ("{\"main\":{\"delay_start\":3,\"delay_stop\":4,\"noise_level\":150.5,\"current_cam\":0,"
                + "\"front_width\":320,\"front_height\":240,\"back_width\":1280,\"back_height\":720}}").getBytes());
        new Preference(context);

        assertEquals(3, Preference.delayStart);
        assertEquals(150.5, Preference.noiseLevel, 0);
        // current_cam 0 selects the back size, so the result is 1280x720, not the front 320x240.
        assertEquals(1280, Preference.getCamWidth());
        assertEquals(720, Preference.getCamHeight());
        assertTrue(stored().getJSONObject("alert").getJSONObject("sms").getBoolean("use"));

        // Once the file holds alert.sms.use, a new Preference replaces the in-memory false with
        // the stored true, so the file wins over the fields.
        Preference.isUseSMS = false;
        new Preference(context);
        assertTrue(Preference.isUseSMS);
    }

    /** A JPEG whose Exif segment holds only the orientation tag, in either TIFF byte order. */
    private static byte[] jpeg(boolean littleEndian, int orientation) {
        byte[] tiff = littleEndian
                ? new byte[] {'I', 'I', 42, 0, 8, 0, 0, 0, 1, 0, 0x12, 0x01, 3, 0, 1, 0, 0, 0, (byte) orientation, 0, 0, 0, 0, 0, 0, 0}
                : new byte[] {'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, 0, 0, 0, 0};
        // The length counts its own two bytes, the six-byte Exif header and the TIFF data, 2 + 6 +
        // 26 = 34, and is stored high byte first.
        int length = 2 + 6 + tiff.length;
        byte[] head = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe1, (byte) (length >> 8), (byte) length, 'E', 'x', 'i', 'f', 0, 0};
        byte[] tail = {(byte) 0xff, (byte) 0xda, 0, 2, (byte) 0xff, (byte) 0xd9};
        byte[] all = new byte[head.length + tiff.length + tail.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(tiff, 0, all, head.length, tiff.length);
        System.arraycopy(tail, 0, all, head.length + tiff.length, tail.length);
        return all;
    }

    @Test
    public void orientationIsReadInBothByteOrders() {
        // Orientation values 6, 8 and 3 give 90, 270 and 180 degrees in either byte order; value 1
        // and a JPEG with no Exif segment both give 0.
        assertEquals(90, SomeMethods.getOrientation(jpeg(false, 6)));
        assertEquals(270, SomeMethods.getOrientation(jpeg(true, 8)));
        assertEquals(180, SomeMethods.getOrientation(jpeg(true, 3)));
        assertEquals(0, SomeMethods.getOrientation(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9}));
        assertEquals(0, SomeMethods.getOrientation(jpeg(false, 1)));
    }
}
