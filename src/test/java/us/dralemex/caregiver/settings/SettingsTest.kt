package us.dralemex.caregiver.settings

import android.app.Activity
import android.widget.TextView
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.widget.SwitchCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import android.view.ViewGroup
import android.widget.ListView
import us.dralemex.caregiver.AppRun
import us.dralemex.caregiver.R
import us.dralemex.caregiver.ui.DayActivity
import us.dralemex.caregiver.ui.LoginActivity
import us.dralemex.caregiver.ui.SettingsActivity

class SettingsTest : AppRun() {
    /** Signs in, then taps ⋮ → Settings on the Dashboard. */
    private fun settings(day: DayActivity = signIn()): SettingsActivity {
        day.findViewById<android.view.View>(R.id.headerMenu).performClick()
        idle()
        val list = shadowOf(app).latestPopupWindow.contentView.let { it as? ListView ?: (it as ViewGroup).getChildAt(0) as ListView }
        val at = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == "Settings" }
        list.performItemClick(list.adapter.getView(at, null, list), at, list.adapter.getItemId(at))
        return follow(day)
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test fun settingsShowsTheAppAndSwitchesAutomaticSignInAndSyncs() {
        val s = settings()
        assertEquals("1.3.12", text(s, R.id.settingsVersionName))
        assertEquals("38", text(s, R.id.settingsVersionCode))
        assertEquals("2026-11-05", text(s, R.id.settingsBuildDate))
        assertEquals(server.baseUrl, text(s, R.id.settingsAgencyAddress))

        val keep = s.findViewById<SwitchCompat>(R.id.settingsKeepSignedIn)
        assertTrue(keep.isChecked)
        assertTrue(app.auth.hasSavedCredential())
        keep.performClick()
        assertFalse(app.auth.autoSignInEnabled())
        assertFalse(app.auth.hasSavedCredential())

        s.findViewById<android.view.View>(R.id.settingsSync).performClick()
        waitFor("the sync answer") { text(s, R.id.settingsSync) != "Sending…" }
        assertTrue(texts(s).toString(), screenHas(s, "Everything on this phone has reached the office."))

        // The office forgets the session; with no saved password the phone must sign in again.
        server.dropSessions()
        s.findViewById<android.view.View>(R.id.settingsSync).performClick()
        waitFor("the sign-in screen") { shadowOf(s).peekNextStartedActivity() != null }
        assertTrue(follow<Activity>(s) is LoginActivity)
        assertTrue(s.isFinishing)
    }

    @Test fun unsentAndNeedsReviewRecordsAreListedAndDiscardedAfterAsking() {
        val day = signIn<DayActivity>()
        // A note this phone saved for the visit on day 6, which the office has since cancelled.
        app.shifts.enqueue(1006, "note", JSONObject().put("note_text", "Client asked to reschedule."))
        val s = settings(day)
        waitFor("the count") { screenHas(s, "1 record(s) have not reached the office yet. They are safe on this phone.") }

        s.findViewById<View>(R.id.settingsSync).performClick()
        waitFor("the review list") { s.findViewById<View>(R.id.settingsNeedsReviewSection).isShown }
        val row = s.findViewById<ViewGroup>(R.id.settingsNeedsReviewItems)
        assertEquals(1, row.childCount)
        val shown = texts(row)
        assertEquals("Visit note", shown[0])
        assertTrue(shown.toString(), shown[1].startsWith("Visit: ") && "a visit this phone" !in shown[1])
        assertTrue(shown.toString(), shown[2].startsWith("When it happened: ") && " at " in shown[2])
        assertEquals("The office said: The office cancelled this visit. Call the office — this needs a person to sort out.", shown[3])
        assertTrue(server.events.any { it.optString("action") == "note" && it.optLong("appointment_id") == 1006L })

        row.findViewById<View>(R.id.needsReviewDiscard).performClick()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(ask.isShowing)
        assertEquals(1, app.shifts.needsReview().size)
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the record to go") { !s.findViewById<View>(R.id.settingsNeedsReviewSection).isShown }
        assertTrue(app.shifts.needsReview().isEmpty())
        assertTrue(screenHas(s, "Everything on this phone has reached the office."))
    }
}
