/*
 * Checks the rules behind automatic sync: a network change starts one only when a network newly
 * becomes validated, GpsSyncJob asks to be rescheduled while the office cannot be reached, records
 * whose payload no longer decrypts hold back no later record, and a failed schedule download is
 * reported and retried at the next sync. Notes are enqueued for visit 1002 and counted at the
 * office by their text. Network changes are fed straight into the ConnectivityManager callbacks
 * the app registered.
 */
package us.dralemex.caregiver.sync

import android.app.job.JobParameters
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.PersistableBundle
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import us.dralemex.caregiver.R
import us.dralemex.caregiver.ScreenTaps
import us.dralemex.caregiver.data.CareConnectDb
import us.dralemex.caregiver.ui.DayActivity
import us.dralemex.caregiver.ui.SettingsActivity

/** The rules automatic sync and the schedule download rest on. */
class SyncRulesTest : ScreenTaps() {
    /**
     * Waits for the Dashboard's first sync, so its requests do not mix with the ones the test
     * provokes.
     */
    private fun dashboard(): DayActivity = signIn<DayActivity>().also { d -> waitFor("the first sync") { !d.syncing } }

    private fun note(text: String) = app.shifts.enqueue(1002, "note", JSONObject().put("note_text", text))

    /**
     * Counts the office events carrying this note text; 0 or 1 shows whether a sync has sent the
     * note.
     */
    private fun sent(text: String) = server.events.count { it.optString("note_text") == text }

    /**
     * The callbacks are read fresh on each use, so any registered later are included.
     */
    private val callbacks get() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks

    private fun report(network: Network, usable: Boolean) {
        // The capabilities always include INTERNET and include VALIDATED only when usable is true,
        // and they are handed to every registered callback.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (usable) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        callbacks.forEach { it.onCapabilitiesChanged(network, caps) }
    }

    @Test fun onlyANetworkThatNewlyBecomesValidatedStartsASync() {
        dashboard()
        val wifi = ShadowNetwork.newInstance(7)
        note("Before validation.")
        report(wifi, usable = false)
        // A fixed real-time wait is used, because what is asserted is that nothing was sent.
        Thread.sleep(1500); idle()
        assertEquals(0, sent("Before validation."))
        report(wifi, usable = true)
        waitFor("the first note") { sent("Before validation.") == 1 }

        // The same network reported again (a new signal strength, say) is not a new chance to send.
        note("Same network.")
        report(wifi, usable = true)
        Thread.sleep(1500); idle()
        assertEquals(0, sent("Same network."))
        // Lost and found again, it is.
        callbacks.forEach { it.onLost(wifi) }
        report(wifi, usable = true)
        waitFor("the second note") { sent("Same network.") == 1 }
    }

    @Test fun theJobAsksToRunAgainWhileRecordsCannotReachTheOffice() {
        dashboard()
        note("Office closed.")
        // officeDown returns the function that brings the office back, which is called at the end
        // of the test.
        val officeUp = officeDown()
        val job = Robolectric.buildService(GpsSyncJob::class.java).create().get()
        // The job is started by hand with id 1392 and empty extras.
        job.onStartJob(JobParameters(null, null, 1392, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null))
        waitFor("the job to finish") { shadowOf(job).isJobFinished }
        assertTrue(shadowOf(job).isRescheduleNeeded)
        // The note is still in the outbox, waiting for the next run.
        assertEquals(1, app.shifts.pendingOnlyCount())
        officeUp()
    }

    @Test fun aFullBatchOfRecordsThatNoLongerDecryptHoldsBackNoOtherRecord() {
        val day = dashboard()
        repeat(50) { note("Lost key $it.") }
        // Rewriting payload_enc for every outbox row makes all 50 notes unreadable.
        CareConnectDb.get(app).writableDatabase.execSQL("UPDATE outbox SET payload_enc = 'unreadable'")
        // This note is queued after the unreadable ones and must still reach the office.
        note("After the lost key.")
        tap(day, R.id.headerSync)
        waitFor("the later note at the office") { sent("After the lost key.") == 1 }
    }

    @Test fun aFailedScheduleDownloadIsSaidAndTriedAgainAtTheNextSyncDespiteTheThrottle() {
        val day = dashboard()
        val officeUp = officeDown()
        // Settings' sync asks for the download whatever the throttle says.
        val settings = open(SettingsActivity::class.java)
        tap(settings, R.id.settingsSync)
        // The button being enabled again marks the settings sync as finished.
        waitFor("the settings sync") { settings.findViewById<View>(R.id.settingsSync).isEnabled }
        assertTrue(text(settings, R.id.settingsUnsentStatus), "Could not update the schedule from the office." in text(settings, R.id.settingsUnsentStatus))
        // The Dashboard must report the failure too, together with the time of the last good
        // download.
        waitFor("the dashboard to say so") { text(day, R.id.dayScheduleFreshness).startsWith("Could not update — last updated ") }

        officeUp()
        // The last fetch time before the header sync, which the retry has to move forward.
        val before = app.schedule.lastFetchedAtMs()!!
        tap(day, R.id.headerSync)
        waitFor("the header sync") { !day.syncing }
        assertTrue(app.schedule.lastFetchedAtMs()!! > before)
        // After a successful retry, the freshness line goes back to its normal wording.
        assertTrue(text(day, R.id.dayScheduleFreshness).startsWith("Schedule updated "))
    }
}
