/*
 * Checks, with plain JUnit and no Android runtime, the app's pure rules for premium refresh,
 * request signing, failure mapping, parsing backend answers, entitlement and VLESS configs. Each
 * test builds its inputs by hand and compares the rule's answer with values worked out in the
 * test, so the tests share no state. Where a rule needs the current time, the test passes it in as
 * a number. The signature test is the exception: it reads the real clock.
 */
package com.pelroto.vpn

import com.pelroto.vpn.account.FailureKind
import com.pelroto.vpn.account.PaymentStatus
import com.pelroto.vpn.account.PremiumRefreshGate
import com.pelroto.vpn.account.PremiumStatus
import com.pelroto.vpn.account.failureKindForHttpCode
import com.pelroto.vpn.account.isPremiumCurrentlyActive
import com.pelroto.vpn.account.parseCheckout
import com.pelroto.vpn.account.parsePaymentStatus
import com.pelroto.vpn.account.parsePremiumStatus
import com.pelroto.vpn.account.parseTrialResult
import com.pelroto.vpn.account.paymentCanGrantProductionPremium
import com.pelroto.vpn.account.paymentCanProceedToTestEntitlementCheck
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the jobs that need no Android: plain JUnit. */
class RulesTest {

    @Test
    fun refreshGateQueuesOneRerunAndIgnoresStaleTokens() {
        // Two requests made while the first runs return null and are folded into a single rerun.
        // Completing the first hands out one new token, and completing that rerun hands out none.
        val gate = PremiumRefreshGate()
        val first = gate.request()!!
        assertNull(gate.request())
        assertNull(gate.request())
        // A newer request makes the running token stale even before it completes, so its result no
        // longer counts.
        assertFalse("superseded", gate.isCurrent(first))
        val rerun = gate.complete(first)!!
        assertTrue(gate.isCurrent(rerun))
        assertNull("one rerun only", gate.complete(rerun))
        assertNotEquals(first, rerun)

        val running = gate.request()!!
        // After cancel, the running token is stale and completing it yields no rerun. The next
        // request gets a token at once instead of being queued.
        gate.cancel()
        assertFalse(gate.isCurrent(running))
        assertNull(gate.complete(running))
        assertTrue(gate.request() != null)
    }

