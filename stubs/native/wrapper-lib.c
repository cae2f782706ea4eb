/*
 * Stand-in for the native document engine `wrapper-lib` behind com.wellenix.ides, which can't be had.
 * It is not the engine: it keeps the settings that IDES.nativeInit hands it, answers nativeVersion,
 * and builds a Document from each frame in the plainest way, from the frame's own pixels:
 *  - the document is the bright area that stands out from the background (the mean of the frame's
 *    border), taken as its bounding box when it is big enough, card-shaped and filled;
 *  - FullDocumentInViewCheck: Good when such an area is found clear of the frame's edges;
 *  - BlurCheck: Bad when the mean absolute Laplacian inside the area is below a threshold;
 *  - GlareCheck: Bad when too many pixels inside the area are saturated;
 *  - LowResolutionCheck: Bad when the area's short side has too few pixels;
 *  - NEED_MORE_FRAMES is "false" only when all four checks are Good; the crop of the area becomes
 *    the document image.
 * The blur threshold comes from the setting IMAGE_QUALITY_BLURNESS_THRESHOLD when a profile gives it.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define MAX_SETTINGS 64

static char *setting_keys[MAX_SETTINGS];
static char *setting_values[MAX_SETTINGS];
static int setting_count = 0;

static void clear_settings(void) {
    for (int i = 0; i < setting_count; i++) {
        free(setting_keys[i]);
        free(setting_values[i]);
    }
    setting_count = 0;
}

static const char *setting(const char *key) {
    for (int i = 0; i < setting_count; i++) {
        if (strcmp(setting_keys[i], key) == 0) return setting_values[i];
    }
    return NULL;
}

static double setting_number(const char *key, double fallback) {
    const char *value = setting(key);
    return value ? atof(value) : fallback;
}

/* Reads a StringPair's key and value into new C strings. */
static void read_pair(JNIEnv *env, jobject pair, char **key, char **value) {
    jclass cls = (*env)->GetObjectClass(env, pair);
    jstring k = (jstring) (*env)->GetObjectField(env, pair, (*env)->GetFieldID(env, cls, "key", "Ljava/lang/String;"));
    jstring v = (jstring) (*env)->GetObjectField(env, pair, (*env)->GetFieldID(env, cls, "value", "Ljava/lang/String;"));
    const char *kc = (*env)->GetStringUTFChars(env, k, NULL);
    const char *vc = (*env)->GetStringUTFChars(env, v, NULL);
    *key = strdup(kc);
    *value = strdup(vc);
    (*env)->ReleaseStringUTFChars(env, k, kc);
    (*env)->ReleaseStringUTFChars(env, v, vc);
}

JNIEXPORT void JNICALL Java_com_wellenix_ides_IDES_nativeInit(JNIEnv *env, jobject thiz, jobjectArray settings) {
    clear_settings();
    jsize n = (*env)->GetArrayLength(env, settings);
    for (jsize i = 0; i < n && setting_count < MAX_SETTINGS; i++) {
        jobject pair = (*env)->GetObjectArrayElement(env, settings, i);
        read_pair(env, pair, &setting_keys[setting_count], &setting_values[setting_count]);
        setting_count++;
    }
}

JNIEXPORT void JNICALL Java_com_wellenix_ides_IDES_nativeDispose(JNIEnv *env, jobject thiz) {
    clear_settings();
}

JNIEXPORT jstring JNICALL Java_com_wellenix_ides_IDES_nativeVersion(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "wrapper-lib stand-in 1.0");
}

/* ---- the frame's analysis ---- */

typedef struct {
    int found, left, top, right, bottom;
    const char *full, *blur, *glare, *resolution;
} analysis;

