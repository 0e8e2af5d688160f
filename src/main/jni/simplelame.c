/* JNI glue between com.brivovio.BrivovioAndroid.SimpleLame and the LAME MP3 encoder (libmp3lame). */
#include <jni.h>
#include <lame/lame.h>

static lame_global_flags *glf = NULL;

JNIEXPORT void JNICALL Java_com_brivovio_BrivovioAndroid_SimpleLame_init(
        JNIEnv *env, jclass cls, jint inSampleRate, jint numChannels,
        jint outSampleRate, jint outBitrate, jint quality) {
    if (glf != NULL) {
        lame_close(glf);
    }
    glf = lame_init();
    lame_set_in_samplerate(glf, inSampleRate);
    lame_set_num_channels(glf, numChannels);
    lame_set_out_samplerate(glf, outSampleRate);
    lame_set_brate(glf, outBitrate);
    lame_set_quality(glf, quality);
    lame_init_params(glf);
}

JNIEXPORT jint JNICALL Java_com_brivovio_BrivovioAndroid_SimpleLame_encode(
        JNIEnv *env, jclass cls, jshortArray bufferL, jshortArray bufferR,
        jint samples, jbyteArray mp3buf) {
    jshort *l = (*env)->GetShortArrayElements(env, bufferL, NULL);
    jshort *r = (*env)->GetShortArrayElements(env, bufferR, NULL);
    jsize size = (*env)->GetArrayLength(env, mp3buf);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int n = lame_encode_buffer(glf, l, r, samples, (unsigned char *) out, size);
    (*env)->ReleaseShortArrayElements(env, bufferL, l, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, bufferR, r, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return n;
}

JNIEXPORT jint JNICALL Java_com_brivovio_BrivovioAndroid_SimpleLame_encodeFloat(
        JNIEnv *env, jclass cls, jfloatArray bufferL, jfloatArray bufferR,
        jint samples, jbyteArray mp3buf) {
    jfloat *l = (*env)->GetFloatArrayElements(env, bufferL, NULL);
    jfloat *r = (*env)->GetFloatArrayElements(env, bufferR, NULL);
    jsize size = (*env)->GetArrayLength(env, mp3buf);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int n = lame_encode_buffer_ieee_float(glf, l, r, samples, (unsigned char *) out, size);
    (*env)->ReleaseFloatArrayElements(env, bufferL, l, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, bufferR, r, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return n;
}

JNIEXPORT jint JNICALL Java_com_brivovio_BrivovioAndroid_SimpleLame_flush(
        JNIEnv *env, jclass cls, jbyteArray mp3buf) {
    jsize size = (*env)->GetArrayLength(env, mp3buf);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int n = lame_encode_flush(glf, (unsigned char *) out, size);
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return n;
}

JNIEXPORT void JNICALL Java_com_brivovio_BrivovioAndroid_SimpleLame_close(JNIEnv *env, jclass cls) {
    if (glf != NULL) {
        lame_close(glf);
        glf = NULL;
    }
}
