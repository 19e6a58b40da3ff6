/*
 * Returns the shift store's open break reference for this appointment, possibly null.
 */
package us.dralemex.caregiver.ui

internal class BreakEdgeOpenBreakRef(
    private val activity: VisitActivity,
) {
    fun run(): String? = activity.app.shifts.openBreakRef(activity.appointmentId)
}
