/*
 * Runs the in-app update prompt for one activity. On each resume it shows any stored installer
 * message, checks for an update and, if the daily rules, safety policy and screen state allow it,
 * shows a dialog. Choosing to update calls prepare, which re-checks safety, asks for the
 * install-sources permission if needed and then passes the download to UpdateDownloadFlow. A
 * generation counter, bumped on every resume and pause, drops checks that finish after the screen
 * has changed, and all feedback goes through message's single snackbar.
 */
package us.dralemex.caregiver.update

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.dralemex.caregiver.App
import us.dralemex.caregiver.BuildConfig

class DailyUpdatePrompt(private val activity: AppCompatActivity) {

    val app: App = activity.application as App
    /**
     * Callback for the recovery prompt: it shows msg and adds an action that runs a fresh check on
     * the IO dispatcher, then prepares if an update was found and the screen is still in front,
     * and otherwise shows the failure text.
     */
    private val recovery = UpdateRecoveryPrompt(activity) { msg ->
        message(msg)
        status?.setAction("Update now") {
            activity.lifecycleScope.launch {
                val available = withContext(Dispatchers.IO) {
                    UpdateChecker(app).check()
                }
                if (available != null && foreground()) prepare(available)
                else message(UpdateDownloadFlow.FAILURE)
            }
        }
    }
    private val checks = DailyUpdateCheck(app)
    @Volatile private var resumed = false
    /**
     * Example: onResume takes token 5, then onPause raises generation to 6, so the pending check
     * sees generation != token and shows nothing.
     */
    private var generation = 0
    private var prompt: AlertDialog? = null
    private var status: Snackbar? = null
    private var statusText: String? = null
    private var download: Job? = null
    private var permissionUpdate: UpdateChecker.Available? = null
    private var permissionReturned = false
    /**
     * registerForActivityResult is called during construction, so this object must be created
     * before the activity is STARTED. The flag lets onResume finish the permission flow when the
     * result arrives while paused.
     */
    private val permission: ActivityResultLauncher<Intent> = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        permissionReturned = true
        if (resumed) resumePermission()
    }

    fun onResume() {
        resumed = true
        val token = ++generation
        UpdateInstaller.consumeLastMessage(app)?.let(::message)
        if (permissionReturned) resumePermission()
        // While an install is pending, no new check is started, so no second dialog can appear.
        if (UpdateInstaller.isInstallPending(app)) {
            message(UpdateDownloadFlow.WAITING)
            return
        }
        activity.lifecycleScope.launch {
            val available = checks.check() ?: return@launch
            val policy = withContext(Dispatchers.IO) { UpdateSafety.evaluate(app) }
            val now = System.currentTimeMillis()
            // The last two arguments mean "installer or download already busy" and "still in front
            // in the same resume" after the suspending calls.
            if (DailyUpdateRules.shouldPrompt(
                    now,
                    checks.laterTime(),
                    BuildConfig.VERSION_CODE,
                    available.versionCode,
                    policy == UpdateSafety.Decision.Allowed,
                    UpdateInstaller.isInstallPending(app) || UpdateDownloadFlow.busy,
                    foreground() && generation == token,
                )
            ) {
                show(available)
            }
        }
    }

    fun onPause() {
        resumed = false
        // Bumping here invalidates any check that is still running from the last resume.
        generation++
        prompt?.dismiss()
        prompt = null
        status?.dismiss()
        statusText = null
        // Cancels the running prepare coroutine so no download continues once the screen has left.
        download?.cancel()
    }

    internal fun foreground(): Boolean = resumed && !activity.isFinishing && !activity.isDestroyed

    private fun show(update: UpdateChecker.Available) {
        // Only one dialog at a time, and only while in front.
        if (prompt != null || !foreground()) return
        prompt = MaterialAlertDialogBuilder(activity)
            .setTitle("Update Available")
            .setMessage(
                "A new version of CareConnect (version ${update.versionName}) is ready to " +
                    "install. Updating takes about a minute. Your visits and saved work " +
                    "stay on this phone.",
            )
            .setPositiveButton("Update Now") { _, _ -> prepare(update) }
            .setNegativeButton("Remind Me Later") { _, _ -> checks.remindLater() }
            .setOnCancelListener { checks.remindLater() }
            .create()
            .also {
                // Clearing the field on any dismissal lets a later resume show the dialog again.
                it.setOnDismissListener { prompt = null }
                it.setCanceledOnTouchOutside(false)
                it.show()
                listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE).forEach { kind ->
                    it.getButton(kind).apply {
                        isAllCaps = false
                        textSize = 16f
                        // 48dp in pixels, for example 96 px at density 2.0.
                        minimumHeight = (48 * activity.resources.displayMetrics.density).toInt()
                    }
                }
            }
    }

    internal fun prepare(update: UpdateChecker.Available) {
        // At most one prepare job runs at a time, so repeated taps are ignored.
        if (!foreground() || download?.isActive == true) return
        download = activity.lifecycleScope.launch {
            val policy = withContext(Dispatchers.IO) { UpdateSafety.evaluate(app) }
            // Checked again because the screen may have paused during the IO call.
            if (!foreground()) return@launch
            if (policy is UpdateSafety.Decision.Blocked) {
                message(policy.plainMessage)
                return@launch
            }
            if (!activity.packageManager.canRequestPackageInstalls()) {
                // Kept so resumePermission can continue with the same update after the user
                // returns from Settings.
                permissionUpdate = update
                message("Allow CareConnect to install its verified update, then return here.")
                runCatching {
                    permission.launch(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${activity.packageName}"),
                        ),
                    )
                }.onFailure {
                    permissionUpdate = null
                    message("Android could not open the install permission. Call the office.")
                }
                return@launch
            }
            // Progress text is sent with ongoing = true, so repeated identical progress reuses the
            // current indefinite snackbar.
            when (val result = UpdateDownloadFlow.run(
                app,
                update,
                ::foreground,
            ) { text, _ -> if (foreground()) message(text, true) }) {
                is UpdateDownloadFlow.Result.Blocked -> message(result.decision.plainMessage)
                UpdateDownloadFlow.Result.Failed ->
                    message(UpdateDownloadFlow.FAILURE)
                UpdateDownloadFlow.Result.Busy ->
                    message(if (UpdateInstaller.isInstallPending(app))
                        UpdateDownloadFlow.WAITING
                        else UpdateDownloadFlow.PREPARING)
                // Needs no message: either the installer has taken over or the screen is gone.
                UpdateDownloadFlow.Result.Submitted, UpdateDownloadFlow.Result.LeftScreen -> Unit
            }
        }
    }

    private fun resumePermission() {
        // The flag is cleared first, so a second call from onResume or the result callback does
        // nothing.
        permissionReturned = false
        val update = permissionUpdate ?: return
        permissionUpdate = null
        if (activity.packageManager.canRequestPackageInstalls()) prepare(update)
        else message("CareConnect is not allowed to install its update. You can allow it and try again.")
    }

    internal fun message(text: String, ongoing: Boolean = false) {
        if (!foreground()) return
        // While an install is pending, the waiting text opens the recovery prompt instead of a
        // snackbar.
        if (text == UpdateDownloadFlow.WAITING &&
            UpdateInstaller.isInstallPending(app)
        ) {
            recovery.show()
            return
        }
        // Skips showing the same ongoing text again while its snackbar is still visible or queued.
        if (ongoing && statusText == text && status?.isShownOrQueued == true) return
        statusText = text
        status?.dismiss()
        status = Snackbar.make(
            activity.findViewById(android.R.id.content),
            text,
            if (ongoing) Snackbar.LENGTH_INDEFINITE else Snackbar.LENGTH_LONG,
        ).also {
            it.setTextMaxLines(4)
            it.show()
        }
    }
}
