/*
 * Drives the client, reference-list and calendar screens through the Dashboard tiles of a
 * signed-in app and checks the texts they show. Each test signs in, taps a tile with tile(), polls
 * with waitFor() until the screen's data has loaded, and then reads or taps views by their shown
 * text. The last test signs out, stops the server and signs in again, so every screen it opens has
 * to load from what the phone stored during the first session. arrow() and dayCell() find the
 * calendar's month arrows and day cells by their text.
 */
package us.dralemex.caregiver.reference

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import us.dralemex.caregiver.R
import us.dralemex.caregiver.ui.CalendarActivity
import us.dralemex.caregiver.ui.ClientDetailsActivity
import us.dralemex.caregiver.ui.ClientsActivity
import us.dralemex.caregiver.ui.DayActivity
import us.dralemex.caregiver.ui.LoginActivity
import us.dralemex.caregiver.ui.ReferenceListActivity

/** Jobs 1-3 of the reference screens: clients, the three reference lists and the calendar. */
class ReferenceScreensTest : ScreenRun() {
    /**
     * "today" and the day five days on are taken in this zone rather than the machine's default,
     * so the expected headings follow this zone's date.
     */
    private val zone = ZoneId.of("America/Chicago")

    @Test fun myClientsToDetailsAndAnUncachedClient() {
        val day = signIn<DayActivity>()
        val clients = tile<ClientsActivity>(day, "My Clients")
        // The count label is polled until it reads 3, so the assertions below see the full list
        // and not a screen that is still loading.
        waitFor("the client cards") { clients.findViewById<TextView>(R.id.clientsCount).text.toString() == "3" }
        val shown = texts(clients)
        // texts() is passed as the assertion message, so a failure lists what the screen did show.
        assertTrue(shown.toString(), "2417 N Halsted St Apt 3B, Chicago, IL 60614" in shown)
        assertTrue(shown.toString(), "3 appointments" in shown)
        tap(clients, "Eleanor Whitfield")
        // follow() returns the activity the tap started; the details screen loads its sections on
        // its own, hence the wait on a heading.
        val details = follow<ClientDetailsActivity>(clients)
        waitFor("the client's sections") { screenHas(details, "Personal Information") }
        val d = texts(details)
        for (t in listOf("Ellie", "Laura Whitfield  (Daughter)  (312) 555-0177", "Upcoming Appointments", "Personal Care",
                "Client Notes", "Ellie had a good morning, ate all of breakfast, BP 128/80.", "Documents", "Service Agreement")) {
            // Each expected text only has to be contained in some shown string, because rows such
            // as the contact line join several fields in one view.
            assertTrue("$t in $d", d.any { t in it })
        }
        // Only the start of the date line is fixed; whatever follows the opening parenthesis is
        // left unchecked.
        assertTrue(d.toString(), d.any { it.startsWith("Friday, March 14, 1941  (") })
        // Walter Kim is another caregiver's client: the cache does not hold him.
        val other = open(ClientDetailsActivity::class.java, Intent().putExtra("client_id", 104L))
        // For a client the cache does not hold, detailsEmpty becoming shown is what marks the load
        // as finished.
        waitFor("the empty state") { other.findViewById<View>(R.id.detailsEmpty).isShown }
        assertTrue(screenHas(other, "Not available in the current offline cache"))
    }

    @Test fun referenceListsSearchLive() {
        val day = signIn<DayActivity>()
        // Each row holds the tile label, a text that must be on the unfiltered list, a query that
        // must leave exactly one card, and the plural used in the no-match message.
        for ((label, hit, query, plural) in listOf(
            listOf("Care Plans", "Companionship and VA appointments", "va clinic", "care plans"),
            listOf("Medications", "Metformin", "twice daily", "medications"),
            listOf("Assessments", "Fall Risk", "#as-1187", "assessments"),
        )) {
            val list = tile<ReferenceListActivity>(day, label)
            val cards = list.findViewById<ViewGroup>(R.id.referenceList)
            waitFor("$label cards") { cards.childCount > 0 }
            assertTrue(texts(list).toString(), screenHas(list, hit))
            val all = cards.childCount
            val search = list.findViewById<EditText>(R.id.referenceSearch)
            // The list filters as the text changes, with no submit step; idle() runs the posted
            // work before the count is read.
            search.setText(query)
            idle()
            assertEquals(label, 1, cards.childCount)
            // Checked after filtering, so the one-card result is shown to be a narrowing of a
            // longer list.
            assertTrue(label, all > 1)
            search.setText("client")  // a key name of the cached JSON, not a shown text
            idle()
            // With no match the list view itself is hidden rather than left empty, and the message
            // below takes its place.
            assertFalse(label, list.findViewById<View>(R.id.referenceList).isShown)
            assertTrue(texts(list).toString(), screenHas(list, "No cached $plural match your search."))
            search.setText("")
            idle()
            // Clearing the query must bring back every card counted before the search.
            assertEquals(label, all, cards.childCount)
        }
    }

