/*
 * Refreshes the visit on every outbox sync status emission, whatever the status value.
 */
package us.dralemex.caregiver.ui

import kotlinx.coroutines.flow.FlowCollector

import us.dralemex.caregiver.sync.OutboxSyncWorker

internal class SyncStatusRefresher(
    private val activity: VisitActivity,
) : FlowCollector<OutboxSyncWorker.Status> {
    override suspend fun emit(value: OutboxSyncWorker.Status) {
        activity.refreshVisit()
    }
}
