/*
 * Stand-in for the camera's picture, which Robolectric's ShadowCamera doesn't take: this shadow of
 * android.hardware.Camera (registered in robolectric.properties) keeps the last preview frame and
 * answers the four-argument takePicture, as a camera does, with the shutter and JPEG callbacks on
 * the main looper and a JPEG of that frame (NV21 turned to RGB).
 */
package stubs;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {
    private static Camera lastOpened;

    @RealObject
    private Camera realCamera;
    private byte[] lastFrame;

    @Implementation
    protected static Camera open(int cameraId) {
        lastOpened = ShadowCamera.open(cameraId);
        return lastOpened;
    }

    /** The camera that was opened last, as the host holds it to feed it frames. */
    public static Camera lastOpened() {
        return lastOpened;
    }

    @Override
    public void invokePreviewCallback(byte[] data) {
        lastFrame = data.clone();
        super.invokePreviewCallback(data);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        Camera.Size size = realCamera.getParameters().getPreviewSize();
        final byte[] picture = lastFrame == null ? null : jpeg(lastFrame, size.width, size.height);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shutter != null) shutter.onShutter();
            if (jpeg != null && picture != null) jpeg.onPictureTaken(picture, realCamera);
        });
    }

    private static byte[] jpeg(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xff;
                int uv = width * height + (y / 2) * width + (x / 2) * 2;
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344f * u - 0.714f * v);
                int b = clamp(luma + 1.772f * u);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
