/*
 * Stand-in for libsaturnsecurity, which holds the app's HMAC secret and can't be had here. No secret is
 * written into this source: getHmacSecret returns the shared secret given to the run as the system
 * property pelroto.hmacSecret, the one the backend stand-in checks signatures with, and throws
 * IllegalStateException when none is given.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_pelroto_vpn_SecretProvider_getHmacSecret(JNIEnv *env, jobject self) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jobject secret = (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, "pelroto.hmacSecret"));
    if (secret == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "no HMAC secret given (pelroto.hmacSecret)");
    }
    return (jstring) secret;
}
