/*
 * Tests how records saved on the phone reach the test office server through app.shifts. A sync
 * pass is started from the dashboard header, from a network callback or from GpsSyncJob, and each
 * test then reads the server's events, the queue counts and the dashboard banner. Every test
 * starts from dashboard(), which waits out the first sync after sign-in so that pass cannot send
 * records queued later. The helpers note() and sent() work as a pair: one queues a note with a
 * given text, the other counts server events with that exact text, so each test uses its own text.
 */
package us.dralemex.caregiver.sync

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.PersistableBundle
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import us.dralemex.caregiver.R
import us.dralemex.caregiver.ScreenTaps
import us.dralemex.caregiver.ui.DayActivity
import us.dralemex.caregiver.ui.SettingsActivity

/** Issue 5, jobs 3 to 6: sending what the phone saved, by hand and by itself, and what the office refuses. */
class SyncTest : ScreenTaps() {
    /**
     * A getter, so the scheduler is looked up again on each use; the tests look in it for pending
     * jobs 1392 and 1393.
     */
    private val jobs get() = app.getSystemService(JobScheduler::class.java)

    /**
     * Waiting until syncing is false means no pass from sign-in is still running when a test
     * queues records, so a record is sent only by the pass the test starts.
     */
    private fun dashboard(): DayActivity = signIn<DayActivity>().also { d -> waitFor("the first sync") { !d.syncing } }

    /**
     * The arguments are the appointment id, the action name "note" and a JSON payload whose
     * note_text is the given text.
     */
    private fun note(appointmentId: Long, text: String) = app.shifts.enqueue(appointmentId, "note", JSONObject().put("note_text", text))

    /**
     * This counts matches instead of testing for one, so a record that reaches the server twice
     * shows up as 2.
     */
    private fun sent(text: String) = server.events.count { it.optString("note_text") == text }

    /**
     * The click starts a pass, and the wait keeps the next assertion from reading the banner or
     * the queue while that pass is still running.
     */
    private fun syncFromHeader(day: DayActivity) {
        tap(day, R.id.headerSync)
        waitFor("the sync pass") { !day.syncing }
    }

    @Test fun headerSyncSendsWhatWasSavedOfflineAndDownloadsTheScheduleAgain() {
        val day = dashboard()
        // officeDown() returns the function that brings the office back; it is kept here and
        // called before the second pass.
        val officeUp = officeDown()
        // A clock-in as ClockActions saves it once the phone has its fix.
        app.shifts.enqueue(1001, "clock_in", JSONObject().put("latitude", 41.8781).put("longitude", -87.6298).put("accuracy", 8))
        syncFromHeader(day)
        // With the office down the pass sends nothing, and the banner reports the one queued
        // record as still on the phone.
        assertTrue(text(day, R.id.daySyncStatus), text(day, R.id.daySyncStatus).startsWith("No connection yet. 1 record(s) are saved on this phone"))

        officeUp()
        // The fetch time is read before the pass so the later check can show a newer download; !!
        // relies on the first sync having fetched once.
        val fetched = app.schedule.lastFetchedAtMs()!!
        // performClick is used here instead of tap so the in-progress label and spinner can be
        // checked before the pass ends.
        day.findViewById<View>(R.id.headerSync).performClick()
        assertEquals("Sending…", text(day, R.id.headerSync))
        assertEquals(View.VISIBLE, day.findViewById<View>(R.id.headerSyncProgress).visibility)
        waitFor("the sync pass") { !day.syncing }
        assertEquals(day.getString(R.string.sync_online_with_office), text(day, R.id.headerSync))
        assertEquals(View.GONE, day.findViewById<View>(R.id.headerSyncProgress).visibility)
        assertEquals("Sent 1 item to the office.", ShadowToast.getTextOfLatestToast())
        // Only events for appointment 1001 are kept, and exactly one clock_in is expected, so a
        // record sent twice would fail here.
        assertEquals(listOf("clock_in"), server.events.filter { it.optLong("appointment_id") == 1001L }.map { it.getString("action") })
        assertEquals(View.GONE, day.findViewById<View>(R.id.daySyncStatusContainer).visibility)
        // The clock-in made the office copy of the schedule come down again at once.
        assertTrue(app.schedule.lastFetchedAtMs()!! > fetched)
        // The downloaded visit now has a check-in time, so the fresh copy reflects the clock-in
        // that was just sent.
        assertNotNull(app.schedule.visit(1001)!!.checkInTime)

        // Right after, the download is held back and a later one is left to the job.
        jobs.cancel(1393)
        // Job 1393 was cancelled just before, so if a pending 1393 exists afterwards, this pass
        // scheduled it.
        val pulled = app.schedule.lastFetchedAtMs()
        syncFromHeader(day)
        assertEquals(pulled, app.schedule.lastFetchedAtMs())
        val later = checkNotNull(jobs.getPendingJob(1393)) { "no later download was scheduled" }
        // The delay must lie between 1 ms and 15 × 60,000 = 900,000 ms.
        assertTrue(later.minLatencyMillis in 1..15 * 60_000L)
    }

