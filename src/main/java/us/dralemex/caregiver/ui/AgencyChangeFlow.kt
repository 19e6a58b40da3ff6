/*
 * Gates an agency change on the strict pending count. Only a known count of zero or less opens the
 * confirm dialog, whose button wipes sign-in and the stored address off the main thread before
 * calling back. Every other outcome shows a refusal dialog and changes nothing.
 */
package us.dralemex.caregiver.ui

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.dralemex.caregiver.App
import us.dralemex.caregiver.location.CaptureIdentity
import us.dralemex.caregiver.network.AgencyAddress

/**
 * Asks before forgetting the current agency, and refuses while records the
 * office has not received are still on this phone or cannot be counted. The
 * agency data is cleared on the I/O dispatcher under the capture network lock.
 */
fun AppCompatActivity.requestCareConnectAgencyChange(
    app: App,
    onAgencyChanged: () -> Unit,
) {
    // Any exception from the strict count becomes null, so an unreadable list is told apart from
    // an empty one instead of being treated as zero.
    val pendingCount = runCatching { app.shifts.pendingCountStrict() }.getOrNull()
    if (pendingCount != null && pendingCount <= 0) {
        AlertDialog.Builder(this)
            .setTitle("Change agency?")
            .setMessage(
                "This phone will forget the current agency, its downloaded " +
                    "schedule and its offline sign-in. You will need a signal " +
                    "to set the new one up."
            )
            .setPositiveButton("Change agency") { _, _ ->
                lifecycleScope.launch {
                    withContext(Dispatchers.IO) {
                        // Holding this lock keeps the two clears from interleaving with other code
                        // that synchronizes on the same lock.
                        synchronized(CaptureIdentity.networkLock) {
                            app.auth.forgetEverythingForAgencyChange()
                            AgencyAddress.clear(this@requestCareConnectAgencyChange)
                        }
                    }
                    // Runs back on the lifecycle scope's main dispatcher only after both clears
                    // finish, and never runs if the scope is cancelled first.
                    onAgencyChanged()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
        // Returning here keeps the refusal dialog from also showing.
        return
    }
    // Null means the count threw; a positive count, say 3, is shown as the number of blocking
    // records.
    val message = if (pendingCount == null) {
        "This phone cannot read its list of unsent records, so the agency " +
            "will not be changed. Call the office."
    } else {
        "There are still $pendingCount record(s) on this phone that the office " +
            "has not received. They belong to the agency you are signed in to " +
            "now. Send them first, then you can change agency."
    }
    AlertDialog.Builder(this)
        .setTitle("Cannot change agency yet")
        .setMessage(message)
        .setPositiveButton("OK", null)
        .show()
}
