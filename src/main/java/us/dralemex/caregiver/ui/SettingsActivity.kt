/*
 * Runs the Settings screen: app update checks and installs, the agency address and keep-signed-in
 * switch, problem reports, the list of unsent records with discard for refused ones, and a manual
 * sync. Three flags, checking, updating and syncing, keep these flows from overlapping, and
 * setUpdateControlsBusy works out which buttons are enabled from them. An update moves through
 * checkForUpdates, refreshUpdateSafety and showSafetyDecision, then prepareUpdate, the install
 * permission screen, startUpdateAfterSafetyCheck and downloadAndInstall, and onResume squares the
 * screen with the installer's state. Each refreshUnsent loads the unsent status off the main
 * thread and shows it, and syncOnline leaves its message in syncResultMessage so that the next
 * refresh shows it once.
 */
package us.dralemex.caregiver.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.dralemex.caregiver.App
import us.dralemex.caregiver.BuildConfig
import us.dralemex.caregiver.R
import us.dralemex.caregiver.data.QueuedOperation
import us.dralemex.caregiver.data.needsReviewMessage
import us.dralemex.caregiver.databinding.ActivitySettingsBinding
import us.dralemex.caregiver.databinding.ItemSettingsNeedsReviewBinding
import us.dralemex.caregiver.location.LocationActivity
import us.dralemex.caregiver.network.AgencyAddress
import us.dralemex.caregiver.sync.ScheduleSyncFeedback
import us.dralemex.caregiver.update.UpdateChecker
import us.dralemex.caregiver.update.UpdateDownloadFlow
import us.dralemex.caregiver.update.UpdateInstaller
import us.dralemex.caregiver.update.UpdateRecoveryPrompt
import us.dralemex.caregiver.update.UpdateSafety

/** Phone settings: update checks, agency details, unsent records and sync. */
class SettingsActivity : LocationActivity() {
    /**
     * Resolved lazily, so the application object is read and cast only when first needed.
     */
    internal val app by lazy { application as App }
    internal val checker by lazy { UpdateChecker(this) }
    internal lateinit var ui: ActivitySettingsBinding
    /**
     * Set only when checkForUpdates gets an Update result, and cleared on Current or Failed. While
     * it is null, Update now stays hidden and a tap on it runs a fresh check.
     */
    internal var availableUpdate: UpdateChecker.Available? = null
    /**
     * Stops checks from overlapping. setUpdateControlsBusy also reads it, so ending an update does
     * not re-enable Check while a check is running.
     */
    private var checking = false
    /**
     * True from the moment an update is prepared until it is blocked, fails or the installer
     * reports back. While it is set, checks, syncs and new safety refreshes do nothing.
     */
    internal var updating = false
    /**
     * Raised by one on every refreshUpdateSafety launch, and the new value is passed with the
     * update to refreshSafetyDecision.
     */
    internal var safetyCheckNumber = 0
    private var syncing = false
    /**
     * Written by syncOnline and read then cleared by refreshUnsent, so a sync result replaces the
     * unsent count exactly once.
     */
    internal var syncResultMessage: String? = null
    /**
     * A one-shot flag: it is cleared after the first scroll, so later refreshes do not jump the
     * page again.
     */
    private var scrollToNeedsReview = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(ui.root)

        // Only needsReviewIntent sets this extra. Any other launch gets the default, false.
        scrollToNeedsReview = intent.getBooleanExtra(EXTRA_SHOW_NEEDS_REVIEW, false)

        bindCareConnectHeader(ui.settingsHeader, app, "Settings",
            "App and phone preferences", R.drawable.ic_settings_24)
        ui.settingsVersionName.text = BuildConfig.VERSION_NAME
        ui.settingsVersionCode.text = BuildConfig.VERSION_CODE.toString()
        ui.settingsBuildDate.text = BuildConfig.BUILD_DATE

        bindAgencyAddress()
        // The saved state is applied before the listener is attached, so setting it does not fire
        // the listener and write the same value back.
        ui.settingsKeepSignedIn.isChecked = app.auth.autoSignInEnabled()
        ui.settingsKeepSignedIn.setOnCheckedChangeListener { _, enabled ->
            app.auth.setAutoSignInEnabled(enabled)
        }

        ui.settingsCheckUpdate.setOnClickListener { checkForUpdates() }
        ui.settingsUpdateNow.setOnClickListener {
            // With no known update, the button runs the check again instead of preparing an
            // install.
            if (availableUpdate == null) checkForUpdates() else prepareUpdate()
        }

        // Create the recovery prompt while the activity is being set up.
        recovery

