package us.dralemex.caregiver.data

/**
 * Tracks which photo files an accepted clock-out outbox entry still references, so that
 * destroying the evidence screen does not delete them.
 */
internal class ClockOutPhotoOwnership {
    @Volatile
    private var outboxPaths: Set<String> = emptySet()

    fun onOutboxAccepted(clientPhotoPath: String?, caregiverPhotoPath: String?) {
        // Replaces rather than adds: only the latest accepted entry's paths are protected. Null
        // paths are dropped.
        outboxPaths = setOfNotNull(clientPhotoPath, caregiverPhotoPath)
    }

    fun shouldDeleteOnDestroy(path: String, isFinishing: Boolean): Boolean =
        isFinishing && path !in outboxPaths
}
