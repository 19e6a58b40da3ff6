/*
 * Walks through the sign-in flows end to end on the real screens: online sign-in and its refusals,
 * offline sign-in from the vault, automatic sign-in on the next launch, silent renewal of a
 * dropped session, signing out and changing agency. Most tests sign in, take the started activity
 * and carry on from the next screen. Offline cases stop the server after a first online sign-in,
 * and expiry is forced by rewriting the vault's fetched-at time in the app database.
 */
package us.dralemex.caregiver.auth

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import us.dralemex.caregiver.ScreenTaps
import us.dralemex.caregiver.R
import us.dralemex.caregiver.data.CareConnectDb
import us.dralemex.caregiver.data.ScheduleRepository
import us.dralemex.caregiver.network.AgencyAddress
import us.dralemex.caregiver.ui.DayActivity
import us.dralemex.caregiver.ui.LoginActivity
import us.dralemex.caregiver.ui.SettingsActivity

/** Issue 4: signing in (online, offline, automatically), the silent renewal, signing out, changing agency. */
class SignInTest : ScreenTaps() {
    @Test fun onlineSignInLandsOnTheDashboardAndRefusalsStayOnSignIn() {
        val login = launch()
        login.findViewById<TextView>(R.id.loginUsername).text = "maria"
        // With the password left empty the message is set at once on the click, which is why it is
        // asserted without waiting.
        login.findViewById<View>(R.id.loginButton).performClick()
        assertEquals("Enter your username and your password.", text(login, R.id.loginMessage))

        typeSignIn(login, password = "Wrong2026!")
        waitFor("the refusal") { "not correct" in text(login, R.id.loginMessage) }
        assertEquals("That username or password is not correct. Check it and try again.", text(login, R.id.loginMessage))
        // A wrong password leaves the sign-in activity open and starts nothing.
        assertNull(shadowOf(login).peekNextStartedActivity())
        assertFalse(login.isFinishing)

        typeSignIn(login)
        waitForStart(login)
        val day = follow<DayActivity>(login)
        // Once signed in, the Dashboard lists today's visits with their clients and counts two for
        // today.
        waitFor("today's visits") { screenHas(day, "Ellie") && screenHas(day, "Harold Brooks") }
        assertEquals("Sunrise Home Care", text(day, R.id.headerAgencyName))
        assertEquals("2", text(day, R.id.dayTodayCount))
    }

    @Test fun offlineSignInUsesTheVaultAndRefusesWrongOrExpired() {
        val first = launch()
        // Remember is cleared so no credential is saved, which leaves only the vault for the
        // offline attempts.
        first.findViewById<CheckBox>(R.id.loginRemember).isChecked = false
        typeSignIn(first)
        waitForStart(first)
        assertFalse(app.auth.hasSavedCredential())
        shadowOf(first).nextStartedActivity
        server.stop()

        val login = launch()
        // With the server stopped, the screen says offline sign-in is possible before anything is
        // typed.
        waitFor("the offline banner") { screenHas(login, "You can sign in here with or without a signal.") }
        typeSignIn(login, password = "Wrong2026!")
        waitFor("the refusal") { "not correct" in text(login, R.id.loginMessage) }
        // Offline, the password is judged against the vault, and the message names only the
        // password, unlike the online one.
        assertEquals("That password is not correct. Check it and try again.", text(login, R.id.loginMessage))

        val db = CareConnectDb.get(app)
        val fetched = db.metaGet("vault_fetched_at")!!
        // Moves the fetched-at time eight days back in milliseconds, past the seven-day limit: 8 ×
        // 24 × 3600 × 1000 = 691,200,000 ms before now.
        db.metaPut("vault_fetched_at", (System.currentTimeMillis() - 8L * 24 * 3600 * 1000).toString())
        typeSignIn(login)
        waitFor("the expiry refusal") { "too long" in text(login, R.id.loginMessage) }
        assertTrue(text(login, R.id.loginMessage).startsWith("This phone has been without a signal for too long to sign in offline."))
        assertNull(shadowOf(login).peekNextStartedActivity())

        // Restoring the saved value makes the same vault valid again, so the right password now
        // gets through.
        db.metaPut("vault_fetched_at", fetched)
        typeSignIn(login)
        waitForStart(login)
        val day = follow<DayActivity>(login)
        waitFor("the saved visits") { screenHas(day, "Ellie") }
    }

    @Test fun keepMeSignedInSignsInAgainOnTheNextLaunch() {
        val first = launch()
        // Keep me signed in starts ticked.
        assertTrue(first.findViewById<CheckBox>(R.id.loginRemember).isChecked)
        typeSignIn(first)
        waitForStart(first)
        assertTrue(app.auth.hasSavedCredential())

        val again = launch()
        // The second launch needs no typing: the saved credential signs in by itself.
        waitForStart(again)
        val day = follow<DayActivity>(again)
        waitFor("the visits") { screenHas(day, "Ellie") }
    }

