/*
 * Carries a visit's transport flags, the state of its open leg, and its last trip times as
 * strings.
 */
package us.dralemex.caregiver.data

data class VisitTransport(
    val enabled: Boolean,
    val vaReminder: Boolean,
    val open: Boolean,
    val legId: Long?,
    val since: String?,
    val startEventId: String?,
    val lastTripStart: String?,
    val lastTripEnd: String?,
)
