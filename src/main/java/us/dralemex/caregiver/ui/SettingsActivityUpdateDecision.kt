/*
 * Gets the settings screen's update-safety decision by passing the activity's app to
 * UpdateSafety.evaluate.
 */
package us.dralemex.caregiver.ui

import us.dralemex.caregiver.update.UpdateSafety

private suspend fun SettingsActivity.decideUpdateSafety(): UpdateSafety.Decision =
    UpdateSafety.evaluate(app)
