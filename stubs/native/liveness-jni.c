/*
 * Stand-in for the native liveness engine "liveness-jni", which can't be had: the natives that
 * com.wellenix.idfb.liveness.Liveness declares, calling back the methods it expects.
 *
 * It runs a plain liveness test. nativeInit reads face.model from the models folder (shipped in
 * the asset liveness-res.zip): the luma threshold of a face, the smallest share of the frame a
 * face covers, and the head turn that a face at the frame's edge stands for. In each frame the
 * face is the set of pixels at or above the threshold; its centre, off the frame's centre, gives
 * the x (sideways) and y (up and down) angles. The test asks the configured number of actions,
 * TiltStraight first and then TiltLeft, TiltRight, TiltUp, TiltDown in turn, in the frame's own
 * directions (Liveness flips left and right for the user). An action passes once the face has
 * held its pose for passFrames frames and minTime has gone by, fails when the face holds another
 * tilt for passFrames frames, and times out after timeout; more than maxFail failures fail the
 * test, and a jump of the face beyond the jump checker's limits, more often than allowed, too.
 * Time is counted in frames at the configured frame rate, so a run gives the same result however
 * fast its frames come. The sharpest straight face (the largest JPEG by Liveness.calculate) is
 * sent back through onNewImage when numFaceMatchImages is above 0.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { NO_ACTION, TILT_STRAIGHT, TILT_UP, TILT_DOWN, TILT_LEFT, TILT_RIGHT };
enum { ACTION_FAILED, ACTION_PASSED, ACTION_TIMED_OUT, ACTION_INTERRUPTED };
enum { RESULT_FAILED = 0, RESULT_PASSED = 1, RESULT_INTERRUPTED = 3 };
enum { REASON_NONE, REASON_TIMEOUT_ACTIONS, REASON_BAD_ACTIONS, REASON_JUMPS_DETECTED };

static const int SEQUENCE[] = { TILT_STRAIGHT, TILT_LEFT, TILT_RIGHT, TILT_UP, TILT_DOWN };

static struct {
    int actions, frame_rate, max_fail, face_images, timeout_ms, min_time_ms, pass_frames, logging_level;
    int jumps_allowed;
    float up_angle, down_angle, side_angle, jump_max_x, jump_max_y;
} cfg = { 3, 10, 1, 1, 8000, 2000, 3, 0, -1, 10.f, 10.f, 12.f, 14.f, 12.f };

static struct {
    int loaded, luma_threshold;
    float min_face_fraction, degrees_per_half_frame;
} model;

static struct {
    int running, asked, passed, failed, action, action_ms, total_ms, pose_frames, wrong_frames;
    int jumps, has_last, reason, checksum, best_size, face_sent;
    float last_x, last_y;
    jobject best_face;
} test;

static void call_void(JNIEnv *env, jobject thiz, const char *name, const char *sig, ...)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), name, sig);
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, thiz, m, args);
    va_end(args);
}

static void log_message(JNIEnv *env, jobject thiz, const char *message)
{
    if (cfg.logging_level > 1) return;
    jstring text = (*env)->NewStringUTF(env, message);
    call_void(env, thiz, "onLog", "(Ljava/lang/String;)V", text);
    (*env)->DeleteLocalRef(env, text);
}

static jobject copy_bitmap(JNIEnv *env, jobject bitmap)
{
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jobject config = (*env)->CallObjectMethod(env, bitmap,
            (*env)->GetMethodID(env, cls, "getConfig", "()Landroid/graphics/Bitmap$Config;"));
    return (*env)->CallObjectMethod(env, bitmap,
            (*env)->GetMethodID(env, cls, "copy", "(Landroid/graphics/Bitmap$Config;Z)Landroid/graphics/Bitmap;"),
            config, JNI_FALSE);
}

static void drop_best_face(JNIEnv *env)
{
    if (test.best_face) (*env)->DeleteGlobalRef(env, test.best_face);
    test.best_face = NULL;
    test.best_size = 0;
}

static void ask_action(JNIEnv *env, jobject thiz)
{
    test.action = SEQUENCE[test.asked++ % (sizeof SEQUENCE / sizeof SEQUENCE[0])];
    test.action_ms = test.pose_frames = test.wrong_frames = 0;
    call_void(env, thiz, "onActionEvent", "(I)V", test.action);
}

static void finish(JNIEnv *env, jobject thiz, int result)
{
    char message[96];
    test.running = 0;
    if (result == RESULT_PASSED) test.reason = REASON_NONE;
    drop_best_face(env);
    snprintf(message, sizeof message, "test finished: result %d, reason %d", result, test.reason);
    log_message(env, thiz, message);
    call_void(env, thiz, "onResultEvent", "(II)V", result, test.checksum);
}

static void audit(JNIEnv *env, jobject thiz, int result, jobject bitmap)
{
    unsigned int values[3] = { (unsigned int) test.action, (unsigned int) result, (unsigned int) test.total_ms };
    unsigned int hash = (unsigned int) test.checksum;
    for (int i = 0; i < 3; i++) hash = (hash ^ values[i]) * 16777619u;
    test.checksum = (int) hash;
    jobject image = copy_bitmap(env, bitmap);
    call_void(env, thiz, "onAudit", "(IIILandroid/graphics/Bitmap;)V", test.action, result, test.total_ms, image);
    (*env)->DeleteLocalRef(env, image);
}

/* The tilt that the angles show, or TILT_STRAIGHT within every limit. */
static int pose_of(float x, float y)
{
    float side = fabsf(x) - cfg.side_angle;
    float vertical = y < 0 ? -y - cfg.up_angle : y - cfg.down_angle;
    if (side < 0 && vertical < 0) return TILT_STRAIGHT;
    if (side >= vertical) return x < 0 ? TILT_LEFT : TILT_RIGHT;
    return y < 0 ? TILT_UP : TILT_DOWN;
}

