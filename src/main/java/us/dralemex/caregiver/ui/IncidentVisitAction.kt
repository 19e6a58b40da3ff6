/*
 * Opens the incident screen for a given visit through the day activity.
 */
package us.dralemex.caregiver.ui

import us.dralemex.caregiver.data.Visit

internal class IncidentVisitAction(private val activity: DayActivity) : (Visit) -> Unit {
    override fun invoke(v: Visit) = activity.openVisitScreen(v, IncidentActivity::class.java)
}
