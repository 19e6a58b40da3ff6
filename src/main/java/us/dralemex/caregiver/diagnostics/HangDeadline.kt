/*
 * Reports an operation once when it runs past limit since begin or the last postpone; end clears
 * it, and a new begin allows another report.
 */
package us.dralemex.caregiver.diagnostics

internal class HangDeadline(private val limit: Long) {
    private var start: Long? = null
    private var reported = false

    @Synchronized
    fun begin(now: Long) {
        start = now
        reported = false
    }

    @Synchronized
    fun postpone(now: Long) {
        if (start != null) start = now
    }

    @Synchronized
    fun end() {
        start = null
        reported = false
    }

    @Synchronized
    fun overdue(now: Long): Boolean {
        val begun = start ?: return false
        // With limit 5000 and a start at 1000, now 6000 is not overdue but 6001 is.
        if (reported || now - begun <= limit) return false
        reported = true
        return true
    }
}