static void analyse(const unsigned char *y, int w, int h, analysis *a) {
    memset(a, 0, sizeof(*a));
    a->full = a->blur = a->glare = a->resolution = "Undetermined";
    if (w < 8 || h < 8) return;

    /* The background is the mean of a border strip one twentieth of the frame wide. */
    int bw = w / 20 > 0 ? w / 20 : 1, bh = h / 20 > 0 ? h / 20 : 1;
    long sum = 0, count = 0;
    for (int r = 0; r < h; r++) {
        for (int c = 0; c < w; c++) {
            if (r < bh || r >= h - bh || c < bw || c >= w - bw) {
                sum += y[r * w + c];
                count++;
            }
        }
    }
    int background = (int) (sum / count);
    int level = background + 40;

    /* Rows and columns that are mostly bright give the bounding box of the bright area. */
    int top = -1, bottom = -1, left = -1, right = -1;
    for (int r = 0; r < h; r++) {
        int bright = 0;
        for (int c = 0; c < w; c++) bright += y[r * w + c] > level;
        if (bright * 5 > w) {
            if (top < 0) top = r;
            bottom = r;
        }
    }
    for (int c = 0; c < w; c++) {
        int bright = 0;
        for (int r = 0; r < h; r++) bright += y[r * w + c] > level;
        if (bright * 5 > h) {
            if (left < 0) left = c;
            right = c;
        }
    }
    a->full = "Bad";
    if (top < 0 || left < 0) return;
    int bwidth = right - left + 1, bheight = bottom - top + 1;
    long bright = 0, saturated = 0, laplacian = 0, inner = 0;
    for (int r = top; r <= bottom; r++) {
        for (int c = left; c <= right; c++) {
            unsigned char p = y[r * w + c];
            bright += p > level;
            saturated += p >= 250;
            if (r > top && r < bottom && c > left && c < right) {
                int l = 4 * p - y[(r - 1) * w + c] - y[(r + 1) * w + c] - y[r * w + c - 1] - y[r * w + c + 1];
                laplacian += l < 0 ? -l : l;
                inner++;
            }
        }
    }
    long area = (long) bwidth * bheight;
    int longSide = bwidth > bheight ? bwidth : bheight, shortSide = bwidth > bheight ? bheight : bwidth;
    double aspect = (double) longSide / shortSide;
    /* Document-shaped: a fifth of the frame at least, card or page proportions, mostly filled. */
    if (area * 5 < (long) w * h || aspect < 1.2 || aspect > 1.8 || bright * 10 < area * 7) return;

    a->found = 1;
    a->left = left;
    a->top = top;
    a->right = right;
    a->bottom = bottom;
    int clear = top > 0 && left > 0 && bottom < h - 1 && right < w - 1;
    a->full = clear ? "Good" : "Bad";
    double sharpness = inner ? (double) laplacian / inner : 0;
    a->blur = sharpness < setting_number("IMAGE_QUALITY_BLURNESS_THRESHOLD", 6.0) ? "Bad" : "Good";
    a->glare = (double) saturated / area > 0.02 ? "Bad" : "Good";
    a->resolution = shortSide < 200 ? "Bad" : "Good";
}

/* ---- building the Document ---- */

