/*
 * Holds one queued record as an immutable data class, with state and action kept as plain strings
 * whose known values are the companion constants. needsReviewMessage reads lastError from these
 * records to build its reasons.
 */
package us.dralemex.caregiver.data

data class QueuedOperation(
    val id: Long,
    val operationUuid: String,
    val deviceSequence: Long,
    val appointmentId: Long,
    val action: String,
    val occurredAtUtc: String,
    val payloadJson: String,
    val state: String,                 // pending | needs_review
    val attempts: Int,
    val lastError: String?,
    val createdAt: Long,
) {
    /**
     * Because the fields are plain String, nothing in this type rejects a value outside these
     * constants.
     */
    companion object {
        const val STATE_PENDING = "pending"
        const val STATE_NEEDS_REVIEW = "needs_review"

        const val ACTION_CLOCK_IN = "clock_in"
        const val ACTION_BREAK_START = "break_start"
        const val ACTION_BREAK_END = "break_end"
        const val ACTION_NOTE = "note"
        const val ACTION_MEETING_NOTE = "meeting_note"
        const val ACTION_INCIDENT = "incident"
        const val ACTION_INCIDENT_ATTACHMENT = "incident_attachment"
        const val ACTION_TASK_UPDATE = "task_update"
        const val ACTION_CLOCK_OUT = "clock_out"
        const val ACTION_TRANSPORT_START = "transport_start"
        const val ACTION_TRANSPORT_ARRIVE = "transport_arrive"
    }
}
