package com.pelroto.vpn

import java.net.URI
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/** Local SOCKS port of the Xray inbound that tun2socks forwards the TUN traffic to. */
const val XRAY_SOCKS_PORT = 10808

/** A server's vless:// URI: user id, host, port and its query parameters (security, sni, type, flow, ...). */
data class VlessConfig(
    val userId: String,
    val host: String,
    val port: Int,
    val params: Map<String, String>,
)

/** Null for a URI that is not vless://, or that lacks a user id, a host or a valid port. */
fun parseVlessUri(uri: String): VlessConfig? = try {
    val parsed = URI(uri.trim())
    val userId = parsed.rawUserInfo?.let { URLDecoder.decode(it, "UTF-8") }
    val host = parsed.host?.removePrefix("[")?.removeSuffix("]")
    if (!parsed.scheme.equals("vless", ignoreCase = true) || userId.isNullOrBlank() || host.isNullOrBlank() ||
        parsed.port !in 1..65535
    ) {
        null
    } else {
        val params = parsed.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val (name, value) = (pair.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        VlessConfig(userId, host, parsed.port, params)
    }
} catch (_: Exception) {
    null
}

/** The Xray config: both logs, a local SOCKS inbound for tun2socks and the VLESS outbound of cfg. */
fun buildConfigJsonFromVless(accessLogPath: String, errorLogPath: String, cfg: VlessConfig): String {
    val p = cfg.params
    val security = p["security"]?.takeIf { it.isNotBlank() } ?: "none"
    val network = p["type"]?.takeIf { it.isNotBlank() } ?: "tcp"
    val user = JSONObject().put("id", cfg.userId).put("encryption", p["encryption"] ?: "none")
    p["flow"]?.takeIf { it.isNotBlank() }?.let { user.put("flow", it) }

    val stream = JSONObject().put("network", network).put("security", security)
    when (security) {
        "tls" -> stream.put("tlsSettings", JSONObject().apply {
            p["sni"]?.let { put("serverName", it) }
            p["fp"]?.let { put("fingerprint", it) }
            p["alpn"]?.let { put("alpn", JSONArray(it.split(','))) }
        })
        "reality" -> stream.put("realitySettings", JSONObject().apply {
            p["sni"]?.let { put("serverName", it) }
            p["fp"]?.let { put("fingerprint", it) }
            p["pbk"]?.let { put("publicKey", it) }
            p["sid"]?.let { put("shortId", it) }
            p["spx"]?.let { put("spiderX", it) }
        })
    }
    when (network) {
        "ws" -> stream.put("wsSettings", JSONObject().apply {
            p["path"]?.let { put("path", it) }
            p["host"]?.let { put("headers", JSONObject().put("Host", it)) }
        })
        "grpc" -> stream.put("grpcSettings", JSONObject().put("serviceName", p["serviceName"] ?: ""))
    }

    val vnext = JSONObject().put("address", cfg.host).put("port", cfg.port).put("users", JSONArray().put(user))
    return JSONObject()
        .put("log", JSONObject().put("access", accessLogPath).put("error", errorLogPath).put("loglevel", "warning"))
        .put("inbounds", JSONArray().put(JSONObject()
            .put("tag", "socks-in")
            .put("listen", "127.0.0.1")
            .put("port", XRAY_SOCKS_PORT)
            .put("protocol", "socks")
            .put("settings", JSONObject().put("auth", "noauth").put("udp", true))))
        .put("outbounds", JSONArray()
            .put(JSONObject()
                .put("tag", "proxy")
                .put("protocol", "vless")
                .put("settings", JSONObject().put("vnext", JSONArray().put(vnext)))
                .put("streamSettings", stream))
            .put(JSONObject().put("tag", "direct").put("protocol", "freedom")))
        .toString(2)
}