static void fail_action(JNIEnv *env, jobject thiz, int result, int reason, jobject bitmap)
{
    audit(env, thiz, result, bitmap);
    test.failed++;
    test.reason = reason;
    if (test.failed > cfg.max_fail) finish(env, thiz, RESULT_FAILED);
    else ask_action(env, thiz);
}

/* One frame of the test: luma holds width x height values, bitmap is the frame itself. */
static void process_frame(JNIEnv *env, jobject thiz, const unsigned char *luma, int width, int height, jobject bitmap)
{
    if (!test.running) return;
    long count = 0;
    double sum_x = 0, sum_y = 0;
    for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++)
            if (luma[(long) y * width + x] >= model.luma_threshold) {
                count++;
                sum_x += x;
                sum_y += y;
            }
    int face_seen = count > 0 && count >= model.min_face_fraction * width * height;
    float x_angle = 0, y_angle = 0;
    if (face_seen) {
        x_angle = (float) ((sum_x / count - width / 2.0) / (width / 2.0) * model.degrees_per_half_frame);
        y_angle = (float) ((sum_y / count - height / 2.0) / (height / 2.0) * model.degrees_per_half_frame);
    }

    int frame_ms = 1000 / (cfg.frame_rate > 0 ? cfg.frame_rate : 1);
    test.action_ms += frame_ms;
    test.total_ms += frame_ms;

    int pose = face_seen ? pose_of(x_angle, y_angle) : NO_ACTION;
    int pose_error = !face_seen || (pose != test.action && pose != TILT_STRAIGHT);
    if (face_seen && test.has_last &&
            (fabsf(x_angle - test.last_x) > cfg.jump_max_x || fabsf(y_angle - test.last_y) > cfg.jump_max_y))
        test.jumps++;
    if (face_seen) {
        test.has_last = 1;
        test.last_x = x_angle;
        test.last_y = y_angle;
    }
    test.pose_frames = pose == test.action ? test.pose_frames + 1 : 0;
    test.wrong_frames = face_seen && pose_error ? test.wrong_frames + 1 : 0;

    if (pose == TILT_STRAIGHT && test.action == TILT_STRAIGHT && cfg.face_images > test.face_sent) {
        jmethodID calculate = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz),
                "calculate", "(Landroid/graphics/Bitmap;)I");
        int size = (*env)->CallIntMethod(env, thiz, calculate, bitmap);
        if (size > test.best_size) {
            jobject copy = copy_bitmap(env, bitmap);
            drop_best_face(env);
            test.best_face = (*env)->NewGlobalRef(env, copy);
            test.best_size = size;
            (*env)->DeleteLocalRef(env, copy);
        }
    }

    call_void(env, thiz, "onPoseChanged", "(ZZFFIIII)V", (jboolean) face_seen, (jboolean) pose_error,
            x_angle, y_angle, test.pose_frames, cfg.pass_frames, test.action, test.passed);

    if (cfg.jumps_allowed >= 0 && test.jumps > cfg.jumps_allowed) {
        test.reason = REASON_JUMPS_DETECTED;
        audit(env, thiz, ACTION_FAILED, bitmap);
        finish(env, thiz, RESULT_FAILED);
    } else if (test.pose_frames >= cfg.pass_frames && test.action_ms >= cfg.min_time_ms) {
        audit(env, thiz, ACTION_PASSED, bitmap);
        test.passed++;
        if (test.action == TILT_STRAIGHT && test.best_face) {
            call_void(env, thiz, "onNewImage", "(Landroid/graphics/Bitmap;)V", test.best_face);
            test.face_sent++;
            drop_best_face(env);
        }
        if (test.passed >= cfg.actions) finish(env, thiz, RESULT_PASSED);
        else ask_action(env, thiz);
    } else if (test.wrong_frames >= cfg.pass_frames) {
        fail_action(env, thiz, ACTION_FAILED, REASON_BAD_ACTIONS, bitmap);
    } else if (test.action_ms >= cfg.timeout_ms) {
        fail_action(env, thiz, ACTION_TIMED_OUT, REASON_TIMEOUT_ACTIONS, bitmap);
    }
}

