/*
 * Runs UpdateSafety.evaluate with the activity's app on the caller's dispatcher.
 */
package us.dralemex.caregiver.ui

import us.dralemex.caregiver.update.UpdateSafety

suspend fun SettingsActivity.evaluateUpdateSafety() = UpdateSafety.evaluate(app)
