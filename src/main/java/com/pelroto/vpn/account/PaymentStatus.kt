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

private const val STATUS_PAID = "paid"

/**
 * A test payment reaches the entitlement check only when the caller allows it and the build does
 * (BuildConfig.ALLOW_VERIFIED_TEST_PAYMENT_ENTITLEMENTS); it never grants production Premium.
 */
fun PaymentStatus.paymentCanProceedToTestEntitlementCheck(allowTestEntitlements: Boolean): Boolean =
    isTest && allowTestEntitlements && com.pelroto.vpn.BuildConfig.ALLOW_VERIFIED_TEST_PAYMENT_ENTITLEMENTS &&
        status == STATUS_PAID

/** A production payment that the server reports paid, with Premium active. */
fun PaymentStatus.paymentCanGrantProductionPremium(): Boolean =
    !isTest && status == STATUS_PAID && premiumActive
