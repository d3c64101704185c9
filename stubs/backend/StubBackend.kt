/*
 * Stand-in for the VPN backend API, which can't be had here: a small working server on this machine's loopback
 * (the JDK's HTTP server), written from the app's callers. It keeps its state in memory: accounts, the one trial
 * each may take (48 hours), orders, and the Premium that these give. Its payment side is a billing stand-in: every
 * order is a test checkout and stays unpaid; only code among the tests may mark an order paid. The server list
 * (servers.json beside this file) is answered only to requests signed the way HmacSigner signs them.
 */
package com.pelroto.vpn.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class StubBackend(@Volatile var hmacSecret: String) : AutoCloseable {

    class Account(val id: String, val secret: String) {
        @Volatile var trialEndsAt: Long? = null
    }

    class Order(val id: String, val accountId: String, val recoveryToken: String, val isTest: Boolean) {
        @Volatile var status = "pending"
        @Volatile var paidAt: Long? = null
    }

    val accounts = ConcurrentHashMap<String, Account>()
    val orders = ConcurrentHashMap<String, Order>()

    /** The live server list; starts as servers.json. */
    @Volatile var serverList = JSONObject(
        StubBackend::class.java.getResource("/servers.json")!!.readText(),
    )

    private val random = SecureRandom()
    private val seenNonces = ConcurrentHashMap.newKeySet<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val (code, body) = try {
                    route(it)
                } catch (e: Exception) {
                    400 to JSONObject().put("error", e.message ?: "bad request")
                }
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                it.responseHeaders.add("Content-Type", "application/json")
                it.sendResponseHeaders(code, bytes.size.toLong())
                it.responseBody.write(bytes)
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun now() = System.currentTimeMillis() / 1000

    private fun token() = ByteArray(18).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun route(exchange: HttpExchange): Pair<Int, JSONObject> {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val body = exchange.requestBody.readBytes()
        return when ("$method $path") {
            "POST /api/accounts/create" -> {
                val account = Account(UUID.randomUUID().toString(), token())
                accounts[account.id] = account
                200 to JSONObject().put("accountId", account.id).put("accountSecret", account.secret)
                    .put("recoveryCode", token().take(16))
            }
            "POST /api/accounts/premium-status" -> withAccount(body, "account_id", "account_secret") { account ->
                val ends = premiumEndsAt(account)
                200 to JSONObject().put("account_id", account.id)
                    .put("premium_active", ends != null && ends > now())
                    .put("premium_ends_at", ends ?: JSONObject.NULL)
            }
            "POST /api/accounts/activate-trial" -> withAccount(body, "account_id", "account_secret") { account ->
                synchronized(account) {
                    if (account.trialEndsAt != null) {
                        409 to JSONObject().put("error", "trial already used")
                    } else {
                        val ends = now() + TRIAL_SECONDS
                        account.trialEndsAt = ends
                        200 to JSONObject().put("account_id", account.id).put("activated", true).put("trial_ends_at", ends)
                    }
                }
            }
            "POST /api/payments/create" -> withAccount(body, "accountId", "accountSecret") { account ->
                val order = Order(UUID.randomUUID().toString(), account.id, token(), isTest = true)
                orders[order.id] = order
                200 to JSONObject().put("orderId", order.id).put("recoveryToken", order.recoveryToken)
                    .put("checkoutUrl", "$baseUrl/test-checkout/${order.id}").put("isTest", order.isTest)
            }
            "GET /api/payments/status" -> {
                val query = exchange.requestURI.rawQuery.orEmpty().split('&').associate {
                    val (k, v) = (it.split('=', limit = 2) + "").take(2)
                    k to URLDecoder.decode(v, "UTF-8")
                }
                val order = orders[query["order_id"]]
                if (order == null || !sameText(order.recoveryToken, query["recovery_token"].orEmpty())) {
                    404 to JSONObject().put("error", "order not found")
                } else {
                    val ends = accounts[order.accountId]?.let(::premiumEndsAt)
                    200 to JSONObject().put("orderId", order.id).put("status", order.status)
                        .put("isTest", order.isTest).put("premiumActive", ends != null && ends > now())
                }
            }
            "GET /api/servers/live" ->
                if (signatureValid(exchange, method, path, body)) 200 to serverList
                else 401 to JSONObject().put("error", "bad signature")
            else -> 404 to JSONObject().put("error", "no such endpoint")
        }
    }

    private fun withAccount(
        body: ByteArray,
        idKey: String,
        secretKey: String,
        handle: (Account) -> Pair<Int, JSONObject>,
    ): Pair<Int, JSONObject> {
        val json = JSONObject(String(body, Charsets.UTF_8))
        val account = accounts[json.optString(idKey)]
        return if (account == null || !sameText(account.secret, json.optString(secretKey))) {
            401 to JSONObject().put("error", "unknown account or wrong secret")
        } else {
            handle(account)
        }
    }

    /** The later end of the trial and of paid production orders (30 days from payment); test orders give none. */
    private fun premiumEndsAt(account: Account): Long? {
        val paid = orders.values.filter { it.accountId == account.id && !it.isTest && it.status == "paid" }
            .mapNotNull { it.paidAt?.plus(PAID_SECONDS) }
        return (paid + listOfNotNull(account.trialEndsAt)).maxOrNull()
    }

    /** HMAC-SHA256 over method, path, timestamp, nonce and body; five minutes' clock skew; each nonce once. */
    private fun signatureValid(exchange: HttpExchange, method: String, path: String, body: ByteArray): Boolean {
        val headers = exchange.requestHeaders
        val timestamp = headers.getFirst("X-Timestamp") ?: return false
        val nonce = headers.getFirst("X-Nonce") ?: return false
        val signature = headers.getFirst("X-Signature") ?: return false
        val seconds = timestamp.toLongOrNull() ?: return false
        if (Math.abs(now() - seconds) > MAX_SKEW_SECONDS) return false
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(hmacSecret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val expected = mac.doFinal((method + path + timestamp + nonce).toByteArray(Charsets.UTF_8) + body)
            .joinToString("") { "%02x".format(it) }
        return sameText(expected, signature) && seenNonces.add(nonce)
    }

    private fun sameText(a: String, b: String) = MessageDigest.isEqual(a.toByteArray(), b.toByteArray())

    private companion object {
        const val TRIAL_SECONDS = 48L * 3600
        const val PAID_SECONDS = 30L * 24 * 3600
        const val MAX_SKEW_SECONDS = 300L
    }
}
