/*
 * Declares native methods that load two model files and compute a descriptor for one face
 * rectangle of a bitmap.
 */
package com.welralix.camsecure;

import android.graphics.Bitmap;

public final class Native {
    public native static boolean jniInit(String shape_predictor_5_face_landmarks_dat, String dlib_face_recognition_resnet_model_v1_dat);
    public native static RecFace findFaces(Bitmap srcBitmap, int[] Faces);
}
