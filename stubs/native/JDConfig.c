/*
 * libJDConfig.so: a plain stand-in for JD's absent JoyLink Wi-Fi configuration library (the
 * natives of com.jd.smart.jdlink.JDConfig), because that library cannot be had. It sends nothing:
 * a session is an id (> 0) with a loop count, and progress goes to JDConfig's handler field
 * (CallbackHandler). JoyLink learns of success from the device's UDP reply, not from here.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include "com_jd_smart_jdlink_JDConfig.h"

static struct { jlong id; int loops; } tab[8];
static jlong next_id;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

/* The slot of session id, or -1; caller holds mu. */
static int find(jlong id)
{
    for (int i = 0; i < 8; i++) if (id > 0 && tab[i].id == id) return i;
    return -1;
}

/* Calls handler.onConfigProcessCallBack(code, status) or, with msg, onConfigLogCallBack(code, msg). */
static void callback(JNIEnv *env, jobject obj, int code, int status, const char *msg)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "handler", "Lcom/jd/smart/jdlink/CallbackHandler;");
    jobject h = f ? (*env)->GetObjectField(env, obj, f) : NULL;
    if (!h) { (*env)->ExceptionClear(env); return; }
    jclass c = (*env)->GetObjectClass(env, h);
    if (msg)
        (*env)->CallVoidMethod(env, h, (*env)->GetMethodID(env, c, "onConfigLogCallBack", "(ILjava/lang/String;)V"),
                               code, (*env)->NewStringUTF(env, msg));
    else
        (*env)->CallVoidMethod(env, h, (*env)->GetMethodID(env, c, "onConfigProcessCallBack", "(II)V"), code, status);
}

JNIEXPORT jlong JNICALL Java_com_jd_smart_jdlink_JDConfig_init(JNIEnv *env, jobject obj, jint mode, jint sendIV)
{
    pthread_mutex_lock(&mu);
    int i = 0;
    for (int k = 1; k < 8; k++) if (tab[k].id < tab[i].id) i = k;    /* a free slot, else the oldest */
    tab[i].id = ++next_id;
    tab[i].loops = 0;
    jlong id = tab[i].id;
    pthread_mutex_unlock(&mu);
    return id;
}

JNIEXPORT void JNICALL Java_com_jd_smart_jdlink_JDConfig_startWifiConfig(JNIEnv *env, jobject obj, jlong h,
        jstring ssid, jint ssidLen, jstring pwd, jint pwdLen, jstring token, jint tokenLen, jbyteArray ext)
{
    char m[160];
    const char *s = ssid ? (*env)->GetStringUTFChars(env, ssid, NULL) : NULL;
    snprintf(m, sizeof m, "start config %lld ssid=%s", (long long)h, s ? s : "");
    if (s) (*env)->ReleaseStringUTFChars(env, ssid, s);
    callback(env, obj, 0, 0, m);
}

JNIEXPORT jstring JNICALL Java_com_jd_smart_jdlink_JDConfig_getVersion(JNIEnv *env, jobject obj)
{
    return (*env)->NewStringUTF(env, "JDConfig stand-in 1.0");
}

JNIEXPORT void JNICALL Java_com_jd_smart_jdlink_JDConfig_loop(JNIEnv *env, jobject obj, jlong h)
{
    pthread_mutex_lock(&mu);
    int i = find(h), n = i >= 0 ? ++tab[i].loops : 0;
    pthread_mutex_unlock(&mu);
    if (i >= 0) callback(env, obj, 0, n, NULL);
}

JNIEXPORT void JNICALL Java_com_jd_smart_jdlink_JDConfig_release(JNIEnv *env, jobject obj, jlong h)
{
    pthread_mutex_lock(&mu);
    int i = find(h);
    if (i >= 0) tab[i].id = 0;
    pthread_mutex_unlock(&mu);
}
