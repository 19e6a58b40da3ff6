/*
 * Labels a visit's day: the schedule repository's label in schedule mode, otherwise the activity's
 * recent-day label.
 */
package us.dralemex.caregiver.ui

import us.dralemex.caregiver.data.Visit

internal class VisitDayLabel(private val activity: DayActivity) : (Visit) -> String {
    override fun invoke(v: Visit): String = if (activity.scheduleMode) activity.app.schedule.dayLabel(v) else activity.recentDayLabel(v)
}
