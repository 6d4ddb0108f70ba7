/*
 * Stand-in for Play services' face module, which is not on this machine: a Robolectric shadow of
 * FaceDetector (registered in robolectric.properties) that is always operational and finds as faces
 * the regions of the frame that stand out from its border colour, on the frame's grayscale data.
 * A face keeps its id from frame to frame while its box overlaps the one of the frame before, so
 * that MultiProcessor keeps one tracker a face.
 */
package stubs;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Contour;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {
    /** How far (0-255) a pixel's grey must lie from the border's to belong to a face. */
    private static final int CONTRAST = 40;
    /** Smaller regions are noise, not faces. */
    private static final int MIN_PIXELS = 100;

    private static int nextId = 1;
    private final SparseArray<Rect> previous = new SparseArray<>();

    @Implementation
    public boolean isOperational() {
        return true;
    }

    @Implementation
    public SparseArray<Face> detect(Frame frame) {
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        ByteBuffer data = frame.getGrayscaleImageData();
        int[] grey = new int[width * height];
        for (int i = 0; i < grey.length; i++) grey[i] = data.get(i) & 0xff;

        long border = 0;
        for (int x = 0; x < width; x++) border += grey[x] + grey[(height - 1) * width + x];
        for (int y = 0; y < height; y++) border += grey[y * width] + grey[y * width + width - 1];
        int background = (int) (border / (2L * width + 2L * height));

        SparseArray<Face> faces = new SparseArray<>();
        SparseArray<Rect> current = new SparseArray<>();
        boolean[] seen = new boolean[grey.length];
        for (int start = 0; start < grey.length; start++) {
            if (seen[start] || Math.abs(grey[start] - background) <= CONTRAST) continue;
            Rect box = region(grey, seen, width, height, background, start);
            if (box == null) continue;
            int id = idFor(box);
            current.put(id, box);
            // Face takes the centre; getPosition() gives the top left back.
            faces.put(id, new Face(id, new PointF(box.exactCenterX(), box.exactCenterY()), box.width(), box.height(),
                    0, 0, 0, new Landmark[0], new Contour[0], -1, -1, -1, 1));
        }
        synchronized (previous) {
            previous.clear();
            for (int i = 0; i < current.size(); i++) previous.put(current.keyAt(i), current.valueAt(i));
        }
        return faces;
    }

    /** Flood fill of the pixels that stand out, from start; its bounding box, or null for noise. */
    private static Rect region(int[] grey, boolean[] seen, int width, int height, int background, int start) {
        int[] stack = new int[grey.length];
        int top = 0;
        stack[top++] = start;
        seen[start] = true;
        int pixels = 0;
        Rect box = new Rect(width, height, 0, 0);
        while (top > 0) {
            int p = stack[--top];
            int x = p % width;
            int y = p / width;
            pixels++;
            box.union(x, y);
            int[] next = {x > 0 ? p - 1 : -1, x < width - 1 ? p + 1 : -1, y > 0 ? p - width : -1, y < height - 1 ? p + width : -1};
            for (int n : next) {
                if (n >= 0 && !seen[n] && Math.abs(grey[n] - background) > CONTRAST) {
                    seen[n] = true;
                    stack[top++] = n;
                }
            }
        }
        if (pixels < MIN_PIXELS) return null;
        box.right++;
        box.bottom++;
        return box;
    }

    /** The id of the previous frame's face whose box overlaps this one, else a new id. */
    private int idFor(Rect box) {
        synchronized (previous) {
            for (int i = 0; i < previous.size(); i++) {
                if (Rect.intersects(previous.valueAt(i), box)) return previous.keyAt(i);
            }
        }
        synchronized (ShadowFaceDetector.class) {
            return nextId++;
        }
    }
}
