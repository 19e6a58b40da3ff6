package us.dralemex.caregiver.sync

import us.dralemex.caregiver.data.TransportStateFold

internal object OutboxResultRules {
    // Clock-out refusal codes that concern the transport facts of the shift.
    val CLOCK_OUT_TRANSPORT_REFUSALS = setOf("transport_clock_out_before_arrival", "transport_leg_active")

    fun isTransport(action: String): Boolean = TransportStateFold.isTransport(action)

    // The caregiver-readable text for one of those refusals.
    fun clockOutRefusalNotice(code: String): String =
        if (code == "transport_leg_active")
            "Your visit was not finished: you are on transport. Tap ARRIVED — CLOCK IN first, " +
                "then complete the visit. The office has a copy."
        else
            "This clock-out time is before you arrived from transport, so it was not used. " +
                "The office has a copy. Complete the visit again when you are done."

    // What to do with a clock-out reply that carried a transport refusal. The code arrives from
    // either the error slot (failed reply) or the preservedRefusal slot (successful reply).
    sealed class ClockOutVerdict {
        /** The clock-out was accepted; the notice explains the preserved refusal. */
        data class ReleaseKeepOpen(val notice: String) : ClockOutVerdict()
        /** The clock-out was refused and needs review. */
        data class NeedsReview(val reason: String) : ClockOutVerdict()
    }

    /** The verdict for the code this reply carried, or null when the reply is not a
     *  transport refusal and the ordinary clocked-out path applies. */
    fun classifyClockOut(success: Boolean, error: String, preservedRefusal: String?): ClockOutVerdict? {
        // A blank preservedRefusal counts as none, so it never yields a verdict.
        val preserved = preservedRefusal?.takeIf { it.isNotBlank() }
        // On success only the preservedRefusal slot is read; the error slot is ignored.
        if (success && preserved != null && preserved in CLOCK_OUT_TRANSPORT_REFUSALS)
            return ClockOutVerdict.ReleaseKeepOpen(clockOutRefusalNotice(preserved))
        // Failed replies with any other error return null, as do successes without a listed
        // refusal.
        if (!success && error in CLOCK_OUT_TRANSPORT_REFUSALS)
            return ClockOutVerdict.NeedsReview(clockOutRefusalNotice(error) + " It is kept on this phone.")
        return null
    }

    // Trims whitespace and trailing periods so the text can be embedded in a sentence;
    // null when nothing is left.
    private fun plain(text: String?): String? =
        text?.trim()?.trimEnd('.')?.trim()?.takeIf { it.isNotEmpty() }

    // Caregiver-readable text for a transport refusal.
    fun refusalNotice(code: String, message: String?): String = when (code) {
        "transport_visit_billed" ->
            "This visit was already finished when your transport was sent. The office has it and " +
                "will add it if it is right."
        "transport_visit_closed" ->
            "This visit was already finished when your transport was sent. The office has it and " +
                "will add it if it is right."
        "transport_leg_mismatch" ->
            "Arrival was already recorded."
        "transport_segment_open" ->
            "Arrival was already recorded."
        "transport_clock_in_unfinished" ->
            "Your clock-in isn't fully saved yet. Try again in a minute. If this keeps happening, call the office."
        else ->
            "Transport was not recorded: ${plain(message) ?: "the office could not accept it"}. " +
                "The office has a copy."
    }

    // The server's reply to a sent outbox row.
    data class Answer(
        val success: Boolean,
        val error: String = "",
        val permanent: Boolean? = null,
        val expiredPreserved: Boolean = false,
        val preservedRefusal: String? = null,
        val message: String? = null,
        val outcome: String? = null,
    )

    // What to do with a transport row after the server answered.
    sealed class Verdict {
        /** Remove the row; applied tells whether the event took effect, notice explains a preserved refusal. */
        data class Delete(val applied: Boolean, val notice: String?) : Verdict()
        /** Keep the row on the phone and flag it for review. */
        data class NeedsReview(val reason: String) : Verdict()
        /** Keep the row and send it again later. */
        data class Retry(val reason: String) : Verdict()
    }

    fun classifyTransport(a: Answer): Verdict = when {
        a.success -> {
            // A blank refusal counts as none. applied needs both outcome "applied" and no refusal,
            // so a success with any other outcome is deleted as not applied.
            val refusal = a.preservedRefusal?.takeIf { it.isNotBlank() }
            Verdict.Delete(
                applied = a.outcome == "applied" && refusal == null,
                notice = refusal?.let { refusalNotice(it, a.message) },
            )
        }
        // Only an explicit true is permanent; null or false falls through to Retry.
        a.permanent == true -> {
            // message wins over error. plain drops the trailing period so the sentence ends once:
            // message "Visit closed." gives "...by the office: Visit closed. It is kept...".
            val reason = plain(a.message) ?: plain(a.error) ?: "no reason was given"
            Verdict.NeedsReview(
                "Transport was not accepted by the office: $reason. " +
                    "It is kept on this phone. Call the office.",
            )
        }
        else -> Verdict.Retry(a.error.ifBlank { "The office could not accept this yet." })
    }

    /** Age after which a queued transport event counts as expired: one week. */
    const val EXPIRED_AFTER_MS = 7L * 24 * 60 * 60 * 1000 // 604_800_000

    /**
     * Strictly older than a week: at exactly 604_800_000 ms it is not expired. Non-transport
     * actions never expire, and a createdAtMs after nowMs gives a negative age.
     */
    fun expired(action: String, createdAtMs: Long, nowMs: Long): Boolean =
        isTransport(action) && nowMs - createdAtMs > EXPIRED_AFTER_MS

    /** A row older than one minute is treated as having been queued while offline. */
    const val WAS_ONLINE_MS = 60_000L

    /**
     * A row exactly one minute old still counts as online.
     */
    fun wasOffline(createdAtMs: Long, nowMs: Long): Boolean = nowMs - createdAtMs > WAS_ONLINE_MS

    /**
     * Keeps transport events for a visit in order within one drain pass: once a transport
     * event for a visit is left pending, later rows for that visit are skipped for this pass.
     */
    class VisitOrderGate(private val transportVisits: Set<Long>) {
        /**
         * Holds are never released, so a held visit stays skipped for the gate's whole lifetime.
         */
        private val held = LinkedHashSet<Long>()
        fun shouldSkip(appointmentId: Long): Boolean = appointmentId in held
        fun leftPending(appointmentId: Long) {
            // Visits outside transportVisits are never held, so their rows keep being sent.
            if (appointmentId in transportVisits) held.add(appointmentId)
        }
    }
}
