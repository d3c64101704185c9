/*
 * Lets only one premium refresh run at a time. A request made during a run is merged into a single
 * rerun, and sequence numbers mark results from superseded runs as stale.
 */
package com.pelroto.vpn.account

/** Thread-safe single-flight guard with a queued rerun for overlapping requests. */
class PremiumRefreshGate {
    private var sequence = 0L
    private var inFlight: Long? = null
    private var queued = false

    @Synchronized
    fun request(): Long? {
        sequence += 1
        if (inFlight != null) {
            queued = true
            return null
        }
        inFlight = sequence
        return sequence
    }

    @Synchronized
    fun isCurrent(token: Long): Boolean {
        val active = inFlight ?: return false
        // A later request or cancel() raises sequence. For example, request() returns 1, a second
        // request() makes sequence 2, and then isCurrent(1) is false; complete(1) then starts run
        // 3.
        return active == token && sequence == token
    }

    @Synchronized
    fun complete(token: Long): Long? {
        if (inFlight != token) return null
        if (queued) {
            queued = false
            sequence += 1
            inFlight = sequence
            return sequence
        }
        inFlight = null
        return null
    }

    @Synchronized
    fun cancel() {
        sequence += 1
        inFlight = null
        queued = false
    }
}
