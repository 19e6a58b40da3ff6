/*
 * Collects clock outcomes keyed by appointment and applies the one for this activity's
 * appointment. It may reset the signature and notes form after a clock-out save, then shows the
 * message, refreshes the visit and consumes the result.
 */
package us.dralemex.caregiver.ui

import kotlinx.coroutines.flow.FlowCollector

import us.dralemex.caregiver.location.ClockActions

internal class ClockOutResultHandler(
    private val activity: VisitActivity,
) : FlowCollector<Map<Long, ClockActions.Outcome>> {
    override suspend fun emit(value: Map<Long, ClockActions.Outcome>) {
        val r = value[activity.appointmentId]
        // Outcomes from another GPS owner, or arriving while the activity is finishing or
        // destroyed, return early and are left unconsumed.
        if (r == null || r.owner != activity.app.gps.owner()) return
        if (activity.isDestroyed || activity.isFinishing) return
        // The form resets only after an observed clock-out save, and only when the clock store
        // holds no request for this appointment.
        if (
            r.action == "clock_out" &&
            activity.observedClockOutSave &&
            activity.app.clocks.request(activity.appointmentId) == null
        ) {
            activity.observedClockOutSave = false
            activity.signaturePhoto = null
            activity.caregiverSignaturePhoto = null
            activity.ui.vClientSignature.clear()
            activity.ui.vCaregiverSignature.clear()
            activity.ui.vNotes.setText("")
            activity.wrapUpMode = false
            activity.showSignaturePhoto()
            activity.showCaregiverSignaturePhoto()
        }
        // The flag is cleared for every clock_out outcome, even when no reset happened.
        if (r.action == "clock_out") activity.observedClockOutSave = false
        activity.toast(r.message)
        activity.refreshVisit()
        activity.app.clocks.consumeResult(activity.appointmentId)
    }
}
