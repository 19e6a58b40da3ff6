/*
 * Exercises the Settings screen: the version fields, the keep-signed-in switch, the outcomes of
 * the sync button, listing and discarding records the office flagged, and problem reports sent by
 * hand or by ProblemReportJob. Each test reaches Settings through settings(), taps views by id and
 * polls a shown text until a busy label such as "Sending…" is replaced. Records are put into the
 * outbox directly with app.shifts.enqueue, and what reached the office is read back from
 * server.events and server.reports.
 */
package us.dralemex.caregiver.settings

import android.app.Activity
import android.app.job.JobParameters
import android.os.Bundle
import android.os.PersistableBundle
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowJobService
import us.dralemex.caregiver.R
import us.dralemex.caregiver.diagnostics.ProblemReportJob
import us.dralemex.caregiver.ui.DayActivity
import us.dralemex.caregiver.ui.LoginActivity
import us.dralemex.caregiver.ui.SettingsActivity

class SettingsTest : SettingsRun() {
    @Test fun settingsShowsTheAppAndSwitchesAutomaticSignInAndSyncs() {
        val s = settings()
        // The version fields are compared to fixed build values, and the agency address to the
        // test server's base URL.
        assertEquals("1.3.12", text(s, R.id.settingsVersionName))
        assertEquals("38", text(s, R.id.settingsVersionCode))
        assertEquals("2026-11-05", text(s, R.id.settingsBuildDate))
        assertEquals(server.baseUrl, text(s, R.id.settingsAgencyAddress))

        val keep = s.findViewById<SwitchCompat>(R.id.settingsKeepSignedIn)
        assertTrue(keep.isChecked)
        assertTrue(app.auth.hasSavedCredential())
        // Turning the switch off must also delete the saved credential, not only clear the
        // setting.
        keep.performClick()
        assertFalse(app.auth.autoSignInEnabled())
        assertFalse(app.auth.hasSavedCredential())

        tap(s, R.id.settingsSync)
        // "Sending…" is the busy label, so the result is read only once the label has changed.
        waitFor("the sync answer") { text(s, R.id.settingsSync) != "Sending…" }
        assertTrue(texts(s).toString(), screenHas(s, "Everything on this phone has reached the office."))

        // The office forgets the session; with no saved password the phone must sign in again.
        server.dropSessions()
        tap(s, R.id.settingsSync)
        // With no saved password the sync cannot sign in again on its own, so Settings starts the
        // sign-in screen and finishes itself.
        waitFor("the sign-in screen") { shadowOf(s).peekNextStartedActivity() != null }
        assertTrue(follow<Activity>(s) is LoginActivity)
        assertTrue(s.isFinishing)
    }

    @Test fun unsentAndNeedsReviewRecordsAreListedAndDiscardedAfterAsking() {
        val day = signIn<DayActivity>()
        // A note this phone saved for the visit on day 6, which the office has since cancelled.
        app.shifts.enqueue(1006, "note", JSONObject().put("note_text", "Client asked to reschedule."))
        val s = settings(day)
        // The count message shows once the enqueued record has been counted as unsent.
        waitFor("the count") { screenHas(s, "1 record(s) have not reached the office yet. They are safe on this phone.") }

        tap(s, R.id.settingsSync)
        // The sync sends the note, and the office's answer places it in the needs-review section.
        waitFor("the review list") { s.findViewById<View>(R.id.settingsNeedsReviewSection).isShown }
        val row = s.findViewById<ViewGroup>(R.id.settingsNeedsReviewItems)
        // There is one row per flagged record, and its texts come in order: kind, visit, time,
        // then the office's reason.
        assertEquals(1, row.childCount)
        val shown = texts(row)
        assertEquals("Visit note", shown[0])
        // The visit line must name the visit rather than the generic fallback wording.
        assertTrue(shown.toString(), shown[1].startsWith("Visit: ") && "a visit this phone" !in shown[1])
        assertTrue(shown.toString(), shown[2].startsWith("When it happened: ") && " at " in shown[2])
        assertEquals("The office said: The office cancelled this visit. Call the office — this needs a person to sort out.", shown[3])
        // The note did reach the office: the review comes from the office's answer, not from a
        // failed send.
        assertTrue(server.events.any { it.optString("action") == "note" && it.optLong("appointment_id") == 1006L })

        row.findViewById<View>(R.id.needsReviewDiscard).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        // The negative button of the confirmation keeps the record.
        assertEquals(1, app.shifts.needsReview().size)
        row.findViewById<View>(R.id.needsReviewDiscard).performClick()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(ask.isShowing)
        // Only the positive button discards it, and the section hides once the list is empty.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the record to go") { !s.findViewById<View>(R.id.settingsNeedsReviewSection).isShown }
        assertTrue(app.shifts.needsReview().isEmpty())
        assertTrue(screenHas(s, "Everything on this phone has reached the office."))
    }

