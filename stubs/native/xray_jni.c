/*
 * Stand-in for libxray_jni, the Xray engine and tun2socks built for Android, which can't be had here.
 * It keeps the engine's contract as MyVpnService uses it: StartXray reads the config file it is given and
 * fails (non-zero) when that file is missing or empty; startTun2Socks takes the open TUN descriptor and
 * fails when it is not open. No traffic is carried.
 */
#include <fcntl.h>
#include <jni.h>
#include <stdio.h>

static int xray_running;
static int tun_fd = -1;
static int tun_mtu;

JNIEXPORT jint JNICALL Java_com_jalretia_xray_XrayBridge_StartXray(JNIEnv *env, jobject self, jstring configPath) {
    const char *path = (*env)->GetStringUTFChars(env, configPath, NULL);
    FILE *config = fopen(path, "r");
    (*env)->ReleaseStringUTFChars(env, configPath, path);
    if (config == NULL) return 2;
    int first = fgetc(config);
    fclose(config);
    if (first == EOF) return 3;
    xray_running = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_jalretia_xray_XrayBridge_stopXray(JNIEnv *env, jobject self) {
    int was_running = xray_running;
    xray_running = 0;
    return was_running ? 0 : 1;
}

JNIEXPORT void JNICALL Java_com_example_myvpnapp_Tun2Socks_startTun2Socks(JNIEnv *env, jobject self, jint fd, jint mtu) {
    if (fcntl(fd, F_GETFD) == -1) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "TUN descriptor is not open");
        return;
    }
    tun_fd = fd;
    tun_mtu = mtu;
}

JNIEXPORT void JNICALL Java_com_example_myvpnapp_Tun2Socks_stopTun2Socks(JNIEnv *env, jobject self) {
    tun_fd = -1;
    tun_mtu = 0;
}
