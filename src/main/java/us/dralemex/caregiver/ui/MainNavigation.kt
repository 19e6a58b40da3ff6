package us.dralemex.caregiver.ui

import android.content.Intent
import android.content.res.ColorStateList

import androidx.annotation.ColorRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import us.dralemex.caregiver.R
import us.dralemex.caregiver.databinding.ViewBottomNavBinding

/** Binds the bottom navigation bar, highlighting [active] and opening the other destinations on tap. */
fun AppCompatActivity.bindMainNavigation(
    nav: ViewBottomNavBinding,
    active: MainNav?,
    @ColorRes accent: Int = R.color.cc_purple
) {
    val slots = listOf(
        NavSlot(nav.navHome, nav.navHomeIcon, nav.navHomeLabel, MainNav.DASHBOARD),
        NavSlot(nav.navSchedule, nav.navScheduleIcon, nav.navScheduleLabel, MainNav.SCHEDULE),
        NavSlot(nav.navTime, nav.navTimeIcon, nav.navTimeLabel, MainNav.TIMESHEETS),
        NavSlot(nav.navPay, nav.navPayIcon, nav.navPayLabel, MainNav.PAY)
    )
    val activeColor = ContextCompat.getColor(this, accent)
    val inactiveColor = ContextCompat.getColor(this, R.color.cc_secondary)
    slots.forEach { slot ->
        slot.icon.setImageResource(slot.destination.icon)
        slot.icon.contentDescription = slot.destination.label
        slot.label.text = slot.destination.label
        // Only the active destination gets the accent color; the other slots use the secondary
        // color.
        val color = if (slot.destination == active) activeColor else inactiveColor
        slot.icon.imageTintList = ColorStateList.valueOf(color)
        slot.label.setTextColor(color)
        slot.root.setOnClickListener {
            // Tapping the slot for the current screen does nothing, so the screen is not opened
            // again.
            if (slot.destination != active) openMainDestination(slot.destination)
        }
    }
}

private fun AppCompatActivity.openMainDestination(destination: MainNav) {
    val intent = when (destination) {
        MainNav.DASHBOARD -> Intent(this, DayActivity::class.java)
        // Dashboard and Schedule share DayActivity. Only this extra tells them apart.
        MainNav.SCHEDULE -> Intent(this, DayActivity::class.java)
            .putExtra(DayActivity.EXTRA_SCHEDULE_MODE, true)
        MainNav.TIMESHEETS -> Intent(this, TimesheetsActivity::class.java)
        MainNav.PAY -> Intent(this, MyPayActivity::class.java)
    }.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    startActivity(intent)
}
