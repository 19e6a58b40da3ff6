package us.dralemex.caregiver.update

/** When the daily "Update Available" dialog may show. */
object DailyUpdateRules {
    const val DAY_MS = 24 * 60 * 60_000L

    /**
     * Only a newer version, while updating is safe, nothing else is installing, the screen is in
     * front, and no "Remind Me Later" from the last day (a later time ahead of [now] also allows).
     */
    fun shouldPrompt(
        now: Long,
        laterTime: Long,
        installedCode: Int,
        availableCode: Int,
        safe: Boolean,
        busy: Boolean,
        foreground: Boolean,
    ): Boolean = availableCode > installedCode && safe && !busy && foreground &&
        now - laterTime !in 0 until DAY_MS
}