#define NATIVE(name) Java_com_wellenix_idfb_liveness_Liveness_##name

JNIEXPORT void JNICALL NATIVE(nativeInit)(JNIEnv *env, jobject thiz, jstring resources_path)
{
    const char *dir = (*env)->GetStringUTFChars(env, resources_path, NULL);
    char path[4096], key[64];
    snprintf(path, sizeof path, "%sface.model", dir);
    (*env)->ReleaseStringUTFChars(env, resources_path, dir);
    FILE *file = fopen(path, "r");
    if (!file) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "Liveness model not found");
        return;
    }
    model.luma_threshold = 128;
    model.min_face_fraction = 0.01f;
    model.degrees_per_half_frame = 45.f;
    float value;
    while (fscanf(file, "%63s %f", key, &value) == 2) {
        if (!strcmp(key, "luma_threshold")) model.luma_threshold = (int) value;
        else if (!strcmp(key, "min_face_fraction")) model.min_face_fraction = value;
        else if (!strcmp(key, "degrees_per_half_frame")) model.degrees_per_half_frame = value;
    }
    fclose(file);
    model.loaded = 1;
    log_message(env, thiz, "liveness model loaded");
}

JNIEXPORT void JNICALL NATIVE(nativeSendImage)(JNIEnv *env, jobject thiz, jobject bitmap, jboolean greyscaled)
{
    (void) greyscaled; /* the face is found in the luma alone */
    if (!test.running) return;
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    int width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    int height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    jintArray pixels = (*env)->NewIntArray(env, width * height);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
            pixels, 0, width, 0, 0, width, height);
    jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
    unsigned char *luma = malloc((size_t) width * height);
    for (long i = 0; i < (long) width * height; i++) {
        unsigned int c = (unsigned int) argb[i];
        luma[i] = (unsigned char) ((77 * (c >> 16 & 0xff) + 150 * (c >> 8 & 0xff) + 29 * (c & 0xff)) >> 8);
    }
    (*env)->ReleaseIntArrayElements(env, pixels, argb, JNI_ABORT);
    process_frame(env, thiz, luma, width, height, bitmap);
    free(luma);
}

