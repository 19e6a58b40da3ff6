/*
 * Looks up a visit id's local state in the app's shift repository, exposed as a plain function.
 */
package us.dralemex.caregiver.ui

import us.dralemex.caregiver.data.ShiftRepository

internal class LocalVisitStateLookup(private val activity: DayActivity) : (Long) -> ShiftRepository.LocalVisitState {
    override fun invoke(id: Long): ShiftRepository.LocalVisitState = activity.app.shifts.localState(id)
}
