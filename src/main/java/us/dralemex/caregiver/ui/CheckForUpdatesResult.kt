/*
 * Suspends on the activity's checker and returns whatever its checkResult call yields.
 */
package us.dralemex.caregiver.ui

suspend fun SettingsActivity.checkForUpdatesResult() = checker.checkResult()
