/*
 * Takes one visit through clock-in, a break and a transport leg, checking at the test office that
 * each event carries location fields from the fix placed just before it. Each step waits for the
 * office event and then for the screen change before the next tap, because the next button appears
 * only after the state updates. The transport legs are paired through the start's request_id.
 */
package us.dralemex.caregiver.visit

import android.content.DialogInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import us.dralemex.caregiver.R
import us.dralemex.caregiver.ui.VisitActivity

class BreakTransportTest : VisitRun() {
    /**
     * The appointment id of the visit opened by name in the test.
     */
    private val harold = 1002L

    /**
     * Waits for the office to receive the clock-in, so later steps begin from a visit that is
     * clocked in.
     */
    private fun clockIn(visit: VisitActivity, id: Long) {
        tap(visit, R.id.vClockIn)
        waitFor("the clock-in at the office") { received(id, "clock_in").isNotEmpty() }
    }

    /**
     * Latitude must match within 1e-6; longitude and accuracy are only checked to be present.
     */
    private fun assertFix(event: org.json.JSONObject, lat: Double) {
        assertEquals(event.toString(), lat, event.getDouble("latitude"), 1e-6)
        assertTrue(event.toString(), event.has("longitude") && event.has("accuracy"))
    }

    /** Job 2: a break and a transport leg, each saved with the fix and sent to the office. */
    @Test fun breakAndTransportAreSavedWithGpsAndSent() {
        val visit = openVisit("Harold")
        placeDevice(41.7943, -87.5917)
        clockIn(visit, harold)
        waitFor("the break button") { visit.findViewById<android.view.View>(R.id.vBreakStart).isShown }
        // While the break waits for a fix, its button takes no second tap.
        app.location.clear()
        tap(visit, R.id.vBreakStart)
        // The button is disabled while the wait goes on, so a second tap cannot start a second
        // break.
        assertFalse(visit.findViewById<android.view.View>(R.id.vBreakStart).isEnabled)
        // Placing the fix lets the waiting break go ahead.
        placeDevice(41.7943, -87.5917)
        waitFor("the break at the office") { received(harold, "break_start").isNotEmpty() }
        assertFix(received(harold, "break_start").single(), 41.7943)
        assertEquals("rest", received(harold, "break_start").single().getString("break_type"))
        waitFor("the break shown") { screenHas(visit, "On break") }

        tap(visit, R.id.vBreakEnd)
        waitFor("the break end at the office") { received(harold, "break_end").isNotEmpty() }
        val end = received(harold, "break_end").single()
        assertFix(end, 41.7943)
        // The end must carry a non-blank break_ref.
        assertTrue(end.toString(), end.optString("break_ref").isNotBlank())
        waitFor("the transport button") { visit.findViewById<android.view.View>(R.id.vTransportStart).isShown }

        placeDevice(41.80, -87.60)
        tap(visit, R.id.vTransportStart)
        // Starting transport asks for confirmation first, and the positive button goes ahead.
        val confirm = checkNotNull(dialog())
        assertTrue(dialogText(confirm).contains("Clock out for transport?"))
        press(confirm, DialogInterface.BUTTON_POSITIVE)
        waitFor("the transport start at the office") { received(harold, "transport_start").isNotEmpty() }
        val start = received(harold, "transport_start").single()
        assertFix(start, 41.80)
        waitFor("the transport shown") { screenHas(visit, "ON TRANSPORT") }

        placeDevice(42.0, -87.7)
        tap(visit, R.id.vTransportArrive)
        waitFor("the arrival at the office") { received(harold, "transport_arrive").isNotEmpty() }
        val arrive = received(harold, "transport_arrive").single()
        assertFix(arrive, 42.0)
        // The arrival's start_event_id equals the start's request_id, which pairs the two legs.
        assertEquals(start.getString("request_id"), arrive.getString("start_event_id"))
        waitFor("the last trip shown") { screenHas(visit, "Last transport:") }
    }
}