    @Test fun calendarMonthsDaysAndVisits() {
        val day = signIn<DayActivity>()
        val cal = tile<CalendarActivity>(day, "Calendar")
        val today = LocalDate.now(zone)
        val title = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault())
        // The heading is matched with the pattern "MMMM yyyy" in the default locale, that is the
        // full month name followed by the four-digit year.
        waitFor("the month") { screenHas(cal, YearMonth.from(today).format(title)) }
        // The visits heading names today with no day picked, so the calendar opens on the current
        // day.
        assertTrue(screenHas(cal, "Visits for " + today.format(DateTimeFormatter.ofPattern("EEEE, MMMM d"))))
        assertTrue(texts(cal).toString(), screenHas(cal, "8:00 AM – 10:00 AM") && screenHas(cal, "Harold Brooks"))
        // The range is this month and the next: no way back, one step forward.
        assertFalse(arrow(cal, "‹").isEnabled)
        arrow(cal, "›").performClick(); idle()
        assertTrue(screenHas(cal, YearMonth.from(today).plusMonths(1).format(title)))
        // The forward arrow is disabled on the next month, which caps the range at two months.
        assertFalse(arrow(cal, "›").isEnabled)
        // This steps back to the current month, so the respite lookup below starts from a known
        // month.
        arrow(cal, "‹").performClick(); idle()
        // Picking the day of the overnight respite (5 days on) lists that visit.
        val respite = today.plusDays(5)
        // If today plus five days falls in the next month (today the 28th of a 30-day month gives
        // the 3rd), the calendar first steps forward; otherwise dayCell would pick the 3rd of the
        // current month.
        if (YearMonth.from(respite) != YearMonth.from(today)) { arrow(cal, "›").performClick(); idle() }
        dayCell(cal, respite.dayOfMonth).performClick(); idle()
        assertTrue(screenHas(cal, "Visits for " + respite.format(DateTimeFormatter.ofPattern("EEEE, MMMM d"))))
        assertTrue(texts(cal).toString(), screenHas(cal, "Overnight Respite"))
        // Visits of the previously selected day must not stay on the list.
        assertFalse(screenHas(cal, "Personal Care"))
    }

    /**
     * Signed out, then back in with the office stopped (offline sign-in): every reference screen
     * comes from the phone's cache.
     */
    @Test fun screensReadTheCacheWithTheServerStopped() {
        // settledDashboard waits for the first sync, so the cache is filled before sign-out and no
        // download can land after the server stops.
        val online = settledDashboard()
        online.findViewById<View>(R.id.headerLogout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming the sign-out dialog starts the sign-in screen; the test waits for that start
        // before it stops the server.
        waitFor("the sign-in screen") { shadowOf(online).peekNextStartedActivity() != null }
        // From here on every request to the office fails, so everything a screen shows must come
        // from storage on the phone.
        server.stop()
        val login = follow<LoginActivity>(online)
        typeSignIn(login)
        waitFor("the offline Dashboard") { shadowOf(login).peekNextStartedActivity() != null }
        val day = follow<DayActivity>(login)
        val clients = tile<ClientsActivity>(day, "My Clients")
        waitFor("the client cards") { screenHas(clients, "Rosa Delgado") }
        tap(clients, "Rosa Delgado")
        val details = follow<ClientDetailsActivity>(clients)
        waitFor("Rosa's details") { screenHas(details, "Care Plan Consent") }
        // Each pair is a Dashboard tile and a text that must appear on the screen that tile opens.
        for ((label, shown) in listOf("Care Plans" to "Daily living support", "Medications" to "Lisinopril",
                "Assessments" to "Initial Assessment", "Calendar" to "Eleanor Whitfield", "Visit Notes" to "Showing 2 notes",
                "Completed Visits" to "3 completed visits", "Office Messages" to "Annual training reminder",
                "Video Meetings" to "Monthly caregiver team meeting", "My Profile" to "SHC-0107", "Timesheets" to "8.50 hours")) {
            // Tiles start different activity classes, so the plain Activity type is used here.
            val screen = tile<Activity>(day, label)
            waitFor("$label offline") { screenHas(screen, shown) }
        }
        // My Pay is reached from the bottom navigation, not from a tile.
        day.findViewById<View>(R.id.navPay).performClick()
        val pay = follow<Activity>(day)
        waitFor("My Pay offline") { screenHas(pay, "$18.50/hr") }
    }

    /**
     * Finds the one TextView whose text is exactly the arrow glyph; single() fails the test if
     * none or several match.
     */
    private fun arrow(cal: Activity, label: String) = views(cal.window.decorView).single { it is TextView && it.text == label }

    /**
     * Finds the calendar's only GridLayout, then the child group whose first child shows the day
     * number; single() fails if that number appears in no cell or in more than one.
     */
    private fun dayCell(cal: Activity, dayOfMonth: Int): View {
        val grid = views(cal.window.decorView).filterIsInstance<GridLayout>().single()
        return (0 until grid.childCount).map(grid::getChildAt).filterIsInstance<ViewGroup>()
            .single { (it.getChildAt(0) as TextView).text == dayOfMonth.toString() }
    }
}
