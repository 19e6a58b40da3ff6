/*
 * Queues a break action for the activity's appointment, then keeps the stored break reference in
 * step with the edge that was queued.
 */
package us.dralemex.caregiver.ui

import org.json.JSONObject

internal class BreakEdgeEnqueue(
    private val activity: VisitActivity,
    private val action: String,
    private val payload: JSONObject,
) {
    fun run() {
        val breakRef = activity.app.shifts.enqueueReturningTime(
            activity.appointmentId,
            action,
            payload,
        )
        // Any action other than break_start clears the reference.
        if (action == "break_start") {
            activity.app.shifts.noteBreakStarted(activity.appointmentId, breakRef)
        } else {
            activity.app.shifts.clearBreakRef(activity.appointmentId)
        }
    }
}
