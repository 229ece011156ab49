/*
 * jni_velsatro: the native part of velsatro.app.Application, velsatro.app.AppGlobals and
 * velsatro.crypto.ContentUtils.
 *
 * The decoders of protected content are not part of this build: they return null, so the licence
 * file and the protected content database stay locked. The lite edition reads its content
 * database as plain JSON and never calls them.
 */
#include <jni.h>
#include <string.h>

#define DEVICE_ID_MAX 64

static jobject application_context;

JNIEXPORT void JNICALL
Java_velsatro_app_Application_jni_1init(JNIEnv *env, jclass clazz, jobject context)
{
    (void) clazz;
    if (application_context != NULL) {
        (*env)->DeleteGlobalRef(env, application_context);
    }
    application_context = context != NULL ? (*env)->NewGlobalRef(env, context) : NULL;
}

/*
 * The app's device id, shown as "IMEI", sent to the servers and used as a file name: the
 * platform's id with everything but letters and digits left out, or "0" when there is none.
 */
JNIEXPORT jstring JNICALL
Java_velsatro_app_AppGlobals_jni_1get_1device_1id(JNIEnv *env, jclass clazz, jstring device_id)
{
    char id[DEVICE_ID_MAX + 1];
    size_t n = 0;
    (void) clazz;
    if (device_id != NULL) {
        const char *raw = (*env)->GetStringUTFChars(env, device_id, NULL);
        if (raw == NULL) {
            return NULL;
        }
        for (const char *c = raw; *c != '\0' && n < DEVICE_ID_MAX; c++) {
            if ((*c >= '0' && *c <= '9') || (*c >= 'a' && *c <= 'z') || (*c >= 'A' && *c <= 'Z')) {
                id[n++] = *c;
            }
        }
        (*env)->ReleaseStringUTFChars(env, device_id, raw);
    }
    if (n == 0) {
        id[n++] = '0';
    }
    id[n] = '\0';
    return (*env)->NewStringUTF(env, id);
}

JNIEXPORT jstring JNICALL
Java_velsatro_crypto_ContentUtils_jni_1decode_1string(JNIEnv *env, jclass clazz, jstring imei, jstring content)
{
    (void) env; (void) clazz; (void) imei; (void) content;
    return NULL;
}

JNIEXPORT jobject JNICALL
Java_velsatro_crypto_ContentUtils_jni_1decode_1json_1object(JNIEnv *env, jclass clazz, jstring imei, jstring content)
{
    (void) env; (void) clazz; (void) imei; (void) content;
    return NULL;
}

JNIEXPORT jobject JNICALL
Java_velsatro_crypto_ContentUtils_jni_1decode_1json_1array(JNIEnv *env, jclass clazz, jstring imei, jstring content)
{
    (void) env; (void) clazz; (void) imei; (void) content;
    return NULL;
}
