package com.welralix.camsecure;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

/** Opens MainActivity as a person does, with every permission it asks for granted, and plays the host. */
final class TestApp {
    static MainActivity open() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.SEND_SMS, Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Model files of the lengths CheckModules expects, so that start() succeeds at once. */
    static void models() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        try (RandomAccessFile shape = new RandomAccessFile(new File(dir, C.SHAPE_LANDMARKS), "rw");
             RandomAccessFile model = new RandomAccessFile(new File(dir, C.RECOGNITION_MODEL), "rw")) {
            shape.setLength(C.SHAPE_LANDMARKS_LENGTH);
            model.setLength(C.RECOGNITION_MODEL_LENGTH);
        }
    }

    /** The host's back (id 0) and front (id 1) cameras, and a microphone hearing level() in every sample. */
    static void cameraAndMicrophone(int cameras, IntSupplier level) {
        for (int id = 0; id < cameras; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) data[offset + i] = (short) (i % 2 == 0 ? level.getAsInt() : -level.getAsInt());
                return size;
            }
        });
    }

    /** Runs the main looper, as the host does, until the condition holds (at most a minute). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The host's part of showing the preview: the surface is created. */
    static void surfaceCreated(MainActivity activity) {
        SurfaceView surface = (SurfaceView) ((android.view.ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    static String log(MainActivity activity) {
        File file = new File(activity.getFilesDir(), "log.txt");
        try {
            return file.exists() ? new String(java.nio.file.Files.readAllBytes(file.toPath())) : "";
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
