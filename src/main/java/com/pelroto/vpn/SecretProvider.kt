/*
 * Loads the saturnsecurity library and exposes its HMAC secret getter.
 */
package com.pelroto.vpn

object SecretProvider {
    init {
        System.loadLibrary("saturnsecurity")
    }

    external fun getHmacSecret(): String
}
