/*
 * Opens a visit through the day activity when invoked as a visit callback.
 */
package us.dralemex.caregiver.ui

import us.dralemex.caregiver.data.Visit

internal class OpenVisitAction(private val activity: DayActivity) : (Visit) -> Unit {
    override fun invoke(v: Visit) = activity.openVisit(v)
}