    @Test fun aDroppedSessionIsRenewedSilentlyAndTheCallSucceedsOnce() {
        val day = signIn<DayActivity>()
        waitFor("the first sync") { !day.syncing }
        // The generation is read before the sessions are dropped, so one renewal shows as exactly
        // +1.
        val generation = app.auth.sessionGeneration
        server.dropSessions()
        // Queueing a note for appointment 1001 gives the sync a call that needs a session.
        app.shifts.enqueue(1001, "note", JSONObject().put("note_text", "Arrived early."))
        day.findViewById<View>(R.id.headerSync).performClick()
        waitFor("the note at the office") { !day.syncing && server.events.isNotEmpty() }
        // Exactly one copy of the note at the server shows the renewed call was not sent twice.
        assertEquals(1, server.events.count { it.optString("note_text") == "Arrived early." })
        assertEquals(generation + 1, app.auth.sessionGeneration)
        waitFor("the banner") { screenHas(day, "Sent 1 item to the office.") || !screenHas(day, "record") }
        // An empty outbox and no started activity show the renewal neither lost the note nor sent
        // the user back to sign-in.
        assertEquals(0, app.shifts.pendingCountStrict())
        assertNull(shadowOf(day).peekNextStartedActivity())
    }

    @Test fun signOutFromTheHeaderForgetsThePasswordButKeepsTheUsername() {
        val day = signIn<DayActivity>()
        day.findViewById<View>(R.id.headerLogout).performClick()
        // The dialog title is read through the AppCompat alert title id.
        assertEquals("Sign out?", dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        tapDialog()
        waitForStart(day)
        val login = follow<LoginActivity>(day)
        assertFalse(app.auth.hasSavedCredential())
        assertEquals("maria", text(login, R.id.loginUsername))
        // The agency box staying hidden shows the agency is still set, unlike after changing
        // agency.
        assertTrue(login.findViewById<View>(R.id.loginAgencyBox).visibility != View.VISIBLE)
    }

    @Test fun changingAgencyIsRefusedWithUnsentRecordsAndOtherwiseWipesTheAccount() {
        val day = signIn<DayActivity>()
        waitFor("the first sync") { !day.syncing }
        val settings = open(SettingsActivity::class.java)
        // A task ticked and a note begun for Ellie's visit, as the Tasks and Visit screens keep them.
        val tasks = (app.schedule.tasksOrProblem(1001) as ScheduleRepository.Tasks.Known).list
        // After the ticked task and the saved draft, the refusal below reports one unsent record.
        app.shifts.enqueueTaskUpdate(1001, tasks.first(), true, null)
        val draft = app.shifts.openNoteDraft(1001, 7).also { app.shifts.saveNoteDraft(it, "Ellie seemed tired.", false) }
        settings.findViewById<View>(R.id.settingsChangeAgency).performClick()
        assertEquals(
            "There are still 1 record(s) on this phone that the office has not received. They belong to the agency " +
                "you are signed in to now. Send them first, then you can change agency.",
            dialogMessage(),
        )
        // Dismissing the refusal leaves the agency address unchanged.
        tapDialog()
        assertEquals(server.baseUrl, AgencyAddress.current(app))

        // Once a sync leaves nothing pending, the user signs out, and the change is then offered
        // from the sign-in screen.
        settings.findViewById<View>(R.id.settingsSync).performClick()
        waitFor("the record sent") { app.shifts.pendingCountStrict() == 0 }
        settings.findViewById<View>(R.id.headerLogout).performClick()
        tapDialog()
        waitForStart(settings)
        val login = follow<LoginActivity>(settings)
        assertNotNull(AgencyAddress.cachedLogoFile(app))
        // Confirming the change wipes the account: address, agency name, logo, user, vault, cached
        // schedule and fetch time all go, and the address box is shown again.
        login.findViewById<View>(R.id.loginAgencyChange).performClick()
        tapDialog()
        waitFor("the address box") { login.findViewById<View>(R.id.loginAgencyBox).visibility == View.VISIBLE }
        assertNull(AgencyAddress.current(app))
        assertNull(AgencyAddress.displayName(app))
        assertNull(AgencyAddress.cachedLogoFile(app))
        assertNull(app.auth.signedInUsername())
        assertNull(app.auth.userId())
        assertFalse(app.offlineAuth.hasVault())
        assertEquals(0, app.schedule.dashboardSnapshot().todayVisits)
        assertNull(app.schedule.lastFetchedAtMs())
        assertTrue(screenHas(login, "This is the web address you use for CareConnect"))
        // The draft is gone and each task's local state equals what the server had reported, so
        // the ticked task is undone.
        assertNull(app.shifts.noteDraft(draft))
        assertEquals(tasks.map { it.completedOnServer }, app.shifts.localTaskState(1001, tasks).values.toList())
    }
}
