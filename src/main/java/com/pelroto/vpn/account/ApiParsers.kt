package com.pelroto.vpn.account

import org.json.JSONObject

/*
 * Parsers for the backend's answers, as PremiumRepository calls them. Each throws on a missing or
 * wrong field, which PremiumRepository reports as FailureKind.PARSE; an answer for another account
 * is refused the same way.
 */

fun failureKindForHttpCode(code: Int): FailureKind = when (code) {
    401, 403 -> FailureKind.UNAUTHORIZED
    404 -> FailureKind.NOT_FOUND
    409 -> FailureKind.CONFLICT
    in 500..599 -> FailureKind.SERVER
    else -> FailureKind.HTTP
}

fun parsePremiumStatus(json: JSONObject, accountId: String): PremiumStatus {
    requireAccount(json, accountId)
    return PremiumStatus(
        premiumActive = json.getBoolean("premium_active"),
        premiumEndsAtSeconds = if (json.isNull("premium_ends_at")) null else json.getLong("premium_ends_at"),
    )
}

fun parseTrialResult(json: JSONObject, accountId: String): TrialResult {
    requireAccount(json, accountId)
    return TrialResult(activated = json.getBoolean("activated"))
}

fun parseCheckout(json: JSONObject): Checkout = Checkout(
    orderId = json.requireText("orderId"),
    recoveryToken = json.requireText("recoveryToken"),
    checkoutUrl = json.requireText("checkoutUrl"),
    isTest = json.getBoolean("isTest"),
)

fun parsePaymentStatus(json: JSONObject): PaymentStatus = PaymentStatus(
    orderId = json.requireText("orderId"),
    status = json.requireText("status"),
    isTest = json.getBoolean("isTest"),
    premiumActive = json.getBoolean("premiumActive"),
)

private fun requireAccount(json: JSONObject, accountId: String) {
    require(json.getString("account_id") == accountId) { "response is for another account" }
}

private fun JSONObject.requireText(name: String): String =
    getString(name).also { require(it.isNotBlank()) { "$name is blank" } }
