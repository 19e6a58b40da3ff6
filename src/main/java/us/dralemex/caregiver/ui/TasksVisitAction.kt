/*
 * Opens the tasks screen for a given visit through the day activity.
 */
package us.dralemex.caregiver.ui

import us.dralemex.caregiver.data.Visit

internal class TasksVisitAction(private val activity: DayActivity) : (Visit) -> Unit {
    override fun invoke(v: Visit) = activity.openVisitScreen(v, TasksActivity::class.java)
}
