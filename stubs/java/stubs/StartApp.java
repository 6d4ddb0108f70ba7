/*
 * The start: opens MainActivity under Robolectric (the host here) as a person opens the app, with
 * every permission granted and the stand-in server running, lets the model download finish, and
 * writes what the screen shows to target/screen.png. Run by the README's start command.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.welralix.camsecure.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp")
public class StartApp {
    private static boolean downloading() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) return true;
        }
        return false;
    }

    @Test
    public void start() throws Exception {
        File target = new File("target");
        StubServer server = StubServer.start(new File(target, "stub-records"), new File(target, "stub-keys.jks"));
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                    Manifest.permission.SEND_SMS, Manifest.permission.RECORD_AUDIO);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The host's main loop, until the model download's progress dialog is gone.
            long end = System.currentTimeMillis() + 120_000;
            do {
                Thread.sleep(200);
                ShadowLooper.idleMainLooper();
            } while (System.currentTimeMillis() < end && downloading());

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(target, "screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen written to target/screen.png");
        } finally {
            server.stop();
        }
    }
}
