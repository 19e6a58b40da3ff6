package us.dralemex.caregiver.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import us.dralemex.caregiver.update.UpdateChecker
import us.dralemex.caregiver.update.UpdateSafety

/**
 * checkNumber is the safetyCheckNumber captured before this call, so a newer check discards this
 * result.
 */
suspend fun SettingsActivity.refreshSafetyDecision(checkNumber: Int, update: UpdateChecker.Available) {
        val decision = withContext(Dispatchers.IO) { UpdateSafety.evaluate(app) }
        // Only show the result if this is still the latest check for the same
        // update and no update has started meanwhile.
        val stillCurrent = checkNumber == safetyCheckNumber && availableUpdate === update && !updating
        if (stillCurrent) showSafetyDecision(decision)
    }
