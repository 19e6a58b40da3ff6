/*
 * Collects the app's sync status flow, passing each status to a SyncStatusCollector for this
 * activity.
 */
package us.dralemex.caregiver.ui

internal suspend fun DayActivity.observeSyncStatus() {
    app.sync.status.collect(SyncStatusCollector(this))
}
