/*
 * libspeex3.so: a stand-in for the camera SDK's absent native audio library (the natives of
 * com.torsavio.cloud.AVCodec.Speex, of com.torsavio.jni.WebRtcUtils and AVCodec.FFMpeg's
 * webRtcNsProcess), because that library cannot be had. It hands on to Debian's libspeexdsp:
 * echo cancellation and noise suppression stand in for Speex's, and speexdsp's noise suppression
 * and automatic gain control stand in for WebRTC's NS and AGC.
 *
 * WebRtcUtils loads this library itself too, so its natives bind whether or not AVCodec has been
 * loaded first.
 * Speex handles are table slots (>= 0). Buffers are processed in whole frames (the frame size
 * given at init; 10 ms for the WebRtcUtils calls); the Speex calls that process return the frames
 * done (0: none, so CancelEcho passes the input through).
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <speex/speex_echo.h>
#include <speex/speex_preprocess.h>
#include "com_torsavio_cloud_AVCodec_FFMpeg.h"
#include "com_torsavio_cloud_AVCodec_Speex.h"
#include "com_torsavio_jni_WebRtcUtils.h"

#define SP(m) Java_com_torsavio_cloud_AVCodec_00024Speex_##m

typedef struct { SpeexEchoState *echo; SpeexPreprocessState *pp; int frame; } Aec;
static Aec tab[16];
static int ns_slot = -1;                    /* the one made by jniCancelNoiseInit */
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

static int aec_new(int frame, int rate, int tail)
{
    if (frame <= 0 || rate <= 0) return -1;
    pthread_mutex_lock(&mu);
    int h = 0;
    while (h < 16 && tab[h].pp) h++;
    if (h < 16) {
        tab[h].frame = frame;
        tab[h].pp = speex_preprocess_state_init(frame, rate);
        if (tail > 0) {
            tab[h].echo = speex_echo_state_init(frame, tail > frame ? tail : frame);
            speex_echo_ctl(tab[h].echo, SPEEX_ECHO_SET_SAMPLING_RATE, &rate);
            speex_preprocess_ctl(tab[h].pp, SPEEX_PREPROCESS_SET_ECHO_STATE, tab[h].echo);
        }
    }
    pthread_mutex_unlock(&mu);
    return h < 16 ? h : -1;
}

static int aec_free(int h)
{
    if (h < 0 || h >= 16 || !tab[h].pp) return -1;
    pthread_mutex_lock(&mu);
    speex_preprocess_state_destroy(tab[h].pp);
    if (tab[h].echo) speex_echo_state_destroy(tab[h].echo);
    memset(&tab[h], 0, sizeof tab[h]);
    pthread_mutex_unlock(&mu);
    return 0;
}

enum { ECHO_CAPTURE, ECHO_PROC, NOISE };

/* Runs op frame by frame; a (input) and b (playback) are read, out is written (NOISE: a in place). */
static jint run(JNIEnv *env, jint h, int op, jshortArray a, jshortArray b, jshortArray out)
{
    if (h < 0 || h >= 16 || !tab[h].pp || !a || (op != NOISE && !out) || (op == ECHO_PROC && !b)) return 0;
    if (op != NOISE && !tab[h].echo) return 0;
    Aec *e = &tab[h];
    jsize n = (*env)->GetArrayLength(env, a);
    if (b && (*env)->GetArrayLength(env, b) < n) n = (*env)->GetArrayLength(env, b);
    if (out && (*env)->GetArrayLength(env, out) < n) n = (*env)->GetArrayLength(env, out);
    jshort *x = (*env)->GetShortArrayElements(env, a, NULL);
    jshort *y = b ? (*env)->GetShortArrayElements(env, b, NULL) : NULL;
    jshort *z = out ? (*env)->GetShortArrayElements(env, out, NULL) : NULL;
    int f = 0;
    for (; (f + 1) * e->frame <= n; f++) {
        int o = f * e->frame;
        if (op == ECHO_CAPTURE) speex_echo_capture(e->echo, x + o, z + o);
        else if (op == ECHO_PROC) speex_echo_cancellation(e->echo, x + o, y + o, z + o);
        speex_preprocess_run(e->pp, op == NOISE ? x + o : z + o);
    }
    if (z) (*env)->ReleaseShortArrayElements(env, out, z, 0);
    if (y) (*env)->ReleaseShortArrayElements(env, b, y, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, a, x, op == NOISE ? 0 : JNI_ABORT);
    return f;
}

JNIEXPORT jint JNICALL SP(jniInitAudioAEC)(JNIEnv *env, jobject o, jint frame, jint rate, jint decayMs)
{
    return aec_new(frame, rate, rate / 1000 * (decayMs > 0 ? decayMs : 100));
}

JNIEXPORT jint JNICALL SP(jniAudioAECProc)(JNIEnv *env, jobject o, jint h, jshortArray in, jshortArray play, jshortArray out)
{
    return run(env, h, ECHO_PROC, in, play, out);
}

JNIEXPORT jint JNICALL SP(jniExitAudioAEC)(JNIEnv *env, jobject o, jint h) { return aec_free(h); }

