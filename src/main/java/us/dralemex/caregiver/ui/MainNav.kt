/*
 * Main navigation destinations, each pairing the label shown to the user with its drawable icon.
 */
package us.dralemex.caregiver.ui

import androidx.annotation.DrawableRes
import us.dralemex.caregiver.R

enum class MainNav(val label: String, @DrawableRes val icon: Int) {
    DASHBOARD("Home", R.drawable.ic_home_24),
    SCHEDULE("Schedule", R.drawable.ic_calendar_24),
    TIMESHEETS("Time", R.drawable.ic_time_24),
    PAY("Pay", R.drawable.ic_pay_24)
}
