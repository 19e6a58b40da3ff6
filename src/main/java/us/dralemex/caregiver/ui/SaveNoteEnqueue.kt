/*
 * Queues a note or meeting note with its GPS fix and text, passing the note draft key and
 * caregiver id, and returns the store's string result.
 */
package us.dralemex.caregiver.ui

import org.json.JSONObject

import us.dralemex.caregiver.location.LocationCapture

internal class SaveNoteEnqueue(
    private val activity: VisitActivity,
    private val meeting: Boolean,
    private val fix: LocationCapture.Fix,
    private val text: String,
    private val occurredAt: String,
) {
    fun run(): String {
        // put returns the same JSONObject, so note_text is added to the GPS payload itself.
        val payload = activity.gpsPayload(fix).put("note_text", text)
        return activity.app.shifts.enqueueWithNoteDraft(
            activity.appointmentId,
            if (meeting) "meeting_note" else "note",
            payload,
            occurredAt,
            text,
            activity.app.auth.caregiverId(),
            activity.noteDraftKey,
        )
    }
}
