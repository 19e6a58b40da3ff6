package us.dralemex.caregiver.sync

/** How long a schedule download waits after the last successful one. */
internal object DownloadPolicy {
    private const val MIN_INTERVAL_MILLIS = 15 * 60_000L

    /**
     * Returns 0 when a download may run now, else the milliseconds left to wait. [bypass], no
     * earlier pull, or a last pull time ahead of [now] lets it run at once.
     */
    fun delay(now: Long, lastPullMs: Long?, bypass: Boolean): Long {
        if (bypass || lastPullMs == null) return 0L
        val elapsed = now - lastPullMs
        return if (elapsed in 0 until MIN_INTERVAL_MILLIS) MIN_INTERVAL_MILLIS - elapsed else 0L
    }
}
