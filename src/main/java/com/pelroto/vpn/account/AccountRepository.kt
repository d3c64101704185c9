/*
 * Creates a new account with a single POST through HttpClients.pinned and maps the outcome to a
 * Result. A non-success status gives HTTP_ERROR, a missing or unparsable body or any blank field
 * gives PARSE_ERROR, and any thrown exception gives NETWORK.
 */
package com.pelroto.vpn.account

import com.pelroto.vpn.net.HttpClients
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class AccountRepository {

    /**
     * Success carries the three parsed credential fields, while Failure carries only a Reason,
     * with no status code or exception detail.
     */
    sealed class Result {
        data class Success(val credentials: AccountCredentials) : Result()
        data class Failure(val reason: Reason) : Result()
    }

    enum class Reason { NETWORK, HTTP_ERROR, PARSE_ERROR }

    private companion object {
        const val BASE_URL = "https://api.vpnprovider.example"
        const val CREATE_PATH = "/api/accounts/create"

        // Zero-length POST body sent with Content-Type application/json.
        val EMPTY_BODY: RequestBody = byteArrayOf().toRequestBody("application/json".toMediaType())
    }

    // Single attempt only; any exception is reported as a network failure.
    fun createAccount(): Result {
        val request = Request.Builder()
            .url("$BASE_URL$CREATE_PATH")
            .post(EMPTY_BODY)
            .build()

        return try {
            // use closes the response on every path, including the early returns, which exit
            // createAccount itself because use is inline.
            HttpClients.pinned.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return Result.Failure(Reason.HTTP_ERROR)
                }
                val body = response.body ?: return Result.Failure(Reason.PARSE_ERROR)
                // string() reads the whole body, so an IOException here reaches the outer catch
                // and becomes NETWORK rather than PARSE_ERROR.
                val bodyText = body.string()
                val json = try {
                    JSONObject(bodyText)
                } catch (e: Exception) {
                    return Result.Failure(Reason.PARSE_ERROR)
                }
                // With an empty default, a missing key reads as "", so {"accountId":"a"} fails the
                // check below on accountSecret.
                val accountId = json.optString("accountId", "")
                val accountSecret = json.optString("accountSecret", "")
                val recoveryCode = json.optString("recoveryCode", "")
                if (accountId.isBlank() || accountSecret.isBlank() || recoveryCode.isBlank()) {
                    return Result.Failure(Reason.PARSE_ERROR)
                }
                Result.Success(AccountCredentials(accountId, accountSecret, recoveryCode))
            }
        } catch (e: Exception) {
            Result.Failure(Reason.NETWORK)
        }
    }
}
