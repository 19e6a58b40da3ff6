package us.dralemex.caregiver.visit

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import us.dralemex.caregiver.R
import us.dralemex.caregiver.location.VisitLocationService
import us.dralemex.caregiver.ui.VisitActivity

class LocationRecordingTest : VisitRun() {
    /** Android runs the service the app started. */
    private fun runStartedService(service: ServiceController<VisitLocationService>?): ServiceController<VisitLocationService> {
        val started = checkNotNull(shadowOf(app).nextStartedService) { "nothing started the location service" }
        assertEquals(VisitLocationService::class.java.name, started.component!!.className)
        return (service ?: Robolectric.buildService(VisitLocationService::class.java, started).create()).also { it.withIntent(started).startCommand(0, 1) }
    }

    private fun notifications(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun titled(text: String) = notifications().firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == text }

    private val question = "You are still clocked in. Are you still working?"
    private var service: ServiceController<VisitLocationService>? = null

    /** The service is static in the process: stop it, so the next test's phone starts without one. */
    @After fun stopService() { service?.destroy() }

    /** Clocks in to Ellie's visit, runs the service's first round and its alarm's tick, until the office's question is posted. */
    private fun recordUntilAsked(): VisitActivity {
        server.askStillWorking += ellie
        val visit = openVisit()
        placeDevice(41.9262, -87.6490)
        tap(visit, R.id.vClockIn)
        waitFor("the clock-in at the office") { received(ellie, "clock_in").isNotEmpty() }

        aSecondPasses()
        service = runStartedService(null)
        assertTrue(VisitLocationService.running)
        assertEquals("CareConnect is recording your visit location.",
            shadowOf(service!!.get()).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The phone keeps reporting its position while the service looks for one.
        waitFor("a ping at the office", 40) { placeDevice(41.9262, -87.6490); received(ellie, "location_ping").isNotEmpty() }
        assertEquals(41.9262, received(ellie, "location_ping").single().getDouble("latitude"), 1e-6)
        waitFor("the GPS status fetched") { server.events.any { it.optString("action") == "gps_status" } }

        // The alarm wakes the receiver, which ticks the service: the next round posts the office's question.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        waitFor("the alarm for the next round") { alarms.peekNextScheduledAlarm() != null }
        alarms.peekNextScheduledAlarm()!!.operation!!.send()
        idle()
        runStartedService(service)
        waitFor("the Still Working notification") { titled(question) != null }
        return visit
    }

    /** Job 7: the service records and uploads pings, the office's "Still working?" is answered, and a stop shows the banner. */
    @Test fun clockedInVisitIsRecordedAndStillWorkingIsAnswered() {
        val visit = recordUntilAsked()
        val clockOutAction = titled(question)!!.actions.single { it.title == "Clock Out" }.actionIntent

        aSecondPasses()
        val prompt = checkNotNull(dialog())
        assertTrue(dialogText(prompt), "Still Working?" in dialogText(prompt))
        press(prompt, DialogInterface.BUTTON_POSITIVE)
        waitFor("the answer at the office") { received(ellie, "still_working").isNotEmpty() }
        assertEquals(41.9262, received(ellie, "still_working").single().getDouble("latitude"), 1e-6)

        clockOutAction.send()
        idle()
        val closing = keep<VisitActivity>(visit)
        assertTrue(closing.findViewById<View>(R.id.vClockOut).isShown)

        service!!.destroy()
        service = null
        aSecondPasses()
        assertTrue(texts(closing).toString(), screenHas(closing, "Visit location recording is interrupted."))
    }

    /** Pings wait for a clock-in still to be sent, but not for one that went to review. */
    @Test fun onlyAClockInStillWaitingToBeSentHoldsBackItsPings() {
        val day = signIn<us.dralemex.caregiver.ui.DayActivity>()
        waitFor("the first sync") { !day.syncing }
        app.shifts.enqueue(ellie, "clock_in", JSONObject())
        assertTrue(app.gps.pendingClockIn(ellie))
        app.shifts.markNeedsReview(queued(ellie, "clock_in").single().id, "The office refused this clock-in.")
        assertFalse(app.gps.pendingClockIn(ellie))
    }

    /** "Still Working" on the notification opens the visit, which records the answer and shows the office's reply. */
    @Test fun stillWorkingFromTheNotificationIsRecordedAndTheOfficeReplies() {
        val visit = recordUntilAsked()
        titled(question)!!.actions.single { it.title == "Still Working" }.actionIntent.send()
        idle()
        val answering = keep<VisitActivity>(visit)
        aSecondPasses()
        waitFor("the answer at the office") { received(ellie, "still_working").isNotEmpty() }
        waitFor("the office's reply") { dialogOn(answering)?.let(::dialogText).orEmpty().contains("The office accepted your Still Working answer.") }
        assertTrue(titled(question) == null)
    }
}