JNIEXPORT void JNICALL NATIVE(nativeSendImageYuv)(JNIEnv *env, jobject thiz, jbyteArray image_data, jint width, jint height)
{
    if (!test.running) return;
    /* The Y plane leads an NV21 frame; the frame's bitmap for audits is its grey picture. */
    jbyte *data = (*env)->GetByteArrayElements(env, image_data, NULL);
    jintArray colors = (*env)->NewIntArray(env, width * height);
    jint *argb = (*env)->GetIntArrayElements(env, colors, NULL);
    for (long i = 0; i < (long) width * height; i++) {
        unsigned int y = (unsigned char) data[i];
        argb[i] = (jint) (0xff000000u | y << 16 | y << 8 | y);
    }
    (*env)->ReleaseIntArrayElements(env, colors, argb, 0);
    jclass bitmap_class = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass config_class = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jobject config = (*env)->GetStaticObjectField(env, config_class,
            (*env)->GetStaticFieldID(env, config_class, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jobject bitmap = (*env)->CallStaticObjectMethod(env, bitmap_class,
            (*env)->GetStaticMethodID(env, bitmap_class, "createBitmap",
                    "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"),
            colors, width, height, config);
    process_frame(env, thiz, (const unsigned char *) data, width, height, bitmap);
    (*env)->ReleaseByteArrayElements(env, image_data, data, JNI_ABORT);
}

JNIEXPORT void JNICALL NATIVE(nativeSetActions)(JNIEnv *env, jobject thiz, jint v) { cfg.actions = v; }
JNIEXPORT void JNICALL NATIVE(nativeSetFrameRate)(JNIEnv *env, jobject thiz, jint v) { cfg.frame_rate = v; }
JNIEXPORT void JNICALL NATIVE(nativeSetMaxFail)(JNIEnv *env, jobject thiz, jint v) { cfg.max_fail = v; }
JNIEXPORT void JNICALL NATIVE(nativeSetNumFaceMatchImages)(JNIEnv *env, jobject thiz, jint v) { cfg.face_images = v; }
JNIEXPORT void JNICALL NATIVE(nativeSetTimeout)(JNIEnv *env, jobject thiz, jint v) { cfg.timeout_ms = v; }
JNIEXPORT void JNICALL NATIVE(nativeSetMinTime)(JNIEnv *env, jobject thiz, jint v) { cfg.min_time_ms = v; }
JNIEXPORT void JNICALL NATIVE(nativeSetPassFrames)(JNIEnv *env, jobject thiz, jint v) { cfg.pass_frames = v; }
JNIEXPORT void JNICALL NATIVE(nativeSetLoggingLevel)(JNIEnv *env, jobject thiz, jint v) { cfg.logging_level = v; }
JNIEXPORT void JNICALL NATIVE(nativeSetUpAngle)(JNIEnv *env, jobject thiz, jfloat v) { cfg.up_angle = v; }
JNIEXPORT void JNICALL NATIVE(nativeSetDownAngle)(JNIEnv *env, jobject thiz, jfloat v) { cfg.down_angle = v; }
JNIEXPORT void JNICALL NATIVE(nativeSetSideAngle)(JNIEnv *env, jobject thiz, jfloat v) { cfg.side_angle = v; }

JNIEXPORT void JNICALL NATIVE(nativeSetJumpChecker)(JNIEnv *env, jobject thiz, jint allowed, jfloat max_x, jfloat max_y)
{
    cfg.jumps_allowed = allowed;
    cfg.jump_max_x = max_x;
    cfg.jump_max_y = max_y;
}

JNIEXPORT void JNICALL NATIVE(nativeStartTest)(JNIEnv *env, jobject thiz)
{
    if (!model.loaded) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "Liveness model not loaded");
        return;
    }
    drop_best_face(env);
    memset(&test, 0, sizeof test);
    test.running = 1;
    log_message(env, thiz, "test started");
    ask_action(env, thiz);
}

JNIEXPORT void JNICALL NATIVE(nativeInterruptTest)(JNIEnv *env, jobject thiz)
{
    if (!test.running) return;
    test.reason = REASON_NONE;
    finish(env, thiz, RESULT_INTERRUPTED);
}

/* The reason the last test failed for; the name passed in is the caller's current one. */
JNIEXPORT jint JNICALL NATIVE(nativeGetFailureReason)(JNIEnv *env, jobject thiz, jstring current)
{
    (void) current;
    return test.reason;
}