JNIEXPORT jint JNICALL SP(jniAudioEchoPlayback)(JNIEnv *env, jobject o, jint h, jshortArray play)
{
    if (h < 0 || h >= 16 || !tab[h].echo) return 0;
    jsize n = play ? (*env)->GetArrayLength(env, play) : 0;
    jshort *x = n ? (*env)->GetShortArrayElements(env, play, NULL) : NULL;
    int f = 0;
    for (; (f + 1) * tab[h].frame <= n; f++) speex_echo_playback(tab[h].echo, x + f * tab[h].frame);
    if (x) (*env)->ReleaseShortArrayElements(env, play, x, JNI_ABORT);
    return f;
}

JNIEXPORT jint JNICALL SP(jniAudioEchoCapture)(JNIEnv *env, jobject o, jint h, jshortArray in, jshortArray out)
{
    return run(env, h, ECHO_CAPTURE, in, NULL, out);
}

JNIEXPORT jint JNICALL SP(jniCancelNoisePreprocess)(JNIEnv *env, jobject o, jint h, jshortArray in)
{
    return run(env, h, NOISE, in, NULL, NULL);
}

JNIEXPORT jint JNICALL SP(jniCancelNoiseInit)(JNIEnv *env, jobject o, jint frame, jint rate)
{
    if (ns_slot >= 0) aec_free(ns_slot);
    return ns_slot = aec_new(frame, rate, 0);
}

JNIEXPORT jint JNICALL SP(jniCancelNoiseDestroy)(JNIEnv *env, jobject o)
{
    int r = aec_free(ns_slot);
    ns_slot = -1;
    return r;
}

/* WebRTC-like calls without a handle: one kept state each, made again when rate or mode changes. */
static jint ws_ns = -1, ws_agc = -1, ws_ns_key, ws_agc_rate;
static pthread_mutex_t ws_mu = PTHREAD_MUTEX_INITIALIZER;

static jshortArray ns(JNIEnv *env, jint mode, jint rate, jshortArray in)
{
    static const int db[] = { -6, -10, -15, -20 };     /* WebRTC NS modes 0..3 */
    if (!in || rate <= 0) return NULL;
    jsize n = (*env)->GetArrayLength(env, in);
    jshortArray out = (*env)->NewShortArray(env, n);
    jshort *x = (*env)->GetShortArrayElements(env, in, NULL);
    (*env)->SetShortArrayRegion(env, out, 0, n, x);
    (*env)->ReleaseShortArrayElements(env, in, x, JNI_ABORT);
    mode = mode < 0 ? 0 : mode > 3 ? 3 : mode;
    pthread_mutex_lock(&ws_mu);
    if (ws_ns < 0 || ws_ns_key != rate * 4 + mode) {
        aec_free(ws_ns);
        ws_ns_key = rate * 4 + mode;
        int v = db[mode];
        if ((ws_ns = aec_new(rate / 100, rate, 0)) >= 0)
            speex_preprocess_ctl(tab[ws_ns].pp, SPEEX_PREPROCESS_SET_NOISE_SUPPRESS, &v);
    }
    run(env, ws_ns, NOISE, out, NULL, NULL);
    pthread_mutex_unlock(&ws_mu);
    return out;
}

JNIEXPORT jshortArray JNICALL Java_com_torsavio_jni_WebRtcUtils_webRtcNsProcess(JNIEnv *env, jclass c, jint mode, jint rate, jshortArray in)
{
    return ns(env, mode, rate, in);
}

/* AVCodec.FFMpeg's copy (never called): the instance is taken as the mode, nBand as the rate. */
JNIEXPORT jshortArray JNICALL Java_com_torsavio_cloud_AVCodec_00024FFMpeg_webRtcNsProcess(JNIEnv *env, jobject o, jint inst, jint nBand, jshortArray in)
{
    return ns(env, inst, nBand >= 8000 ? nBand : 8000, in);
}

JNIEXPORT void JNICALL Java_com_torsavio_jni_WebRtcUtils_webRtcAgcProcess(JNIEnv *env, jclass c, jshortArray in, jshortArray out, jint rate)
{
    if (!in || !out || rate <= 0) return;
    jsize n = (*env)->GetArrayLength(env, in);
    if ((*env)->GetArrayLength(env, out) < n) n = (*env)->GetArrayLength(env, out);
    jshort *x = (*env)->GetShortArrayElements(env, in, NULL);
    (*env)->SetShortArrayRegion(env, out, 0, n, x);
    (*env)->ReleaseShortArrayElements(env, in, x, JNI_ABORT);
    pthread_mutex_lock(&ws_mu);
    if (ws_agc < 0 || ws_agc_rate != rate) {
        aec_free(ws_agc);
        ws_agc_rate = rate;
        int on = 1, off = 0;
        if ((ws_agc = aec_new(rate / 100, rate, 0)) >= 0) {
            speex_preprocess_ctl(tab[ws_agc].pp, SPEEX_PREPROCESS_SET_AGC, &on);
            speex_preprocess_ctl(tab[ws_agc].pp, SPEEX_PREPROCESS_SET_DENOISE, &off);
        }
    }
    run(env, ws_agc, NOISE, out, NULL, NULL);
    pthread_mutex_unlock(&ws_mu);
}
