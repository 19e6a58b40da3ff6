/*
 * Returns a callback that ends an update attempt: it clears updating so later safety checks can
 * show results, frees the controls, hides progress and shows the message.
 */
package us.dralemex.caregiver.ui

import android.view.View

fun SettingsActivity.recoveryMessageHandler(): (String) -> Unit = { message ->
        updating = false
        setUpdateControlsBusy(busy = false)
        ui.settingsUpdateProgress.visibility = View.GONE
        ui.settingsUpdateProgressText.visibility = View.GONE
        ui.settingsUpdateResult.text = message
        ui.settingsUpdateNow.visibility = View.VISIBLE
    }
