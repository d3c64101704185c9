package com.pelroto.vpn.account

/** What kind of failure occurred. */
enum class FailureKind { NETWORK, UNAUTHORIZED, CONFLICT, NOT_FOUND, SERVER, HTTP, PARSE }
