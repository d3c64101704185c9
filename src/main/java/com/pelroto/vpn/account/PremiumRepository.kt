/*
 * Sends account and payment calls over a client built from HttpClients.pinned. Each call becomes a
 * Request: POSTs carry a JSON body and an Origin header, and the payment-status check is a GET
 * with query parameters. execute() runs the request synchronously and parses the JSON reply, and
 * every outcome becomes ApiResult.Success or an ApiResult.Failure with a FailureKind.
 */
package com.pelroto.vpn.account

import com.pelroto.vpn.net.HttpClients
import java.net.URLEncoder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class PremiumRepository {

    companion object {
        private const val BASE_URL = "https://api.service.example"
        private const val JSON_MEDIA_TYPE = "application/json; charset=utf-8"
        private const val APPROVED_ORIGIN = "https://service.example"
    }

    /**
     * With this setting OkHttp does not quietly retry a request after a connection failure, so the
     * failure shows up as NETWORK instead.
     */
    private val client: OkHttpClient = HttpClients.pinned.newBuilder()
        .retryOnConnectionFailure(false)
        .build()

    fun premiumStatus(credentials: AccountCredentials): ApiResult<PremiumStatus> {
        val body = JSONObject()
            .put("account_id", credentials.accountId)
            .put("account_secret", credentials.accountSecret)
        return post("/api/accounts/premium-status", body) {
            parsePremiumStatus(it, credentials.accountId)
        }
    }

    fun activateTrial(credentials: AccountCredentials): ApiResult<TrialResult> {
        val body = JSONObject()
            .put("account_id", credentials.accountId)
            .put("account_secret", credentials.accountSecret)
        return post("/api/accounts/activate-trial", body) {
            parseTrialResult(it, credentials.accountId)
        }
    }

    /**
     * The payment endpoint takes camelCase keys, while the account endpoints use snake_case.
     */
    fun createCheckout(credentials: AccountCredentials): ApiResult<Checkout> {
        val body = JSONObject()
            .put("accountId", credentials.accountId)
            .put("accountSecret", credentials.accountSecret)
        return post("/api/payments/create", body) { parseCheckout(it) }
    }

    fun paymentStatus(orderId: String, recoveryToken: String): ApiResult<PaymentStatus> {
        // Encoding keeps reserved characters from splitting the query; for example, an id of a&b
        // is sent as a%26b.
        val encodedOrderId = URLEncoder.encode(orderId, "UTF-8")
        val encodedToken = URLEncoder.encode(recoveryToken, "UTF-8")
        val request = Request.Builder()
            .url("$BASE_URL/api/payments/status?order_id=$encodedOrderId&recovery_token=$encodedToken")
            .get()
            .build()
        return execute(request) { parsePaymentStatus(it) }
    }

    private fun <T> post(path: String, body: JSONObject, parse: (JSONObject) -> T): ApiResult<T> {
        val request = Request.Builder()
            .url("$BASE_URL$path")
            .post(body.toString().toByteArray(Charsets.UTF_8).toRequestBody(JSON_MEDIA_TYPE.toMediaType()))
            .header("Content-Type", "application/json")
            .header("Origin", APPROVED_ORIGIN)
            .build()
        return execute(request, parse)
    }

    /**
     * A non-2xx code maps through failureKindForHttpCode, a missing body or an exception from
     * parse becomes PARSE, and an I/O error becomes NETWORK, including one raised while reading
     * the body.
     */
    private fun <T> execute(request: Request, parse: (JSONObject) -> T): ApiResult<T> {
        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // This return leaves execute() from inside use, which still closes the
                    // response.
                    return ApiResult.Failure(failureKindForHttpCode(response.code))
                }
                val body = response.body?.string() ?: return ApiResult.Failure(FailureKind.PARSE)
                // The inner catch keeps parse errors apart from transport errors, so a malformed
                // reply is never reported as NETWORK.
                try {
                    ApiResult.Success(parse(JSONObject(body)))
                } catch (_: Exception) {
                    ApiResult.Failure(FailureKind.PARSE)
                }
            }
        } catch (_: Exception) {
            ApiResult.Failure(FailureKind.NETWORK)
        }
    }
}
