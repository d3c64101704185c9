/*
 * Loads the xray_jni native library on first access and declares native calls to start and stop
 * tun2socks with a tunnel descriptor and MTU.
 */
package com.example.myvpnapp

object Tun2Socks {
    init {
        System.loadLibrary("xray_jni")
    }

    external fun startTun2Socks(tunFd: Int, mtu: Int)
    external fun stopTun2Socks()
}
