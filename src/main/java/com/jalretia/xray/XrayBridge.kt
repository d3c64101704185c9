/*
 * Loads xray_jni on first access and exposes native start and stop calls that return Int.
 */
package com.jalretia.xray

object XrayBridge {
    init {
        System.loadLibrary("xray_jni")
    }

    external fun StartXray(configPath: String): Int
    external fun stopXray(): Int
}
