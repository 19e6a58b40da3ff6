/*
 * Loads today's visits from the schedule repository, passing the shift repository along.
 */
package us.dralemex.caregiver.ui

import us.dralemex.caregiver.data.Visit

internal suspend fun DayActivity.loadVisits(): List<Visit> = app.schedule.today(app.shifts)
