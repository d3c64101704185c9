/*
 * Loads myvpnapp on first access and declares three native functions.
 */
package com.pelroto.vpn

object NativeBridge {
    init {
        System.loadLibrary("myvpnapp")
    }

    external fun nativeAdd(a: Int, b: Int): Int
    external fun stopTunnel()
    external fun startTunnel(tunFd: Int, config: String)
}
