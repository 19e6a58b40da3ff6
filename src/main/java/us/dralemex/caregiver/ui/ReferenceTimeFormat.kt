/*
 * Turns UTC timestamps from reference data into display text through
 * ScheduleRepository.formatUtcTimestamp. Message times fall back to fixed text when formatting
 * fails, while meeting times fall back to the raw string.
 */
package us.dralemex.caregiver.ui

import org.json.JSONObject

import us.dralemex.caregiver.data.ReferenceRepository
import us.dralemex.caregiver.data.ScheduleRepository

internal fun formatMessageTime(schedule: ScheduleRepository, raw: String?): String =
    schedule.formatUtcTimestamp(raw, "MMM d, h:mm a") ?: "Time unavailable"

internal fun formatMeetingTime(schedule: ScheduleRepository, meeting: JSONObject): String {
    val raw = ReferenceRepository.text(meeting, "scheduled_start") ?: return "Time unavailable"
    return schedule.formatUtcTimestamp(raw, "EEE, MMM d 'at' h:mm a") ?: raw
}
