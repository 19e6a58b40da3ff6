package us.dralemex.caregiver.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView

/** One slot in the main navigation: its views and the destination it opens. */
internal data class NavSlot(
    val root: View,
    val icon: ImageView,
    val label: TextView,
    val destination: MainNav,
)
