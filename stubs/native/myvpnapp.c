/*
 * Stand-in for libmyvpnapp, the app's own native library, which can't be had here: nativeAdd adds,
 * stringFromJNI returns a greeting, and startTunnel/stopTunnel keep the state of a tunnel engine
 * (descriptor and config) without carrying traffic.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static int tunnel_fd = -1;
static char *tunnel_config;

JNIEXPORT jint JNICALL Java_com_pelroto_vpn_NativeBridge_nativeAdd(JNIEnv *env, jobject self, jint a, jint b) {
    return a + b;
}

JNIEXPORT void JNICALL Java_com_pelroto_vpn_NativeBridge_startTunnel(JNIEnv *env, jobject self, jint fd, jstring config) {
    const char *text = (*env)->GetStringUTFChars(env, config, NULL);
    free(tunnel_config);
    tunnel_config = strdup(text);
    (*env)->ReleaseStringUTFChars(env, config, text);
    tunnel_fd = fd;
}

JNIEXPORT void JNICALL Java_com_pelroto_vpn_NativeBridge_stopTunnel(JNIEnv *env, jobject self) {
    free(tunnel_config);
    tunnel_config = NULL;
    tunnel_fd = -1;
}

JNIEXPORT jstring JNICALL Java_com_pelroto_vpn_NativeLib_stringFromJNI(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "Hello from the myvpnapp native library");
}