    @Test
    fun signatureIsHmacOverMethodPathTimestampNonceAndBody() {
        val body = """{"a":1}""".toByteArray()
        val headers = HmacSigner.sign("POST", "/api/x", body, "k3y")
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("k3y".toByteArray(), "HmacSHA256")) }
        // The expected signature is computed independently here. It is HMAC-SHA256, keyed with the
        // secret's bytes, over method, path, timestamp header and nonce header joined with no
        // separator, then the raw body, written as lowercase hex.
        val expected = mac.doFinal("POST/api/x${headers["X-Timestamp"]}${headers["X-Nonce"]}".toByteArray() + body)
            .joinToString("") { "%02x".format(it) }
        assertEquals(expected, headers["X-Signature"])
        assertEquals(32, headers.getValue("X-Nonce").length)
        // The timestamp is in Unix seconds and may differ by one from the clock read here, which
        // covers a second boundary falling between signing and checking.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - headers.getValue("X-Timestamp").toLong()) <= 1)
        // Signing the same request again must give a new nonce, because StubBackend accepts each
        // nonce only once.
        assertNotEquals(headers["X-Nonce"], HmacSigner.sign("POST", "/api/x", body, "k3y")["X-Nonce"])
    }

    @Test
    fun httpCodesMapToFailureKinds() {
        // 401 and 403 both map to UNAUTHORIZED, and 500 and 503 map to SERVER. Other 4xx codes
        // such as 400 and 429 fall to the generic HTTP kind.
        assertEquals(
            listOf(FailureKind.UNAUTHORIZED, FailureKind.UNAUTHORIZED, FailureKind.NOT_FOUND, FailureKind.CONFLICT,
                FailureKind.SERVER, FailureKind.SERVER, FailureKind.HTTP, FailureKind.HTTP),
            listOf(401, 403, 404, 409, 500, 503, 400, 429).map(::failureKindForHttpCode),
        )
    }

    @Test
    fun parsersRefuseAnswersForAnotherAccountOrWithMissingFields() {
        val status = JSONObject().put("account_id", "a1").put("premium_active", true).put("premium_ends_at", 2000)
        assertEquals(PremiumStatus(true, 2000), parsePremiumStatus(status, "a1"))
        // put changes status in place, so from here on premium_ends_at is JSON null, which parses
        // to a null end rather than failing.
        assertNull(parsePremiumStatus(status.put("premium_ends_at", JSONObject.NULL), "a1").premiumEndsAtSeconds)
        // The answer names a1, so asking for a2 must throw rather than return a status.
        assertThrows(Exception::class.java) { parsePremiumStatus(status, "a2") }
        assertThrows(Exception::class.java) { parseTrialResult(JSONObject().put("account_id", "a2").put("activated", true), "a1") }
        assertTrue(parseTrialResult(JSONObject().put("account_id", "a1").put("activated", true), "a1").activated)

        // Payment answers use camelCase keys, unlike the snake_case account answers above.
        val checkout = JSONObject().put("orderId", "o").put("recoveryToken", "t").put("checkoutUrl", "u").put("isTest", true)
        assertTrue(parseCheckout(checkout).isTest)
        // A recovery token of only a space is refused, not just an empty one.
        assertThrows(Exception::class.java) { parseCheckout(checkout.put("recoveryToken", " ")) }
        assertThrows(Exception::class.java) {
            // This answer has no premiumActive field, and the parser must throw instead of filling
            // in a default.
            parsePaymentStatus(JSONObject().put("orderId", "o").put("status", "paid").put("isTest", false))
        }
    }

    @Test
    fun premiumIsActiveOnlyBeforeItsEnd() {
        // The end is exclusive: at time 1000 an end of 1001 is active but an end of 1000 is not. A
        // null end counts as active, and a false flag wins over any end.
        assertTrue(PremiumStatus(true, 1001).isPremiumCurrentlyActive(1000))
        assertFalse(PremiumStatus(true, 1000).isPremiumCurrentlyActive(1000))
        assertTrue(PremiumStatus(true, null).isPremiumCurrentlyActive(1000))
        assertFalse(PremiumStatus(false, 5000).isPremiumCurrentlyActive(1000))
    }

    @Test
    fun aTestPaymentNeverGrantsProductionPremium() {
        val paidTest = PaymentStatus("o", "paid", isTest = true, premiumActive = true)
        assertFalse(paidTest.paymentCanGrantProductionPremium())
        assertFalse(paidTest.paymentCanProceedToTestEntitlementCheck(false))
        // Even with the flag true the answer stays false, which the message puts down to the
        // build.
        assertFalse("the build does not allow it", paidTest.paymentCanProceedToTestEntitlementCheck(true))

        // Production premium needs a non-test order, status paid rather than pending, and
        // premiumActive from the backend. The two asserts below each drop one of the last two and
        // get false.
        assertTrue(PaymentStatus("o", "paid", isTest = false, premiumActive = true).paymentCanGrantProductionPremium())
        assertFalse(PaymentStatus("o", "pending", isTest = false, premiumActive = true).paymentCanGrantProductionPremium())
        assertFalse(PaymentStatus("o", "paid", isTest = false, premiumActive = false).paymentCanGrantProductionPremium())
    }

    @Test
    fun vlessUriGivesTheOutboundAndUnusableUrisGiveNull() {
        val cfg = parseVlessUri(
            "vless://id-1@host.example:8443?encryption=none&security=reality&sni=sni.example&fp=chrome" +
                "&pbk=KEY&sid=ab12&type=grpc&serviceName=svc&flow=xtls-rprx-vision#Name",
        )!!
        // The two log paths pass straight through to log.access and log.error.
        val config = JSONObject(buildConfigJsonFromVless("/a.log", "/e.log", cfg))
        assertEquals("/a.log", config.getJSONObject("log").getString("access"))
        assertEquals("/e.log", config.getJSONObject("log").getString("error"))
        val inbound = config.getJSONArray("inbounds").getJSONObject(0)
        assertEquals("socks" to XRAY_SOCKS_PORT, inbound.getString("protocol") to inbound.getInt("port"))
        val outbound = config.getJSONArray("outbounds").getJSONObject(0)
        val server = outbound.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        val user = server.getJSONArray("users").getJSONObject(0)
        // Host and port come from the authority, the id from the user part and flow from the
        // query.
        assertEquals(listOf("vless", "host.example", "8443", "id-1", "xtls-rprx-vision"),
            listOf(outbound.getString("protocol"), server.getString("address"), server.getString("port"),
                user.getString("id"), user.getString("flow")))
        val stream = outbound.getJSONObject("streamSettings")
        val reality = stream.getJSONObject("realitySettings")
        // The query feeds the stream settings: type goes to network, and sni, pbk and sid go to
        // serverName, publicKey and shortId. serviceName goes to grpcSettings.
        assertEquals(listOf("grpc", "reality", "sni.example", "KEY", "ab12", "svc"),
            listOf(stream.getString("network"), stream.getString("security"), reality.getString("serverName"),
                reality.getString("publicKey"), reality.getString("shortId"),
                stream.getJSONObject("grpcSettings").getString("serviceName")))

        // In turn these are: another scheme, no user id, no port, a port above 65535, neither user
        // nor port, and text that is not a URI. Each must give null, and a throw would fail the
        // test.
        for (bad in listOf("vmess://id@h:443", "vless://h:443", "vless://id@h", "vless://id@h:70000", "vless://no-user-or-port", "not a uri")) {
            assertNull(bad, parseVlessUri(bad))
        }
    }
}
