/*
 * Checks DayActivity in dashboard mode and in My Schedule mode against the test office's fixed
 * schedule. Expected dates and counts are worked out from today in a fixed zone, so the assertions
 * hold on any day of the week. Navigation is checked by clicking and reading the next started
 * intent from the Robolectric shadow; the menu tiles are also launched to make sure each one stays
 * open. The helpers list and cards read the RecyclerView and only its laid-out children.
 */
package us.dralemex.caregiver.ui

import android.app.ActivityManager
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import us.dralemex.caregiver.R
import us.dralemex.caregiver.ScreenTaps

/** Issue 5, jobs 1 and 2: the Dashboard and My Schedule, from the office's schedule. */
class DashboardTest : ScreenTaps() {
    /**
     * A getter, so the date is computed on each call in a fixed zone and not in the device's
     * default zone.
     */
    private val officeToday: LocalDate get() = LocalDate.now(ZoneId.of("America/Chicago"))

    private fun list(day: DayActivity) = day.findViewById<RecyclerView>(R.id.dayList)

    /**
     * Only children the RecyclerView has laid out are returned, so the checks depend on all three
     * cards being attached.
     */
    private fun cards(day: DayActivity) = list(day).let { l -> (0 until l.childCount).map(l::getChildAt) }

    /** The screen [from] opened last, by its class's simple name. */
    private fun opened(from: android.app.Activity) = shadowOf(from).nextStartedActivity?.component?.className?.substringAfterLast('.')

