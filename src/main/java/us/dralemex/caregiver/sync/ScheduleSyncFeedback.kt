/*
 * Builds the caregiver-facing sync status text: a short schedule line, and a fuller message
 * joining the outbox result text with the schedule download outcome. Both show the time through
 * updatedAt, which falls back to "never" when no time is known.
 */
package us.dralemex.caregiver.sync

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ScheduleSyncFeedback {
    const val ALL_SENT = "Everything on this phone has reached the office."

    fun updatedAt(time: Long?): String =
        time?.let { SimpleDateFormat("EEE, MMM d, h:mm a", Locale.getDefault()).format(Date(it)) }
            ?: "never"

    fun line(time: Long?, failed: Boolean): String =
        if (failed) "Could not update — last updated ${updatedAt(time)}"
        else "Schedule updated ${updatedAt(time)}"

    fun message(
        outboxMessage: String,
        download: Download,
        time: Long?,
    ): String = when (download) {
        Download.FAILED -> buildString {
            // The outbox text is dropped when it equals ALL_SENT, so a failed download isn't
            // preceded by a message that everything reached the office.
            if (outboxMessage != ALL_SENT) append(outboxMessage).append(' ')
            append("Could not update the schedule from the office. ")
            append("Your schedule was NOT updated. It was last updated ")
            append(updatedAt(time))
            append(". Try again where you have internet, or call the office.")
        }
        // Outbox text that already starts with the sign-in notice is returned as is, so the notice
        // isn't repeated.
        Download.UNAUTHORIZED ->
            if (outboxMessage.startsWith("Sign in required")) outboxMessage
            else "$outboxMessage Sign in required to sync. Your saved work is safe on this phone."
        Download.THROTTLED -> "$outboxMessage Schedule last updated ${updatedAt(time)}."
        else -> outboxMessage
    }

    enum class Download { UPDATED, FAILED, UNAUTHORIZED, THROTTLED, NOT_ATTEMPTED }
}
