/*
 * Sets observedClockOutSave on each emission while a clock-out save is in progress, so
 * ClockOutResultHandler can later reset the form.
 */
package us.dralemex.caregiver.ui

import kotlinx.coroutines.flow.FlowCollector

internal class ClockOutSaveObserver(
    private val activity: VisitActivity,
) : FlowCollector<Map<Long, String>> {
    override suspend fun emit(value: Map<Long, String>) {
        if (activity.clockOutSaving) activity.observedClockOutSave = true
        activity.refreshButtons()
    }
}