        ui.settingsProblemReport.setOnClickListener {
            // The button is disabled before the report is started. This listener re-enables it
            // only when manual throws right away; otherwise it stays disabled here.
            ui.settingsProblemReport.isEnabled = false
            ui.settingsProblemResult.text = "Saving problem report…"
            try {
                app.problems.manual(problemResultWriter())
            } catch (e: Throwable) {
                ui.settingsProblemReport.isEnabled = true
                ui.settingsProblemResult.text =
                    "Could not save the problem report. Please try again."
            }
        }
        ui.settingsSync.setOnClickListener { syncOnline() }
        ui.settingsChangeAgency.setOnClickListener {
            requestCareConnectAgencyChange(app) { bindAgencyAddress() }
        }
    }

    override fun onResume() {
        super.onResume()
        bindAgencyAddress()
        refreshUnsent()
        // Consume the installer's returned result before deciding whether
        // Settings is idle.
        val installMessage = UpdateInstaller.consumeLastMessage(this)
        // The installer's message is read and cleared before the pending check below, so a
        // finished install unlocks the controls, but an install that is still pending locks them
        // again.
        if (installMessage != null) {
            updating = false
            setUpdateControlsBusy(false)
            ui.settingsUpdateProgress.visibility = View.GONE
            ui.settingsUpdateProgressText.visibility = View.GONE
            ui.settingsUpdateResult.text = installMessage
        }
        // Three cases: an install still pending locks the controls; no pending install and no
        // download running unlocks them and checks safety again; a download still running leaves
        // the screen as downloadAndInstall set it.
        if (UpdateInstaller.isInstallPending(this)) {
            // Android's installer is still pending; keep the update controls
            // locked and the reminder visible.
            updating = true
            setUpdateControlsBusy(true)
            ui.settingsUpdateNow.visibility = View.GONE
            ui.settingsUpdateProgress.visibility = View.GONE
            ui.settingsUpdateProgressText.text = UpdateDownloadFlow.WAITING
            ui.settingsUpdateProgressText.visibility = View.VISIBLE
            recovery.show()
        } else if (!UpdateDownloadFlow.busy) {
            updating = false
            setUpdateControlsBusy(false)
            ui.settingsUpdateProgress.visibility = View.GONE
            ui.settingsUpdateProgressText.visibility = View.GONE
            // Recheck update safety whenever Settings becomes visible.
            if (availableUpdate != null) refreshUpdateSafety()
        }
    }

    private fun bindAgencyAddress() {
        ui.settingsAgencyAddress.text =
            AgencyAddress.current(this) ?: "No agency web address is set"
    }

    /**
     * Touched in onCreate, so the prompt is built during setup and not on first use inside a
     * coroutine.
     */
    private val recovery by lazy {
        UpdateRecoveryPrompt(this, recoveryMessageHandler())
    }

    private fun checkForUpdates() {
        // Does nothing while a check or an update is running. Update now and the safety note are
        // hidden until the new result arrives.
        if (checking || updating) return
        checking = true
        ui.settingsCheckUpdate.isEnabled = false
        ui.settingsUpdateNow.visibility = View.GONE
        ui.settingsUpdateSafety.visibility = View.GONE
        ui.settingsUpdateResult.text = "Checking for updates…"
        lifecycleScope.launch {
            // The check runs on the IO dispatcher. The rest of the block resumes on the main
            // thread that lifecycleScope uses, so it can touch views.
            val result = withContext(Dispatchers.IO) { checkForUpdatesResult() }
            checking = false
            ui.settingsCheckUpdate.isEnabled = true
            // Update now is not shown directly for an Update result; it appears only through
            // showSafetyDecision after the safety refresh.
            when (result) {
                UpdateChecker.CheckResult.Current -> {
                    availableUpdate = null
                    ui.settingsUpdateResult.text = "You have the latest version"
                    ui.settingsUpdateNow.visibility = View.GONE
                }
                is UpdateChecker.CheckResult.Update -> {
                    availableUpdate = result.available
                    ui.settingsUpdateResult.text = "Version ${result.available.versionName} is available"
                    refreshUpdateSafety()
                }
                UpdateChecker.CheckResult.Failed -> {
                    availableUpdate = null
                    ui.settingsUpdateResult.text =
                        "Could not check for updates. Check the connection and try again."
                    ui.settingsUpdateNow.visibility = View.GONE
                }
            }
        }
    }

    internal fun refreshUpdateSafety() {
        // With no update the button is hidden. While an update is running the method returns
        // without touching the screen, so the running update keeps its locks.
        val update = availableUpdate ?: run {
            ui.settingsUpdateNow.visibility = View.GONE
            return
        }
        if (updating) return
        // Pre-increment: the first refresh passes 1, the next one 2, and so on.
        val check = ++safetyCheckNumber
        lifecycleScope.launch { refreshSafetyDecision(check, update) }
    }

    internal fun showSafetyDecision(decision: UpdateSafety.Decision) {
        // Allowed shows Update now only when an update is known and none is running. Blocked shows
        // its plainMessage and hides the button. Any other decision leaves the screen as it is.
        if (decision == UpdateSafety.Decision.Allowed) {
            ui.settingsUpdateSafety.visibility = View.GONE
            ui.settingsUpdateNow.visibility =
                if (availableUpdate == null || updating) View.GONE else View.VISIBLE
        } else if (decision is UpdateSafety.Decision.Blocked) {
            ui.settingsUpdateSafety.text = decision.plainMessage
            ui.settingsUpdateSafety.visibility = View.VISIBLE
            ui.settingsUpdateNow.visibility = View.GONE
        }
    }

    private fun prepareUpdate() {
        val update = availableUpdate ?: return
        // updating is set before the coroutine starts, so a second tap returns here.
        if (updating) return
        updating = true
        setUpdateControlsBusy(true)
        ui.settingsUpdateNow.visibility = View.GONE
        lifecycleScope.launch {
            // Safety is checked first on the IO dispatcher. A Blocked decision undoes the lock and
            // shows why.
            val safety = withContext(Dispatchers.IO) { evaluateUpdateSafety() }
            if (safety is UpdateSafety.Decision.Blocked) {
                updating = false
                setUpdateControlsBusy(false)
                showSafetyDecision(safety)
                return@launch
            }
            // Without install permission, the system page for this package opens, and
            // requestInstallPermission handles the return. updating stays true while the caregiver
            // is on that page.
            if (!packageManager.canRequestPackageInstalls()) {
                ui.settingsUpdateSafety.text =
                    "Allow CareConnect to install its verified update, then return here."
                ui.settingsUpdateSafety.visibility = View.VISIBLE
                val settings = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName"),
                )
                try {
                    requestInstallPermission.launch(settings)
                } catch (e: Throwable) {
                    updating = false
                    setUpdateControlsBusy(false)
                    ui.settingsUpdateSafety.text =
                        "Android could not open the install permission. Call the office."
                }
            } else {
                startUpdateAfterSafetyCheck(update)
            }
        }
    }

    /**
     * Registered as a property initializer, so it is set up while the activity is constructed,
     * before it starts, as registerForActivityResult needs.
     */
    private val requestInstallPermission =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Permission is read again on return. If it was granted, the flow goes on with
            // whatever update is stored at that moment.
            if (packageManager.canRequestPackageInstalls()) {
                availableUpdate?.let { startUpdateAfterSafetyCheck(it) }
            } else {
                ui.settingsUpdateSafety.text =
                    "CareConnect is not allowed to install its update. You can allow it and try again."
                ui.settingsUpdateSafety.visibility = View.VISIBLE
                updating = false
                setUpdateControlsBusy(false)
                // After a refusal, Update now comes back only if an update is still known, so the
                // caregiver can try again.
                ui.settingsUpdateNow.visibility = if (availableUpdate == null) View.GONE else View.VISIBLE
            }
        }

    private fun startUpdateAfterSafetyCheck(update: UpdateChecker.Available) {
        lifecycleScope.launch {
            // Safety is evaluated again here, since the permission page may have been open for
            // some time since the check in prepareUpdate.
            val safety = withContext(Dispatchers.IO) { evaluateUpdateSafety() }
            if (safety is UpdateSafety.Decision.Blocked) {
                updating = false
                setUpdateControlsBusy(false)
                showSafetyDecision(safety)
                return@launch
            }
            downloadAndInstall(update)
        }
    }

    private suspend fun downloadAndInstall(update: UpdateChecker.Available) {
        // Unlocks everything and then refreshes safety. That refresh runs because updating is
        // already false when it is called.
        fun resetUi() {
            updating = false
            setUpdateControlsBusy(false)
            ui.settingsUpdateProgress.visibility = View.GONE
            ui.settingsUpdateProgressText.visibility = View.GONE
            if (availableUpdate != null) refreshUpdateSafety()
        }
        updating = true
        setUpdateControlsBusy(true)
        ui.settingsUpdateSafety.visibility = View.GONE
        ui.settingsUpdateNow.visibility = View.GONE
        // Once the update is handed to Android, the controls stay locked.
        var submitted = false
        try {
            when (val result = UpdateDownloadFlow.run(
                app = app,
                update = update,
                foreground = { !isFinishing && !isDestroyed && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) },
                progress = { message, percent ->
                    ui.settingsUpdateProgress.isIndeterminate = percent == null
                    if (percent != null) {
                        ui.settingsUpdateProgress.progress = percent
                    }
                    ui.settingsUpdateProgress.visibility =
                        if (message == UpdateDownloadFlow.WAITING) View.GONE else View.VISIBLE
                    ui.settingsUpdateProgressText.text = message
                    ui.settingsUpdateProgressText.visibility = View.VISIBLE
                },
            )) {
                UpdateDownloadFlow.Result.Submitted -> {
                    // Skipping the reset keeps the controls locked until onResume sees the
                    // installer's result or pending state.
                    submitted = true
                    recovery.show()
                    ui.settingsUpdateResult.text =
                        "Version ${update.versionName} is ready to install"
                }
                is UpdateDownloadFlow.Result.Blocked -> {
                    showSafetyDecision(result.decision)
                }
                UpdateDownloadFlow.Result.Failed -> ui.settingsUpdateResult.text =
                    UpdateDownloadFlow.FAILURE
                UpdateDownloadFlow.Result.Busy -> {
                    // The text depends on whether the installer already has an install pending or
                    // a download is still being prepared. In both cases the recovery prompt is
                    // shown.
                    ui.settingsUpdateResult.text = if (UpdateInstaller.isInstallPending(this@SettingsActivity)) {
                        UpdateDownloadFlow.WAITING
                    } else {
                        UpdateDownloadFlow.PREPARING
                    }
                    recovery.show()
                }
                // Nothing is shown here, but the finally block still unlocks the screen.
                UpdateDownloadFlow.Result.LeftScreen -> Unit
            }
        } finally {
            // Also runs when the flow throws or the coroutine is cancelled, so only a submitted
            // update leaves the controls locked.
            if (!submitted) resetUi()
        }
    }

    internal fun setUpdateControlsBusy(busy: Boolean) {
        // Each button also keeps its own flow's flag. With busy false and syncing true, for
        // example, Sync stays disabled.
        ui.settingsCheckUpdate.isEnabled = !busy && !checking
        // Lock the other settings while an update is running.
        ui.settingsChangeAgency.isEnabled = !busy
        ui.settingsKeepSignedIn.isEnabled = !busy
        ui.settingsSync.isEnabled = !busy && !syncing
        ui.settingsUpdateNow.isEnabled = !busy
    }

    internal fun refreshUnsent() {
        // The last sync result is shown once, then cleared.
        val latestSyncMessage = syncResultMessage
        // The message is taken and cleared before the launch, so the next call shows the normal
        // count even if this load is still running.
        syncResultMessage = null
        lifecycleScope.launch {
            val status = withContext(Dispatchers.IO) { loadUnsentStatus() }
            val count = status.count
            // Checked in order: a sync message, an unreadable count (null), zero, needs-review
            // items, then the plain count. With count 3 and no review items, the text reads "3
            // record(s) have not reached the office yet…".
            ui.settingsUnsentStatus.text = when {
                latestSyncMessage != null -> latestSyncMessage
                count == null -> "This phone cannot read its list of unsent records. Call the office."
                count == 0 -> ScheduleSyncFeedback.ALL_SENT
                status.review.isNotEmpty() ->
                    needsReviewMessage(status.review.map { it.operation })
                else -> "$count record(s) have not reached the office yet. They are safe on this phone."
            }
            // The review rows are rebuilt whatever the status text says, including when a sync
            // message is shown.
            showNeedsReview(status.review)
        }
    }

    private fun showNeedsReview(items: List<NeedsReviewItem>) {
        // The list is rebuilt from scratch on each call, and the section is hidden when there is
        // nothing to review.
        ui.settingsNeedsReviewItems.removeAllViews()
        ui.settingsNeedsReviewSection.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        items.forEach { item ->
            val row = ItemSettingsNeedsReviewBinding.inflate(
                layoutInflater,
                ui.settingsNeedsReviewItems,
                false,
            )
            row.needsReviewRecord.text = actionLabel(item.operation.action)
            row.needsReviewVisit.text = "Visit: ${item.visit}"
            row.needsReviewHappened.text = "When it happened: ${item.happened}"
            row.needsReviewReason.text = "The office said: ${item.reason}"
            row.needsReviewDiscard.setOnClickListener { confirmDiscard(item) }
            ui.settingsNeedsReviewItems.addView(row.root)
        }
        // The scroll is posted so it runs after layout has given the section its top position.
        // With no items, the flag is kept for a later refresh.
        if (items.isNotEmpty() && scrollToNeedsReview) {
            scrollToNeedsReview = false
            ui.settingsNeedsReviewSection.post {
                ui.settingsScroll.smoothScrollTo(0, ui.settingsNeedsReviewSection.top)
            }
        }
    }

    private fun confirmDiscard(item: NeedsReviewItem) {
        // A record is discarded only from the positive button. The negative button has no
        // listener, so it only closes the dialog.
        AlertDialog.Builder(this)
            .setTitle("Discard this record?")
            .setMessage(
                "The office refused this record and it can never be sent. " +
                    "Discarding it removes it from this phone for good. " +
                    "Only do this if the office has told you to.\n\n" +
                    "The office said: ${item.reason}"
            )
            .setPositiveButton("Discard") { _, _ ->
                lifecycleScope.launch { discardReviewed(item) }
            }
            .setNegativeButton("Keep it", null)
            .show()
    }

    /**
     * Holds the display text for one refused record. The label comes from operation.action.
     */
    data class NeedsReviewItem(
        val operation: QueuedOperation,
        val visit: String,
        val happened: String,
        val reason: String,
    )
    /**
     * A null count means the list of unsent records could not be read.
     */
    data class UnsentStatus(val count: Int?, val review: List<NeedsReviewItem>)

    /**
     * Two pairs of actions share a label, and any action not listed shows as "Record".
     */
    private fun actionLabel(action: String) = when (action) {
        "clock_in" -> "Clock in"
        "clock_out" -> "Clock out"
        "task_update" -> "Task update"
        "note", "meeting_note" -> "Visit note"
        "incident", "incident_attachment" -> "Incident report"
        "break_start" -> "Break start"
        "break_end" -> "Break end"
        "transport_start" -> "Transport start"
        "transport_arrive" -> "Transport arrival"
        else -> "Record"
    }

    /**
     * When formatDate returns null, the raw text is shown unchanged.
     */
    internal fun formatVisitDate(raw: String) = app.schedule.formatDate(raw, "MMMM d, yyyy") ?: raw

    /**
     * Unlike the visit date, a timestamp that cannot be read is replaced by a fixed sentence, not
     * by the raw text.
     */
    internal fun formatOccurredAt(raw: String, appointmentId: Long) =
        app.schedule.formatUtcTimestamp(raw, "MMMM d, yyyy 'at' h:mm a", appointmentId)
            ?: "This phone could not read when it happened."


    private fun syncOnline() {
        // Sync is refused while an update is running, and again while one is already going.
        if (syncing || updating) return
        syncing = true
        ui.settingsSync.isEnabled = false
        ui.settingsSync.text = "Sending…"
        ui.settingsUnsentStatus.text = "Sending to the office…"
        lifecycleScope.launch {
            try {
                // The call runs inside lifecycleScope with no dispatcher switch, so the views
                // below are updated straight after it returns.
                val status = app.sync.syncNow(force = true)
                // The message is saved as well, so the refreshUnsent in the finally block shows it
                // in place of the counts.
                syncResultMessage = status.plainMessage
                ui.settingsUnsentStatus.text = status.plainMessage
                // The result is also confirmed with a toast.
                Toast.makeText(this@SettingsActivity, status.plainMessage, Toast.LENGTH_LONG).show()
                // A sign-in problem sends the caregiver back to the login screen.
                if (status.needsSignIn) {
                    // loginRedirect() returns a function, and that function is then called. finish
                    // then closes Settings.
                    loginRedirect()()
                    finish()
                }
            } catch (error: Exception) {
                val message =
                    "This phone could not send just now. Nothing has been lost — it will try again."
                syncResultMessage = message
                ui.settingsUnsentStatus.text = message
                Toast.makeText(this@SettingsActivity, message, Toast.LENGTH_LONG).show()
                Log.w("CareConnect", "settings sync failed", error)
            } finally {
                syncing = false
                // Sync is re-enabled only if no update started while it ran.
                ui.settingsSync.isEnabled = !updating
                ui.settingsSync.setText(R.string.sync_online_with_office)
                refreshUnsent()
                // The status is reloaded and update safety refreshed after every sync, whether it
                // succeeded or failed.
                refreshUpdateSafety()
            }
        }
    }

    companion object {
        private const val EXTRA_SHOW_NEEDS_REVIEW = "show_needs_review"

        /**
         * Opens Settings and asks it to scroll to the records the office refused, once they are
         * loaded.
         */
        fun needsReviewIntent(context: Context) =
            Intent(context, SettingsActivity::class.java)
                .putExtra(EXTRA_SHOW_NEEDS_REVIEW, true)
    }
}
