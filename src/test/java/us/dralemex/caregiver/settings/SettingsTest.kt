package us.dralemex.caregiver.settings

import android.app.Activity
import android.widget.TextView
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
    private fun settings(): SettingsActivity {
        val day = signIn<DayActivity>()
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
}
