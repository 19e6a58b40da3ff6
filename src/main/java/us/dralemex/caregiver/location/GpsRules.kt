/*
 * Pure decisions on observation age, heartbeat and notice timing, and the outcome of a location
 * ping.
 */
package us.dralemex.caregiver.location

internal object GpsRules {
    internal enum class PingResult { ACKNOWLEDGED, RETRY, DROP }

    fun usableObservation(
        observedAt: Long, age: Long, now: Long, limit: Long
    ): Boolean = observedAt > 0 && observedAt <= now &&
        age in 0..limit

    /** Due after [minutes] since [last], or when the clock went backwards. */
    fun heartbeatDue(now: Long, last: Long, minutes: Int): Boolean =
        now < last || now - last >= minutes * 60_000L

    /**
     * Never due without a scheduled end; with minutes 60 it is due from one hour after that end
     * onward.
     */
    fun noticeDue(now: Long, scheduledEnd: Long?, minutes: Int): Boolean =
        scheduledEnd != null && now >= scheduledEnd + minutes * 60_000L

    fun pingResult(success: Boolean, code: String, permanent: Boolean): PingResult = when {
        success -> PingResult.ACKNOWLEDGED
        // Only a permanent failure with one of these codes drops the ping; anything else is
        // retried.
        permanent && code in setOf("not_owner", "outside_visit", "invalid") -> PingResult.DROP
        else -> PingResult.RETRY
    }
}
