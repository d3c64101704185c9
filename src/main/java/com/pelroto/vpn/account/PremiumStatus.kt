package com.pelroto.vpn.account

/** The server's Premium answer for one account; premiumEndsAtSeconds is epoch seconds, null for no end. */
data class PremiumStatus(
    val premiumActive: Boolean,
    val premiumEndsAtSeconds: Long?,
)

/** Active only while the server says so and its end, if any, is still ahead of nowSeconds. */
fun PremiumStatus.isPremiumCurrentlyActive(nowSeconds: Long): Boolean =
    premiumActive && (premiumEndsAtSeconds == null || premiumEndsAtSeconds > nowSeconds)

data class TrialResult(val activated: Boolean)
