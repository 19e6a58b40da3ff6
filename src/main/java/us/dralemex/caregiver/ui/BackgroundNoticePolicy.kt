/*
 * Shows the notice for either flag, unless dismissed on the same day.
 */
package us.dralemex.caregiver.ui

object BackgroundNoticePolicy {
    fun visible(
        restricted: Boolean,
        optimized: Boolean,
        dismissed: String?,
        today: String,
    ): Boolean = (restricted || optimized) && dismissed != today
}