    /**
     * Covers two automatic triggers: a network callback and a direct run of GpsSyncJob.
     */
    @Test fun pendingRecordsGoByThemselvesWhenAValidatedNetworkAppearsAndWhenTheJobRuns() {
        dashboard()
        note(1002, "Network back.")
        val network = ShadowNetwork.newInstance(100)
        val usable = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        // Sending capabilities with INTERNET and VALIDATED to every registered callback looks like
        // a usable network appearing, and the app must send with no tap.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach { it.onCapabilitiesChanged(network, usable) }
        // Both conditions are needed, so the wait ends only when the note is at the office and
        // also gone from the queue.
        waitFor("the note at the office") { sent("Network back.") == 1 && app.shifts.pendingCountStrict() == 0 }

        note(1002, "Job ran.")
        // Queuing a record leaves job 1392 pending.
        assertNotNull(jobs.getPendingJob(1392))
        val job = Robolectric.buildService(GpsSyncJob::class.java).create().get()
        // The parameters carry job id 1392 and empty extras; the remaining arguments are null or
        // false.
        val params = JobParameters(null, null, 1392, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null)
        // onStartJob returning true means the work goes on after the call returns, so the test
        // then waits for jobFinished.
        assertTrue(job.onStartJob(params))
        waitFor("the job to finish") { shadowOf(job).isJobFinished }
        // After a pass that delivered everything, the job asks for no reschedule.
        assertFalse(shadowOf(job).isRescheduleNeeded)
        assertEquals(1, sent("Job ran."))
        assertEquals(0, app.shifts.pendingCountStrict())
    }

    @Test fun recordsRefusedForGoodNeedReviewAndThoseRefusedForNowStayPending() {
        val day = dashboard()
        // Appointment 2001 is refused for good by the server, as the banner text that follows
        // shows.
        note(2001, "Not my visit.")
        syncFromHeader(day)
        val banner = text(day, R.id.daySyncStatus)
        assertTrue(banner, banner.startsWith("1 record was refused by the office, so it will stay on this phone."))
        assertTrue(banner, "This visit is not assigned to you any more. Call the office." in banner)
        // A refusal for good shows the button that leads to the needs-review list in Settings.
        assertEquals(View.VISIBLE, day.findViewById<View>(R.id.dayNeedsReviewSettings).visibility)
        tap(day, R.id.dayNeedsReviewSettings)
        val settings = follow<SettingsActivity>(day)
        waitFor("the needs-review list") { settings.findViewById<View>(R.id.settingsNeedsReviewSection).visibility == View.VISIBLE }
        assertTrue(texts(settings).containsAll(listOf("Visit note", "The office said: This visit is not assigned to you any more. Call the office.")))

        server.refusingForNow = "captured_by_another_caregiver"
        note(1001, "Try me later.")
        syncFromHeader(day)
        // The refused-for-now note stays pending and the refused-for-good note stays in
        // needs-review, so each list holds one record.
        assertEquals(1, app.shifts.pendingOnlyCount())
        assertEquals(1, app.shifts.needsReview().size)
        server.refusingForNow = null
        syncFromHeader(day)
        // Both the attempt refused for now and the accepted retry count at the server, which gives
        // 2.
        assertEquals(2, sent("Try me later."))
        assertEquals(0, app.shifts.pendingOnlyCount())
        // Later passes do not resend the record in needs-review.
        assertEquals(1, sent("Not my visit."))
    }

    /**
     * A changed password plus dropped sessions leaves the saved credential unable to get a new
     * session.
     */
    @Test fun whenTheSessionCannotBeRenewedTheBannerAsksToSignInAgain() {
        val day = dashboard()
        server.changePassword("maria", "Changed2026!")
        server.dropSessions()
        note(1001, "After the change.")
        syncFromHeader(day)
        assertTrue(text(day, R.id.daySyncStatus), text(day, R.id.daySyncStatus).startsWith("Please sign in so this phone can send 1 saved record(s) to the office."))
        // After the failed renewal the saved credential is cleared and the queued note is not
        // sent.
        assertFalse(app.auth.hasSavedCredential())
        assertEquals(0, sent("After the change."))
    }
}
