/*
 * Converts AccountCredentials to and from a flat JSON object keyed accountId, accountSecret and
 * recoveryCode. encode can throw, whereas decode reports every rejected payload as null.
 */
package com.pelroto.vpn.account

import org.json.JSONException
import org.json.JSONObject

object CredentialPayloadCodec {

    private const val KEY_ACCOUNT_ID = "accountId"
    private const val KEY_ACCOUNT_SECRET = "accountSecret"
    private const val KEY_RECOVERY_CODE = "recoveryCode"

    /**
     * put is declared to throw JSONException, so the annotation exposes it to Java callers as a
     * checked exception.
     */
    @Throws(JSONException::class)
    fun encode(credentials: AccountCredentials): String {
        return JSONObject().apply {
            put(KEY_ACCOUNT_ID, credentials.accountId)
            put(KEY_ACCOUNT_SECRET, credentials.accountSecret)
            put(KEY_RECOVERY_CODE, credentials.recoveryCode)
        }.toString()
    }

    // Returns null for any malformed, partial, or blank-field payload.
    fun decode(payload: String): AccountCredentials? {
        return try {
            val json = JSONObject(payload)
            // A missing key becomes "", so it fails the blank check just like an empty or
            // whitespace-only value.
            val accountId = json.optString(KEY_ACCOUNT_ID, "")
            val accountSecret = json.optString(KEY_ACCOUNT_SECRET, "")
            val recoveryCode = json.optString(KEY_RECOVERY_CODE, "")
            if (accountId.isBlank() || accountSecret.isBlank() || recoveryCode.isBlank()) {
                null
            } else {
                AccountCredentials(
                    accountId = accountId,
                    accountSecret = accountSecret,
                    recoveryCode = recoveryCode
                )
            }
        } catch (e: JSONException) {
            // JSONException arises when payload is not valid JSON object text.
            null
        }
    }
}
