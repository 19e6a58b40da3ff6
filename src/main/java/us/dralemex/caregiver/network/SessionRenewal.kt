package us.dralemex.caregiver.network

/**
 * Counts session generations and runs one renewal at a time under [lock].
 *
 * A request sent under an older generation than the current one lost its session before a later
 * renewal or sign-in, so it is simply sent again.
 */
class SessionRenewal(private val lock: Any) {
    @Volatile
    var generation: Long = 0L
        private set

    /** A fresh sign-in starts a new generation. */
    fun signedIn() {
        synchronized(lock) { generation++ }
    }

    /**
     * Returns true when the request sent under [sentGeneration] may be sent again: another renewal
     * already happened, or [block] renewed the session. Each [budget] allows one renewal.
     */
    fun recover(sentGeneration: Long, budget: RecoveryBudget, block: () -> Boolean): Boolean =
        synchronized(lock) {
            if (generation != sentGeneration) return true
            if (!budget.claim()) return false
            block().also { if (it) generation++ }
        }
}
