/*
 * Discards a needs-review operation on the IO dispatcher, clears the old sync message, refreshes
 * unsent status, and rechecks update safety only if something was discarded.
 */
package us.dralemex.caregiver.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SettingsActivity.discardReviewed(item: SettingsActivity.NeedsReviewItem) {
        val discarded = withContext(Dispatchers.IO) {
            app.shifts.discardNeedsReview(item.operation.id)
        }
        syncResultMessage = null
        refreshUnsent()
        if (discarded) refreshUpdateSafety()
    }
