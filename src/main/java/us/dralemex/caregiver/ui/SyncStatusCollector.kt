package us.dralemex.caregiver.ui

import kotlinx.coroutines.flow.FlowCollector
import us.dralemex.caregiver.sync.OutboxSyncWorker

private class SyncStatusCollector(private val activity: DayActivity) : FlowCollector<OutboxSyncWorker.Status> {
    override suspend fun emit(s: OutboxSyncWorker.Status) {
        // Shows each status first, then runs refresh(false), in that order.
        activity.showSyncResult(s); activity.refresh(false)
    }
}
