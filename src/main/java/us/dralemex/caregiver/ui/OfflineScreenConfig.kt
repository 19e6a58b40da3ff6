package us.dralemex.caregiver.ui

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

/**
 * Header and bottom navigation of one [OfflineDataActivity] screen. A null [activeNav] highlights
 * no slot; [showNav] false hides the bar.
 */
data class OfflineScreenConfig(
    val title: String,
    val subtitle: String,
    @DrawableRes val icon: Int,
    @DrawableRes val header: Int,
    val activeNav: MainNav?,
    @ColorRes val accent: Int,
    val showNav: Boolean = true
)
