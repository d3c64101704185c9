/*
 * Holds one order's id, recovery token, checkout URL and test flag.
 */
package com.pelroto.vpn.account

data class Checkout(
    val orderId: String,
    val recoveryToken: String,
    val checkoutUrl: String,
    val isTest: Boolean
)
