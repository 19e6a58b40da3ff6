/*
 * Keeps a non-cancelable dialog on screen while an update install is pending and the activity is
 * resumed. Lifecycle callbacks show it on resume and dismiss it on pause, while a coroutine
 * collects installer outcomes during RESUMED and closes the dialog once nothing is pending. The
 * retry button runs UpdateDownloadFlow and turns its result into status text. Every way of closing
 * goes through complete(), which clears the dialog and passes a message to the settled callback.
 */
package us.dralemex.caregiver.update

import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch
import us.dralemex.caregiver.App

/**
 * Foreground prompt shown while an update install is still pending. It lets the
 * user reopen the update screen or cancel the update through
 * [UpdateDownloadFlow.cancel], and closes itself once [UpdateInstaller] reports
 * that nothing is pending any more.
 */
class UpdateRecoveryPrompt(
    private val activity: AppCompatActivity,
    private val settled: (String) -> Unit,
) : DefaultLifecycleObserver {

    private val app get() = activity.application as App
    /**
     * Non-null only while the dialog is showing; show() checks it to avoid stacking dialogs, and
     * the outcome collector ignores outcomes while it is null.
     */
    private var dialog: AlertDialog? = null

    init {
        activity.lifecycle.addObserver(this)
        activity.lifecycleScope.launch {
            // repeatOnLifecycle stops collecting when the activity leaves RESUMED and starts again
            // on return, so outcomes are handled only while the dialog can be visible.
            activity.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                UpdateInstaller.outcomes.collect {
                    // Each outcome only triggers a recheck; the prompt closes when a dialog is
                    // showing and the installer no longer reports a pending install.
                    if (dialog != null && !UpdateInstaller.isInstallPending(app)) {
                        complete(
                            UpdateInstaller.consumeLastMessage(app)
                                ?: "The update has finished. You can check for updates again.",
                        )
                    }
                }
            }
        }
    }

    override fun onResume(owner: LifecycleOwner) { if (UpdateInstaller.isInstallPending(app)) show() }

    /**
     * The dialog never outlives the foreground; onResume builds a new one if the install is still
     * pending.
     */
    override fun onPause(owner: LifecycleOwner) { dialog?.dismiss(); dialog = null }

    fun show() {
        // These early returns keep repeated calls to at most one dialog, shown only while resumed
        // and pending.
        if (dialog != null || !foreground() || !UpdateInstaller.isInstallPending(app)) return
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Converts 24 dp to pixels; at density 2.0 the padding is 48.
            val pad = (24 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        val status = TextView(activity).apply {
            text = UpdateDownloadFlow.WAITING
        }
        val retry = MaterialButton(activity).apply {
            text = "Open the update screen again"
            isAllCaps = false
        }
        val cancel = MaterialButton(activity).apply {
            text = "Cancel the update"
            isAllCaps = false
        }
        body.addView(status)
        body.addView(retry)
        body.addView(cancel)
        // Back presses and outside taps cannot dismiss it, so only complete() or onPause closes
        // it.
        val created = MaterialAlertDialogBuilder(activity)
            .setTitle("Finish updating CareConnect")
            .setView(body)
            .setCancelable(false)
            .create()
        created.show()
        dialog = created

        retry.setOnClickListener {
            // Both buttons stay disabled for the whole run, so a second run or a cancel cannot
            // start during it.
            retry.isEnabled = false
            cancel.isEnabled = false
            activity.lifecycleScope.launch {
                val result = UpdateDownloadFlow.run(app, update = null, foreground = { foreground() }, recoveryActivity = activity, progress = { message, _ -> status.text = message })
                retry.isEnabled = true
                cancel.isEnabled = true
                when (result) {
                    is UpdateDownloadFlow.Result.Blocked -> status.text = result.decision.plainMessage
                    UpdateDownloadFlow.Result.Failed -> {
                        // A failure closes the prompt only if nothing is pending any more;
                        // otherwise the user stays here to retry or cancel.
                        if (UpdateInstaller.isInstallPending(app)) status.text = UpdateDownloadFlow.FAILURE
                        else complete(UpdateDownloadFlow.FAILURE)
                    }
                    UpdateDownloadFlow.Result.Busy -> status.text = UpdateDownloadFlow.PREPARING
                    UpdateDownloadFlow.Result.Submitted, UpdateDownloadFlow.Result.LeftScreen -> Unit
                }
            }
        }
        cancel.setOnClickListener {
            // runCatching turns an exception from cancel into a retry message, and a false result
            // leaves the dialog open.
            runCatching { UpdateDownloadFlow.cancel(app) }
                .onSuccess { ok ->
                    if (ok) complete(UpdateInstaller.consumeLastMessage(app) ?: "Update canceled. Nothing was changed.")
                    else status.text = UpdateDownloadFlow.PREPARING
                }
                .onFailure { status.text = "Android could not cancel the update. Please try again." }
        }
    }

    private fun complete(message: String) {
        // Clearing the field before settled runs lets a later show() build a fresh dialog.
        dialog?.dismiss(); dialog = null; settled(message)
    }

    private fun foreground(): Boolean =
        !activity.isFinishing && !activity.isDestroyed &&
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
}
