/*
 * Returns null in schedule mode, otherwise the schedule repository's dashboard snapshot.
 */
package us.dralemex.caregiver.ui

import us.dralemex.caregiver.data.ScheduleRepository

internal suspend fun DayActivity.loadDashboardSnapshot(): ScheduleRepository.DashboardSnapshot? =
    if (scheduleMode) null else app.schedule.dashboardSnapshot()