    /**
     * Covers the header, the counters, the visit cards, the ⋮ menu, every action tile and the
     * bottom navigation in one signed-in session.
     */
    @Test fun dashboardShowsTheOfficeDayAndItsMenuTilesAndNavOpenTheirScreens() {
        val day = signIn<DayActivity>()
        // The wait ends only when syncing is over and both expected client names are on screen.
        waitFor("the recent visits") { !day.syncing && screenHas(day, "Ellie") && screenHas(day, "Harold Brooks") }
        assertEquals("Sunrise Home Care", text(day, R.id.headerAgencyName))
        // The date pattern uses the default locale, the same as the app's header presumably does.
        assertEquals(officeToday.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.getDefault())), text(day, R.id.headerSubtitle))
        // Office data: two visits today, none completed yet; this week counts every live visit from Monday to Sunday.
        val monday = officeToday.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        // Each offset is a day, relative to today, on which the office has a live visit (today
        // twice), and only offsets inside Monday to Sunday count. If today is Monday, 0, 0, 1, 3
        // and 5 fall inside, giving 5. If today is Sunday, Monday is six days back, so 0, 0, −1
        // and −3 fall inside, giving 4.
        val week = listOf(0L, 0, 1, 3, 5, -1, -3, -8).count { officeToday.plusDays(it) in monday..monday.plusDays(6) }
        // The three counters in order are today's visits, completed visits and this week's visits.
        assertEquals(listOf("2", "0", "$week"), listOf(R.id.dayTodayCount, R.id.dayCompletedCount, R.id.dayWeekCount).map { text(day, it) })
        // The freshness line must show an update time and not the word never.
        assertTrue(text(day, R.id.dayScheduleFreshness).startsWith("Schedule updated ") && "never" !in text(day, R.id.dayScheduleFreshness))

        // Cards: today's two visits and yesterday's completed one, newest day first.
        assertEquals(3, list(day).adapter!!.itemCount)
        // The first child is today's first visit; the last is yesterday's completed one.
        val today = cards(day).first()
        assertTrue(texts(today).toString(), texts(today).containsAll(listOf("Scheduled", "8:00 AM – 10:00 AM", "Personal Care", "CLOCK IN")))
        assertTrue(texts(today).first().startsWith("Today ("))
        val done = cards(day).last()
        assertTrue(texts(done).toString(), texts(done).containsAll(listOf("Clocked Out", "VIEW APPOINTMENT", "This visit is finished.")))
        assertTrue(texts(done).first().startsWith("Yesterday ("))
        // Both cards are expanded, with idle() after each click so the change is laid out before
        // the next one.
        listOf(today, done).forEach { it.findViewById<View>(R.id.visitChevron).performClick(); idle() }
        assertEquals(View.VISIBLE, cards(day).first().findViewById<View>(R.id.visitDetails).visibility)
        assertTrue(texts(cards(day).first()).contains("2417 N Halsted St Apt 3B, Chicago, IL"))
        // Clock-in and clock-out times sit in one text, split by a newline.
        assertTrue(texts(cards(day).last()).contains("Clock-In: 8:00 AM\nClock-Out: 10:00 AM"))
        cards(day).first().findViewById<View>(R.id.visitPrimaryAction).performClick()
        assertEquals("VisitActivity", opened(day))

        // The ⋮ menu opens Settings.
        tap(day, R.id.headerMenu)
        // The popup item is chosen by its title.
        tapPopupItem("Settings")
        assertEquals("SettingsActivity", opened(day))

        // Every tile opens its own screen.
        val grid = day.findViewById<ViewGroup>(R.id.dayActionGrid)
        // For each tile the test clicks, takes the started intent, checks the manifest resolves
        // it, and launches it to confirm it does not finish at once. The map goes from the tile's
        // description to the screen's short class name.
        val opened = (0 until grid.childCount).associate { i ->
            val tile = grid.getChildAt(i)
            tile.performClick()
            val next = checkNotNull(shadowOf(day).nextStartedActivity) { "${tile.contentDescription} opened nothing" }
            // A non-null result means the target activity is declared in the manifest.
            assertNotNull(app.packageManager.resolveActivity(next, 0))
            @Suppress("UNCHECKED_CAST")
            val screen = open(Class.forName(next.component!!.className) as Class<android.app.Activity>, next)
            assertFalse("${tile.contentDescription} closed at once", screen.isFinishing)
            tile.contentDescription.toString() to next.component!!.shortClassName.substringAfterLast('.')
        }
        // Care Plans, Assessments and Medications all open ReferenceListActivity.
        assertEquals(
            mapOf(
                "My Schedule" to "DayActivity", "Calendar" to "CalendarActivity", "Timesheets" to "TimesheetsActivity",
                "My Clients" to "ClientsActivity", "Video Meetings" to "VideoMeetingsActivity", "Visit Notes" to "NotesHistoryActivity",
                "Care Plans" to "ReferenceListActivity", "Assessments" to "ReferenceListActivity", "Medications" to "ReferenceListActivity",
                "Email" to "EmailActivity", "Office Messages" to "MessagesActivity", "My Profile" to "ProfileActivity",
                "Settings" to "SettingsActivity", "Completed Visits" to "CompletedVisitsActivity",
            ),
            opened,
        )

        // The bottom nav: Home is here; Schedule, Time and Pay open theirs, and Home comes back.
        assertEquals(listOf(null, "TimesheetsActivity", "MyPayActivity"), listOf(R.id.navHome, R.id.navTime, R.id.navPay).map { tap(day, it); opened(day) })
        // The Schedule tab opens DayActivity again, this time in schedule mode.
        tap(day, R.id.navSchedule)
        val schedule = follow<DayActivity>(day)
        assertTrue(schedule.scheduleMode)
        tap(schedule, R.id.navHome)
        // Home from the schedule screen starts DayActivity without the schedule-mode extra, so the
        // default false applies.
        val home = shadowOf(schedule).nextStartedActivity
        assertEquals(DayActivity::class.java.name, home.component!!.className)
        assertFalse(home.getBooleanExtra(DayActivity.EXTRA_SCHEDULE_MODE, false))
    }

    /**
     * Opens My Schedule through its tile and checks the header, the hidden stats and the date
     * headers.
     */
    @Test fun myScheduleListsTheNextSevenDaysWithDayLabels() {
        val day = signIn<DayActivity>()
        waitFor("the dashboard") { !day.syncing }
        // The tile is found by its content description, not by its place in the grid.
        day.findViewById<ViewGroup>(R.id.dayActionGrid).let { g -> (0 until g.childCount).map(g::getChildAt).first { it.contentDescription == "My Schedule" } }.performClick()
        val schedule = follow<DayActivity>(day)
        waitFor("the week") { list(schedule).adapter!!.itemCount > 0 && screenHas(schedule, "Ellie") }
        assertEquals("My Schedule", text(schedule, R.id.headerTitle))
        assertEquals("Today + Next 6 Days", text(schedule, R.id.headerSubtitle))
        assertEquals("Upcoming Visits", text(schedule, R.id.dayRecentTitle))
        // The counters are hidden in schedule mode.
        assertEquals(View.GONE, schedule.findViewById<View>(R.id.dayStats).visibility)
        // Today (2), tomorrow, and days 3, 5 and 6 (the cancelled one too); yesterday's is not in it.
        assertEquals(6, list(schedule).adapter!!.itemCount)
        val label = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.getDefault())
        // Only visible headers are collected: six cards give five headers, because both of today's
        // cards share one day.
        val headers = (0 until list(schedule).childCount).map { list(schedule).getChildAt(it).findViewById<android.widget.TextView>(R.id.visitDateHeader) }
            .filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
        assertEquals(listOf("Today", "Tomorrow") + listOf(3L, 5, 6).map { officeToday.plusDays(it).format(label) }, headers)
        assertTrue(screenHas(schedule, "Cancelled"))
    }

    @Test fun backgroundRestrictionCardShowsWhenRestrictedAndStaysDismissedForTheDay() {
        // With battery optimizations ignored and no background restriction, the notice card stays
        // hidden.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        val day = signIn<DayActivity>()
        assertEquals(View.GONE, day.findViewById<View>(R.id.dayBackgroundNotice).visibility)

        shadowOf(app.getSystemService(ActivityManager::class.java)).setBackgroundRestricted(true)
        // A new DayActivity is opened after the restriction flag changes, and it shows the card.
        val restricted = open(DayActivity::class.java)
        assertEquals(View.VISIBLE, restricted.findViewById<View>(R.id.dayBackgroundNotice).visibility)
        assertTrue(text(restricted, R.id.dayBackgroundText).startsWith("This phone is restricting CareConnect in the background."))
        tap(restricted, R.id.dayBackgroundSettings)
        // The Settings button opens the app's details page in system settings.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(restricted).nextStartedActivity.action)
        tap(restricted, R.id.dayBackgroundDismiss)
        assertEquals(View.GONE, restricted.findViewById<View>(R.id.dayBackgroundNotice).visibility)
        // A further new screen still hides the card, so the dismissal outlives the activity that
        // received it.
        assertEquals(View.GONE, open(DayActivity::class.java).findViewById<View>(R.id.dayBackgroundNotice).visibility)
    }
}
