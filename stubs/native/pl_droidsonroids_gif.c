/*
 * Stand-in for the native part of android-gif-drawable (libpl_droidsonroids_gif), whose library
 * ships for Android's processors only. It decodes nothing: every open fails with GifIOException
 * (OPEN_FAILED), so GifImageView falls back to the image as a plain drawable, as it does for a
 * resource that is not a GIF.
 */
#include <jni.h>

#define OPEN_FAILED 101

static jlong open_failed(JNIEnv *env)
{
    jclass type = (*env)->FindClass(env, "pl/droidsonroids/gif/GifIOException");
    jmethodID init = (*env)->GetMethodID(env, type, "<init>", "(ILjava/lang/String;)V");
    jobject error = (*env)->NewObject(env, type, init, OPEN_FAILED, (*env)->NewStringUTF(env, "no GIF decoder"));
    (*env)->Throw(env, (jthrowable) error);
    return 0;
}

#define OPEN(name, ...) JNIEXPORT jlong JNICALL Java_pl_droidsonroids_gif_GifInfoHandle_##name(JNIEnv *env, jclass type, __VA_ARGS__) { return open_failed(env); }

OPEN(openNativeFileDescriptor, jint fd, jlong offset)
OPEN(openByteArray, jbyteArray bytes)
OPEN(openDirectByteBuffer, jobject buffer)
OPEN(openStream, jobject stream)
OPEN(openFile, jstring path)

JNIEXPORT jint JNICALL Java_pl_droidsonroids_gif_GifInfoHandle_extractNativeFileDescriptor(JNIEnv *env, jclass type, jobject fd, jboolean close)
{
    return (jint) open_failed(env);
}

JNIEXPORT jint JNICALL Java_pl_droidsonroids_gif_GifInfoHandle_createTempNativeFileDescriptor(JNIEnv *env, jclass type)
{
    return (jint) open_failed(env);
}
