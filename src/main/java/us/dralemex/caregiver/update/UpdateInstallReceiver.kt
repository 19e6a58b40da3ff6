package us.dralemex.caregiver.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Receives [PackageInstaller]'s status for the session [UpdateInstaller.beginInstall] committed:
 * a request for the user's confirmation goes to [UpdateConfirmation], a final status ends the
 * attempt with a plain message.
 */
class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "${context.packageName}.UPDATE_INSTALL_STATUS") return
        val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Only the session still recorded may ask for confirmation.
            if (!UpdateInstaller.matchesSession(context, sessionId)) return
            val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            } else {
                @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT)
            } ?: return
            UpdateConfirmation.hand(confirm)
            return
        }
        if (!UpdateInstaller.matchesResult(context, sessionId)) return
        UpdateInstaller.finish(context, when (status) {
            PackageInstaller.STATUS_SUCCESS -> "CareConnect has been updated."
            PackageInstaller.STATUS_FAILURE_ABORTED -> "Update canceled. Nothing was changed."
            PackageInstaller.STATUS_FAILURE_STORAGE ->
                "There is not enough space on this phone for the update. Free some space and try again."
            else -> "The update was not installed. Try again, or call the office."
        })
    }
}