static void put(JNIEnv *env, jobject map, jstring key, jobject value) {
    jclass cls = (*env)->GetObjectClass(env, map);
    jmethodID putMethod = (*env)->GetMethodID(env, cls, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    (*env)->CallObjectMethod(env, map, putMethod, key, value);
}

static void put_check(JNIEnv *env, jobject checks, const char *id, const char *state) {
    jclass checkClass = (*env)->FindClass(env, "com/wellenix/ides/ImageQualityCheck");
    jobject check = (*env)->NewObject(env, checkClass, (*env)->GetMethodID(env, checkClass, "<init>", "()V"));
    jclass stateClass = (*env)->FindClass(env, "com/wellenix/ides/ImageQualityCheckState");
    jobject stateValue = (*env)->GetStaticObjectField(env, stateClass,
        (*env)->GetStaticFieldID(env, stateClass, state, "Lcom/wellenix/ides/ImageQualityCheckState;"));
    jstring idString = (*env)->NewStringUTF(env, id);
    (*env)->SetObjectField(env, check, (*env)->GetFieldID(env, checkClass, "id", "Ljava/lang/String;"), idString);
    (*env)->SetObjectField(env, check, (*env)->GetFieldID(env, checkClass, "state", "Lcom/wellenix/ides/ImageQualityCheckState;"), stateValue);
    put(env, checks, idString, check);
}

/* The crop of the document area as an ARGB bitmap, from grey levels or from ARGB pixels. */
static jobject crop(JNIEnv *env, const analysis *a, const unsigned char *grey, const jint *argb, int w) {
    int cw = a->right - a->left + 1, ch = a->bottom - a->top + 1;
    jintArray colors = (*env)->NewIntArray(env, cw * ch);
    jint *pixels = malloc(sizeof(jint) * cw * ch);
    for (int r = 0; r < ch; r++) {
        for (int c = 0; c < cw; c++) {
            int i = (a->top + r) * w + a->left + c;
            pixels[r * cw + c] = argb ? argb[i] : (jint) (0xFF000000u | (grey[i] << 16) | (grey[i] << 8) | grey[i]);
        }
    }
    (*env)->SetIntArrayRegion(env, colors, 0, cw * ch, pixels);
    free(pixels);
    jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jobject config = (*env)->GetStaticObjectField(env, configClass,
        (*env)->GetStaticFieldID(env, configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jmethodID create = (*env)->GetStaticMethodID(env, bitmapClass, "createBitmap",
        "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    return (*env)->CallStaticObjectMethod(env, bitmapClass, create, colors, cw, ch, config);
}

static jobject document(JNIEnv *env, const unsigned char *grey, const jint *argb, int w, int h) {
    analysis a;
    analyse(grey, w, h, &a);
    jclass documentClass = (*env)->FindClass(env, "com/wellenix/ides/Document");
    jobject doc = (*env)->NewObject(env, documentClass, (*env)->GetMethodID(env, documentClass, "<init>", "()V"));
    jobject checks = (*env)->GetObjectField(env, doc, (*env)->GetFieldID(env, documentClass, "imageQualityChecks", "Ljava/util/HashMap;"));
    put_check(env, checks, "FullDocumentInViewCheck", a.full);
    put_check(env, checks, "BlurCheck", a.blur);
    put_check(env, checks, "GlareCheck", a.glare);
    put_check(env, checks, "LowResolutionCheck", a.resolution);
    int good = a.found && !strcmp(a.full, "Good") && !strcmp(a.blur, "Good") && !strcmp(a.glare, "Good") && !strcmp(a.resolution, "Good");
    jobject metadata = (*env)->GetObjectField(env, doc, (*env)->GetFieldID(env, documentClass, "metadata", "Ljava/util/HashMap;"));
    put(env, metadata, (*env)->NewStringUTF(env, "NEED_MORE_FRAMES"), (*env)->NewStringUTF(env, good ? "false" : "true"));
    (*env)->SetBooleanField(env, doc, (*env)->GetFieldID(env, documentClass, "isRecognised", "Z"), a.found ? JNI_TRUE : JNI_FALSE);
    if (a.found) {
        (*env)->SetObjectField(env, doc, (*env)->GetFieldID(env, documentClass, "documentImage", "Landroid/graphics/Bitmap;"),
            crop(env, &a, grey, argb, w));
    }
    return doc;
}

static jobject document_from_yuv(JNIEnv *env, jbyteArray pixels, jint width, jint height) {
    jbyte *data = (*env)->GetByteArrayElements(env, pixels, NULL);
    jobject doc = NULL;
    /* NV21 starts with the full-size luminance plane. */
    if ((*env)->GetArrayLength(env, pixels) >= width * height) {
        doc = document(env, (const unsigned char *) data, NULL, width, height);
    }
    (*env)->ReleaseByteArrayElements(env, pixels, data, JNI_ABORT);
    return doc;
}

static jobject document_from_bitmap(JNIEnv *env, jobject bitmap) {
    if (bitmap == NULL) return NULL;
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jint w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    jint h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    jintArray array = (*env)->NewIntArray(env, w * h);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"), array, 0, w, 0, 0, w, h);
    jint *argb = (*env)->GetIntArrayElements(env, array, NULL);
    unsigned char *grey = malloc((size_t) w * h);
    for (long i = 0; i < (long) w * h; i++) {
        int r = (argb[i] >> 16) & 0xFF, g = (argb[i] >> 8) & 0xFF, b = argb[i] & 0xFF;
        grey[i] = (unsigned char) ((r * 299 + g * 587 + b * 114) / 1000);
    }
    jobject doc = document(env, grey, argb, w, h);
    free(grey);
    (*env)->ReleaseIntArrayElements(env, array, argb, JNI_ABORT);
    return doc;
}

/* ---- DocumentProcessingService ---- */

static int next_handle = 0;

JNIEXPORT jlong JNICALL Java_com_wellenix_ides_service_DocumentProcessingService_nativeCreate(JNIEnv *env, jobject thiz, jobjectArray settings) {
    return ++next_handle;
}

JNIEXPORT void JNICALL Java_com_wellenix_ides_service_DocumentProcessingService_nativeDestroy(JNIEnv *env, jobject thiz, jlong handle) {
}

JNIEXPORT jobject JNICALL Java_com_wellenix_ides_service_DocumentProcessingService_nativeProcessDocumentImageArray(
    JNIEnv *env, jobject thiz, jlong handle, jbyteArray image, jobjectArray config, jobjectArray additional) {
    /* An encoded image: Android decodes it. */
    jclass factory = (*env)->FindClass(env, "android/graphics/BitmapFactory");
    jmethodID decode = (*env)->GetStaticMethodID(env, factory, "decodeByteArray", "([BII)Landroid/graphics/Bitmap;");
    jobject bitmap = (*env)->CallStaticObjectMethod(env, factory, decode, image, 0, (*env)->GetArrayLength(env, image));
    return document_from_bitmap(env, bitmap);
}

JNIEXPORT jobject JNICALL Java_com_wellenix_ides_service_DocumentProcessingService_nativeProcessDocumentYuv(
    JNIEnv *env, jobject thiz, jlong handle, jbyteArray pixels, jint width, jint height, jobjectArray config, jobjectArray additional) {
    return document_from_yuv(env, pixels, width, height);
}

JNIEXPORT jobject JNICALL Java_com_wellenix_ides_service_DocumentProcessingService_nativeProcessDocumentBitmap(
    JNIEnv *env, jobject thiz, jlong handle, jobject bitmap, jobjectArray config, jobjectArray additional) {
    return document_from_bitmap(env, bitmap);
}

/* ---- AggregatorProcessingService: each frame is judged on its own ---- */

JNIEXPORT jlong JNICALL Java_com_wellenix_ides_service_AggregatorProcessingService_nativeCreateAccumulator(JNIEnv *env, jobject thiz) {
    return ++next_handle;
}

JNIEXPORT void JNICALL Java_com_wellenix_ides_service_AggregatorProcessingService_nativeDestroy(JNIEnv *env, jobject thiz, jlong handle) {
}

JNIEXPORT jobject JNICALL Java_com_wellenix_ides_service_AggregatorProcessingService_nativeProcessDocumentYuv(
    JNIEnv *env, jobject thiz, jlong handle, jbyteArray pixels, jint width, jint height, jboolean first, jobjectArray config, jobjectArray additional) {
    return document_from_yuv(env, pixels, width, height);
}
