package com.pelroto.vpn.net

import java.util.concurrent.TimeUnit

import okhttp3.CertificatePinner
import okhttp3.HttpUrl.Companion.toHttpUrl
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
     * The setting pelroto.apiBaseUrl (a JVM system property, such as http://127.0.0.1:8080) sends
     * every API request to that server instead, for a local backend stand-in. Unset, the hosts that
     * the code names and the pins below apply as they are.
     */
    private val apiBaseUrlOverride = System.getProperty("pelroto.apiBaseUrl")?.toHttpUrl()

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
        .apply {
            apiBaseUrlOverride?.let { base ->
                addInterceptor { chain ->
                    val url = chain.request().url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
                    chain.proceed(chain.request().newBuilder().url(url).build())
                }
            }
        }
        .build()
}
