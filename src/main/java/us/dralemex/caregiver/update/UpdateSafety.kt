package us.dralemex.caregiver.update

import us.dralemex.caregiver.App
import us.dralemex.caregiver.R

/**
 * Decides whether it is safe to update: updating is blocked while a visit is in
 * progress or while work has not reached the office yet.
 */
object UpdateSafety {

    sealed class Decision {
        data object Allowed : Decision()
        data class Blocked(val plainMessage: String) : Decision()
    }

    /**
     * Any exception while reading blocks the update rather than allowing it.
     */
    fun evaluate(app: App): Decision = try {
        when {
            // The visit check runs first, so its message wins when both blocks apply.
            app.schedule.hasVisitInProgress(app.shifts) -> Decision.Blocked(
                "You have a visit in progress. Finish the visit, then come back here to update."
            )
            // Only a count of zero passes.
            app.shifts.pendingUntriedCount() > 0 -> Decision.Blocked(
                "You have work that has not reached the office yet. Tap " +
                    app.getString(R.string.sync_online_with_office) +
                    ", then come back here to update."
            )
            else -> Decision.Allowed
        }
    } catch (_: Exception) {
        // Fail closed when the facts could not be read.
        Decision.Blocked("This phone could not confirm that it is safe to update. Call the office.")
    }
}