    /** Runs the report job as JobScheduler would and waits until it says it is done. */
    private fun runReportJob(): ShadowJobService {
        // The service is created without a scheduler, so the test calls onStartJob itself.
        val job = Robolectric.buildService(ProblemReportJob::class.java).create().get()
        // The parameters are built directly with job id 1391 and empty extras, since no
        // JobScheduler supplies them.
        val params = JobParameters(null, "", 1391, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null)
        // A true result means the work goes on in the background, so the shadow is polled until
        // the job reports that it has finished.
        assertTrue(job.onStartJob(params))
        return shadowOf(job).also { shadow -> waitFor("the report job") { shadow.isJobFinished } }
    }

    @Test fun problemReportsReachTheOfficeByHandAndFromTheReportJob() {
        val s = settings()
        tap(s, R.id.settingsProblemReport)
        // The busy label is set at the tap itself, before the report has finished.
        assertEquals("Saving problem report…", text(s, R.id.settingsProblemResult))
        waitFor("the report's outcome") { text(s, R.id.settingsProblemResult) != "Saving problem report…" }
        assertEquals("Your problem report reached the office.", text(s, R.id.settingsProblemResult))
        // single() also asserts that exactly one report reached the server.
        val manual = server.reports.single()
        assertEquals("manual", manual.getString("kind"))
        // The caregiver id is compared as text, so the check passes whether the JSON holds it as a
        // number or as a string.
        assertEquals("7", manual.get("expected_caregiver_id").toString())
        assertTrue(manual.getString("log").contains("context"))

        // The main thread stops answering: the watchdog posts its probe, then 6 s pass without the
        // main looper running it, and it saves a main_hang report.
        Thread.sleep(1_500)
        SystemClock.sleep(6_000)
        // A hang report is saved under problem-log with "-main_hang-" in its name and the
        // extension pending.
        val saved = { app.filesDir.resolve("problem-log").walk().any { it.name.contains("-main_hang-") && it.extension == "pending" } }
        val until = System.currentTimeMillis() + 10_000
        // The file is polled in real time for up to 10 s, because the watchdog writes it from its
        // own thread.
        while (!saved() && System.currentTimeMillis() < until) Thread.sleep(50)
        assertTrue(saved())
        // The hang report has only been saved so far; the server still holds just the manual one.
        assertEquals(1, server.reports.size)
        val job = runReportJob()
        // No reschedule is requested because nothing is left to send.
        assertFalse(job.isRescheduleNeeded)
        // The order shows the manual report first, then the hang report sent by the job.
        assertEquals(listOf("manual", "main_hang"), server.reports.map { it.getString("kind") })
    }

    @Test fun reportsWaitWhileRecordsAreUnsent() {
        val s = settings()
        // The note is enqueued after Settings opens, so the tap below finds an unsent record.
        app.shifts.enqueue(1003, "note", JSONObject().put("note_text", "Bring the walker tomorrow."))
        tap(s, R.id.settingsProblemReport)
        waitFor("the report's outcome") { text(s, R.id.settingsProblemResult) != "Saving problem report…" }
        assertEquals("Your problem report is saved on this phone. It has not reached the office yet; it will retry after your visit records send.",
            text(s, R.id.settingsProblemResult))
        val job = runReportJob()
        // While a record is unsent the job asks to run again and sends no report.
        assertTrue(job.isRescheduleNeeded)
        assertTrue(server.reports.isEmpty())
    }

    @Test fun manualReportsAreLimitedToSixAnHour() {
        val s = settings()
        // Seven taps are made: six within the hour are sent, and the seventh is refused.
        repeat(7) {
            tap(s, R.id.settingsProblemReport)
            waitFor("the report's outcome") { text(s, R.id.settingsProblemResult) != "Saving problem report…" }
        }
        assertEquals("Several reports were already saved recently. Please try again later.", text(s, R.id.settingsProblemResult))
        // Exactly six manual reports reach the server, so the refused seventh was never sent.
        assertEquals(6, server.reports.count { it.getString("kind") == "manual" })
    }
}
