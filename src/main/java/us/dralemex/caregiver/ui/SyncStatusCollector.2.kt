package us.dralemex.caregiver.ui

internal class SyncStatusCollector(
    private val activity: VisitActivity,
) {
    /**
     * Suspends while collecting and returns only if the flow completes.
     */
    suspend fun run() {
        activity.app.sync.status.collect(SyncStatusRefresher(activity))
    }
}
