package com.pelroto.vpn.account

// Secret-bearing: toString() redacts the secret and the recovery code.
data class AccountCredentials(
    val accountId: String,
    val accountSecret: String,
    val recoveryCode: String
) {
    /**
     * Only accountId appears in logs or string templates; equality and hashCode still use all
     * three fields.
     */
    override fun toString(): String =
        "AccountCredentials(accountId=$accountId, accountSecret=<redacted>, recoveryCode=<redacted>)"
}
