package com.pelroto.vpn.account

/**
 * Shape parsed from the payment status endpoint; isTest and premiumActive arrive alongside the raw
 * status string.
 */
data class PaymentStatus(
    val orderId: String,
    val status: String,
    val isTest: Boolean,
    val premiumActive: Boolean,
)
