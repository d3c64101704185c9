/*
 * Shared intent action strings and extra keys for starting and stopping the VPN and for its
 * state-change intents.
 */
package com.pelroto.vpn

const val ACTION_VPN_STATE_CHANGED = "com.pelroto.vpn.ACTION_VPN_STATE_CHANGED"
const val EXTRA_VPN_CONNECTED = "vpn_connected"
const val EXTRA_VPN_ERROR = "vpn_error"

const val ACTION_START_VPN = "com.pelroto.vpn.ACTION_START_VPN"
const val ACTION_STOP_VPN = "com.pelroto.vpn.ACTION_STOP_VPN"
