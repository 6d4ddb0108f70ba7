/*
 * Stand-in for native-lib, the face descriptor library that MainActivity loads (the real one runs
 * dlib's five-point landmarks and face ResNet, whose trained weights can't be had here). It keeps
 * the two JNI functions of com.welralix.camsecure.Native: jniInit checks that both model files can
 * be read, and findFaces turns the face rectangle's pixels into a 128-float descriptor (a 16x8
 * grid of mean brightness, made zero-mean and unit-length), so that the same face at another scale
 * lies close and a different face far. Built for the host JVM by scripts/prepare.sh.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>

#define ROWS 16
#define COLS 8

static int initialized = 0;

static int readable(JNIEnv *env, jstring path) {
    if (path == NULL) return 0;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (f == NULL) return 0;
    fclose(f);
    return 1;
}

JNIEXPORT jboolean JNICALL Java_com_welralix_camsecure_Native_jniInit(
        JNIEnv *env, jclass cls, jstring shape, jstring model) {
    initialized = readable(env, shape) && readable(env, model);
    return initialized ? JNI_TRUE : JNI_FALSE;
}

/* rect is {id, left, top, width, height}; NULL when it leaves the bitmap or jniInit failed. */
JNIEXPORT jobject JNICALL Java_com_welralix_camsecure_Native_findFaces(
        JNIEnv *env, jclass cls, jobject bitmap, jintArray rect) {
    if (!initialized || bitmap == NULL || rect == NULL || (*env)->GetArrayLength(env, rect) < 5) return NULL;
    jint r[5];
    (*env)->GetIntArrayRegion(env, rect, 0, 5, r);
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jint width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    jint height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    jint left = r[1], top = r[2], w = r[3], h = r[4];
    if (left < 0 || top < 0 || w < COLS || h < ROWS || left + w > width || top + h > height) return NULL;

    jintArray pixels = (*env)->NewIntArray(env, w * h);
    if (pixels == NULL) return NULL;
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"),
                           pixels, 0, w, left, top, w, h);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);

    double sum[ROWS * COLS] = {0};
    int count[ROWS * COLS] = {0};
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            unsigned int c = (unsigned int) p[y * w + x];
            double gray = 0.299 * ((c >> 16) & 0xff) + 0.587 * ((c >> 8) & 0xff) + 0.114 * (c & 0xff);
            int cell = (y * ROWS / h) * COLS + x * COLS / w;
            sum[cell] += gray;
            count[cell]++;
        }
    }
    (*env)->ReleaseIntArrayElements(env, pixels, p, JNI_ABORT);

    float descriptor[ROWS * COLS];
    double mean = 0, norm = 0;
    for (int i = 0; i < ROWS * COLS; i++) {
        sum[i] /= count[i];
        mean += sum[i] / (ROWS * COLS);
    }
    for (int i = 0; i < ROWS * COLS; i++) norm += (sum[i] - mean) * (sum[i] - mean);
    norm = sqrt(norm);
    for (int i = 0; i < ROWS * COLS; i++) descriptor[i] = norm > 0 ? (float) ((sum[i] - mean) / norm) : 0.0f;

    jclass recFaceClass = (*env)->FindClass(env, "com/welralix/camsecure/RecFace");
    if (recFaceClass == NULL) return NULL;
    jobject recFace = (*env)->NewObject(env, recFaceClass, (*env)->GetMethodID(env, recFaceClass, "<init>", "()V"));
    jfloatArray values = (*env)->NewFloatArray(env, ROWS * COLS);
    (*env)->SetFloatArrayRegion(env, values, 0, ROWS * COLS, descriptor);
    (*env)->SetIntField(env, recFace, (*env)->GetFieldID(env, recFaceClass, "id", "I"), r[0]);
    (*env)->SetObjectField(env, recFace, (*env)->GetFieldID(env, recFaceClass, "Descriptor", "[F"), values);
    return recFace;
}
