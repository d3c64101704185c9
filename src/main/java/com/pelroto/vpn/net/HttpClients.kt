package com.pelroto.vpn.net

import java.util.concurrent.TimeUnit

import okhttp3.CertificatePinner
import okhttp3.OkHttpClient

/**
 * Shared OkHttp client for the API host, with certificate pinning.
 */
object HttpClients {

    /**
     * Must match the host used in request URLs.
     */
    const val API_HOST = "api.vpn-backend.example"

    // Pinned public key hashes accepted for the API host.
    private val PIN_HASHES = arrayOf(
        "sha256/rArbnC3DuoNoHMHcFHBxYElHkmoueU88sJ3AnX/k9rs=",
    )

    /**
     * Pins apply only to API_HOST; the handshake fails unless some certificate in the chain
     * matches a listed hash, so rotating keys needs the new hash added first.
     */
    val pinned: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .certificatePinner(
            CertificatePinner.Builder()
                .apply { PIN_HASHES.forEach { add(API_HOST, it) } }
                .build(),
        )
        .build()
}
