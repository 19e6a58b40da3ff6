/*
 * Returns a callback that re-enables the problem-report control and shows the message.
 */
package us.dralemex.caregiver.ui

fun SettingsActivity.problemResultWriter(): (String) -> Unit = { message ->
        ui.settingsProblemReport.isEnabled = true
        ui.settingsProblemResult.text = message
    }
