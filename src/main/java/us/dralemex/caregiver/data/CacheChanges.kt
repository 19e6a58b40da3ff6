package us.dralemex.caregiver.data

/**
 * Cross-screen staleness signal. A screen that renders from the local cache subscribes to one of
 * these and reloads when a cache write bumps it.
 *
 * Versions rather than booleans: a collector may miss an emission while paused or torn down, but
 * it still sees the latest revision, because the counter never rewinds.
 */
object CacheChanges {
    /**
     * Each cached area has its own counter, so a write to one area does not reload screens showing
     * the other.
     */
    val schedule = CacheRevision()
    val reference = CacheRevision()
}
