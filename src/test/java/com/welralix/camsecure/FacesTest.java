/*
 * Robolectric tests of adding people from a picked picture, of watching the camera for faces and
 * of matching face descriptors, using faces drawn as blocks rather than photographs. setUp fixes
 * the preference timings, a fake camera and microphone with a constant level, the gallery provider
 * and the models before opening the activity. picture() draws the faces, pick() passes a picture
 * to the activity through the gallery, and watch() arms the camera and feeds one frame as NV21
 * preview data until a condition holds. The last two tests call the person list and the timer
 * directly.
 */
package com.welralix.camsecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.ShadowPictureCamera;

/** Job 6: adding a person from a picture; job 4: watching faces; the rules of matching them. */
@RunWith(RobolectricTestRunner.class)
public class FacesTest {
    private static final int ANN = 0;
    private static final int BOB = 1;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The microphone level given below, 5000, is above noiseLevel 200, which is what watch()
        // relies on for the noise to wake the camera.
        Preference.delayStart = 0;
        Preference.delayStop = 5;
        Preference.noiseLevel = 200;
        Preference.currentCam = 0;
        TestApp.cameraAndMicrophone(1, () -> 5000);
        Robolectric.setupContentProvider(GalleryProvider.class, "gallery.test");
        TestApp.models();
        activity = TestApp.open();
    }

    /** A grey picture with a face of the given kind at each left edge, width wide. */
    private static Bitmap picture(int width, int height, float faceWidth, int[] kinds, float... lefts) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(128, 128, 128));
        Paint skin = new Paint();
        skin.setColor(Color.rgb(235, 225, 215));
        Paint dark = new Paint();
        dark.setColor(Color.rgb(20, 20, 20));
        for (int i = 0; i < lefts.length; i++) {
            // Each face is a skin rectangle five fourths as tall as it is wide, with its top a
            // fifth of the way down; a 250-wide face at 300 in a 900-high picture spans x 300 to
            // 550 and y 180 to 492.5.
            float l = lefts[i], t = height / 5f, w = faceWidth, h = faceWidth * 1.25f;
            canvas.drawRect(l, t, l + w, t + h, skin);
            // The two kinds differ only in their dark marks, two eyes and a mouth for one and a
            // top bar with a vertical stripe for the other, and the tests expect the two to be
            // told apart.
            if (kinds[i] == ANN) {
                canvas.drawRect(l + w * .2f, t + h * .3f, l + w * .4f, t + h * .4f, dark);
                canvas.drawRect(l + w * .6f, t + h * .3f, l + w * .8f, t + h * .4f, dark);
                canvas.drawRect(l + w * .3f, t + h * .7f, l + w * .7f, t + h * .8f, dark);
            } else {
                canvas.drawRect(l, t, l + w, t + h * .25f, dark);
                canvas.drawRect(l + w * .45f, t + h * .25f, l + w * .55f, t + h, dark);
            }
        }
        return bitmap;
    }

    private void pick(Bitmap bitmap) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Reads of GalleryProvider.PICTURE through the shadow resolver return these PNG bytes,
        // while the provider answers only the orientation query.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(GalleryProvider.PICTURE,
                () -> new ByteArrayInputStream(png.toByteArray()));
        activity.onAddPerson(null);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, request.getAction());
        // The picture comes back as a gallery result; afterwards the test either waits for the
        // name list or checks the toast.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(GalleryProvider.PICTURE));
    }

    private AlertDialog nameList() throws Exception {
        // The wait ends once the latest dialog is an AlertDialog that has a list, which is the
        // person chooser.
        TestApp.waitFor("name list", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private JSONArray stored() throws Exception {
        return new JSONArray(new String(Files.readAllBytes(new File(activity.getFilesDir(), "persons.json").toPath())));
    }

    @Test
    public void aPersonIsAddedFromAPicture() throws Exception {
        pick(picture(1000, 900, 250, new int[] {ANN}, 300));
        AlertDialog names = nameList();
        // With nobody stored, position 0 is the only entry, the new-person item, and each
        // descriptor is expected to hold 128 numbers.
        assertEquals("New Person", names.getListView().getAdapter().getItem(0));
        names.getListView().performItemClick(null, 0, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.edit_text)).setText("Ann");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Ann", stored().getJSONObject(0).getString("Name"));
        assertEquals(128, stored().getJSONObject(0).getJSONArray("Descriptors").getJSONArray(0).length());

        pick(picture(600, 500, 120, new int[] {ANN}, 50));
        AlertDialog again = nameList();
        assertNotEquals(names, again);
        // Position 1 is the person already stored, so this picture adds a second descriptor to
        // that entry instead of creating a new person.
        again.getListView().performItemClick(null, 1, 1);
        assertEquals(2, stored().getJSONObject(0).getJSONArray("Descriptors").length());

        pick(picture(800, 600, 200, new int[] {ANN, BOB}, 50, 450));
        assertEquals(activity.getString(R.string.Too_many_faces_found), ShadowToast.getTextOfLatestToast());
        pick(picture(800, 600, 200, new int[0]));
        assertEquals(activity.getString(R.string.No_faces_found), ShadowToast.getTextOfLatestToast());
    }

    /** Arms the watch, lets the noise wake the camera and shows it the given face until done holds. */
    private void watch(int kind, java.util.function.BooleanSupplier done) throws Exception {
        activity.findViewById(R.id.btStartCam).performClick();
        TestApp.waitFor("camera", () -> TestApp.log(activity).contains("camera_start"));
        TestApp.surfaceCreated(activity);
        Camera camera = ShadowPictureCamera.lastOpened();
        Camera.Size size = camera.getParameters().getPreviewSize();
        Bitmap frame = picture(size.width, size.height, size.height / 2f, new int[] {kind}, size.width / 3f);
        // NV21 holds a full-size luma plane followed by half as many interleaved chroma bytes, so
        // a 640x480 frame needs 460800 bytes; filling the whole array with 128 leaves the chroma
        // neutral.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int i = 0; i < size.width * size.height; i++) {
            int c = frame.getPixel(i % size.width, i / size.width);
            // The luma uses the 0.299, 0.587 and 0.114 weights, so the skin colour 235,225,215
            // gives (70265 + 132075 + 24510) / 1000 = 226.
            nv21[i] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
        }
        TestApp.waitFor("recognition", () -> {
            List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
            // The last added callback buffer is refilled and delivered every time the condition is
            // checked, so frames keep arriving until it holds.
            byte[] buffer = buffers.get(buffers.size() - 1);
            System.arraycopy(nv21, 0, buffer, 0, nv21.length);
            shadowOf(camera).invokePreviewCallback(buffer);
            return done.getAsBoolean();
        });
    }

    @Test
    public void aStoredPersonStopsTheAlertAndDisarms() throws Exception {
        Bitmap bitmap = picture(800, 600, 200, new int[] {ANN}, 300);
        // The stored descriptor comes from the same kind of face drawn on an 800x600 picture, so
        // the watched frame is expected to match it.
        activity.persons.addPerson("Ann", Native.findFaces(bitmap, new int[] {1, 300, 120, 200, 250}).Descriptor);
        watch(ANN, () -> activity.tvStatus.getText().toString().equals("Распознование пройдено: Ann"));
        assertEquals(0, Alert.alert_time);
        // The start button is no longer selected, which means the watch was disarmed.
        assertFalse(activity.findViewById(R.id.btStartCam).isSelected());
    }

    @Test
    public void anUnknownFaceIsSavedBoxedAndAlerts() throws Exception {
        Bitmap bitmap = picture(800, 600, 200, new int[] {ANN}, 300);
        activity.persons.addPerson("Ann", Native.findFaces(bitmap, new int[] {1, 300, 120, 200, 250}).Descriptor);
        GraphicOverlayText overlay = new GraphicOverlayText(activity.findViewById(R.id.faceOverlay));
        // The wait needs both the alert and the unknown-face label drawn on the overlay.
        watch(BOB, () -> Alert.alert_time != 0 && overlay.texts().contains("Не распознано"));

        File pictures = new File(new SomeMethods(activity).getFilesPath());
        assertTrue(new File(pictures, "add_face/Face.jpg").length() > 0);
        // Exactly one picture with an eight-digit date and six-digit time in its name is expected,
        // besides the cropped face under add_face.
        File[] dated = pictures.listFiles((dir, name) -> name.matches("\\d{8}_\\d{6}\\.jpeg"));
        assertEquals(1, dated.length);
        assertTrue(activity.findViewById(R.id.btStartCam).isSelected());
    }

    /** What the face overlay writes when drawn. */
    private static final class GraphicOverlayText {
        private final android.view.View overlay;

        GraphicOverlayText(android.view.View overlay) {
            this.overlay = overlay;
        }

        List<String> texts() {
            List<String> texts = new ArrayList<>();
            // Drawing onto a canvas that only records drawText calls collects the overlay's labels
            // without any pixels being checked.
            overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    texts.add(text);
                }
            });
            return texts;
        }
    }

    @Test
    public void findPersonTakesTheNearestNameUnderTheCutoff() {
        float[] near = new float[128];
        float[] far = new float[128];
        near[0] = 0.5f;
        far[0] = 1f;
        // Measured from the zero query, Far lies 1 away, Near 0.5 away and Nearest 0 away.
        activity.persons.addPerson("Far", far);
        activity.persons.addPerson("Near", near);
        activity.persons.addPerson("Nearest", new float[128]);
        assertEquals("Nearest", activity.persons.findPerson(new float[128]));
        float[] alone = new float[128];
        alone[5] = 0.7f;
        // The nearest stored vector, the zero one, is 0.7 away in Euclidean distance, and the test
        // expects the unknown-face text, so the cutoff is expected to lie below 0.7.
        assertEquals("Не распознано", activity.persons.findPerson(alone));
    }

    @Test
    public void oldFacesAreDroppedAndAnUnknownIdFindsNone() {
        MainActivity.recFaceArrayList.clear();
        for (int id = 1; id <= 3; id++) {
            RecFace face = new RecFace();
            face.id = id;
            // Faces 1 and 3 are 301 seconds old and face 2 is one second old; after one run of the
            // timer, only face 2 is left.
            face.Time = System.currentTimeMillis() - (id == 2 ? 1000 : 301_000);
            MainActivity.recFaceArrayList.add(face);
        }
        new TimerRecFaces().run();
        assertEquals(1, MainActivity.recFaceArrayList.size());
        assertEquals(2, MainActivity.recFaceArrayList.get(0).id);
        // findRecFaceByID is called by reflection, and id 7 is not in the list, so it must return
        // null.
        assertNull(ReflectionHelpers.callInstanceMethod(activity, "findRecFaceByID",
                ReflectionHelpers.ClassParameter.from(int.class, 7)));
    }
}
