package us.dralemex.caregiver.network

/**
 * Decides whether the app may submit a password attempt now: not before [allowed]'s `retryAfter`,
 * and not within a minute of the last attempt.
 */
object LoginRetryPolicy {
    private const val INTERVAL_MILLIS = 60_000L

    fun allowed(now: Long, last: Long, retryAfter: Long): Boolean {
        if (now < retryAfter) return false
        return last == 0L || now - last !in 0 until INTERVAL_MILLIS
    }
}
