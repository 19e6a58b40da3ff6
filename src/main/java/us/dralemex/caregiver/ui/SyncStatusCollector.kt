/*
 * Forwards sync statuses to the screens: on the day screen each status is shown and then the list
 * refreshed, while on the visit screen each status refreshes the visit.
 */
package us.dralemex.caregiver.ui

import kotlinx.coroutines.flow.FlowCollector
import us.dralemex.caregiver.sync.OutboxSyncWorker

internal class SyncStatusCollector(private val activity: DayActivity) : FlowCollector<OutboxSyncWorker.Status> {
    override suspend fun emit(s: OutboxSyncWorker.Status) {
        // The result is shown first, and only then is the list refreshed.
        activity.showSyncResult(s); activity.refresh(false)
    }
}

/** The Visit screen's counterpart: every sync status refreshes the visit (see [SyncStatusRefresher]). */
internal class VisitSyncStatusCollector(
    private val activity: VisitActivity,
) {
    /**
     * Suspends while the status flow is collected; cancelling the enclosing coroutine ends
     * collection.
     */
    suspend fun run() {
        activity.app.sync.status.collect(SyncStatusRefresher(activity))
    }
}
