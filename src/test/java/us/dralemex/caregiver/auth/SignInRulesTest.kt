/*
 * Drives the sign-in screen against the office server to check the rules around sign-in: which
 * typed agency addresses are kept, what a refused user leaves on the phone, when the offline vault
 * may be used, and when automatic sign-in stops. Each test types into the real screen, then reads
 * the message line and whether another activity was started. The offline cases first sign in
 * online and then stop the server, so later attempts can only use what that first sign-in stored.
 */
package us.dralemex.caregiver.auth

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import us.dralemex.caregiver.R
import us.dralemex.caregiver.ScreenTaps
import us.dralemex.caregiver.data.CareConnectDb
import us.dralemex.caregiver.network.AgencyAddress
import us.dralemex.caregiver.ui.DayActivity
import us.dralemex.caregiver.ui.LoginActivity

/** The rules sign-in rests on: the agency address, the office's refusals, the vault's limits, automatic sign-in. */
class SignInRulesTest : ScreenTaps() {
    /**
     * Fills all three fields and clicks the button; the defaults are an account the server
     * accepts, so callers override only what their case needs.
     */
    private fun type(login: LoginActivity, agency: String, user: String = "maria", password: String = "Care2026!") {
        login.findViewById<TextView>(R.id.loginAgency).text = agency
        login.findViewById<TextView>(R.id.loginUsername).text = user
        login.findViewById<TextView>(R.id.loginPassword).text = password
        login.findViewById<View>(R.id.loginButton).performClick()
    }

    /**
     * A refusal counts as shown only once the progress indicator is gone and the message holds the
     * expected text; asserting that nothing was started then proves the screen did not move on.
     */
    private fun refusal(login: LoginActivity, expected: String) {
        waitFor("\"$expected\"") { !login.findViewById<View>(R.id.loginProgress).isShown && expected in text(login, R.id.loginMessage) }
        assertNull(shadowOf(login).peekNextStartedActivity())
    }

    @Test fun anAgencyAddressIsUsedOnlyWhenItIsAnAddressThatAnswersAsCareConnect() {
        val login = launch()
        val host = server.baseUrl.removePrefix("https://")
        // Empty text, plain words, a word without a dot, an empty first label and an empty label
        // between dots each get the same format message.
        for (typed in listOf("", "sunrise home care", "office", "https://.example", "office..example")) {
            type(login, typed)
            refusal(login, "That does not look like a web address.")
        }
        // The update host answers on the same machine, but not as an office.
        type(login, host.replace("office.example", "updates.vendor.example"))
        refusal(login, "Could not find CareConnect at ${host.replace("office.example", "updates.vendor.example")}.")
        // A host that answers but not as the app's server must leave no agency address saved.
        assertNull(AgencyAddress.current(app))

        // Surrounding spaces, an upper-case scheme and host and a trailing path are still
        // accepted, and the saved address equals the server's base URL exactly.
        type(login, "  HTTPS://${host.uppercase()}/modules/  ")
        waitForStart(login)
        assertEquals(server.baseUrl, AgencyAddress.current(app))
    }

    @Test fun theOfficeRefusingAUserIsShownAndNothingIsKept() {
        val login = launch()
        typeSignIn(login, user = "devon", password = "Shift2026!")
        // A user the server refuses leaves neither an offline vault nor a saved credential behind.
        refusal(login, "The server would not let this phone sign in. Call the office.")
        assertFalse(app.offlineAuth.hasVault())
        assertFalse(app.auth.hasSavedCredential())
    }

    @Test fun theVaultServesOnlyItsOwnUserAndOnlyUntilTheOfficeSaysItExpires() {
        val first = launch()
        // Keep me signed in is cleared so the next launch stops on sign-in, and stopping the
        // server forces every later attempt onto the vault.
        first.findViewById<CheckBox>(R.id.loginRemember).isChecked = false
        typeSignIn(first)
        waitForStart(first)
        // Taking the started Dashboard intent off the queue keeps the later refusal checks, which
        // assert nothing was started, from seeing it.
        shadowOf(first).nextStartedActivity
        server.stop()

        val login = launch()
        typeSignIn(login, user = "devon", password = "Shift2026!")
        // The vault serves only the user who filled it, so another username is refused while the
        // server is down.
        refusal(login, "This phone has not been set up for \"devon\" yet.")
        // The office's own expiry counts even while the phone's seven days have not run out.
        CareConnectDb.get(app).metaPut("vault_expires_at", "2020-01-01T00:00:00-06:00")
        typeSignIn(login)
        refusal(login, "This phone has been without a signal for too long to sign in offline.")
        // A vault sent without an expiry is judged by the phone's seven days alone.
        OfflineAuthenticator(app).storeVault(JSONObject())
        assertFalse(OfflineAuthenticator(app).vaultExpired())
    }

    @Test fun automaticSignInStopsOnceThePasswordNoLongerWorksOrAfterSigningOut() {
        val first = launch()
        typeSignIn(first)
        waitForStart(first)
        shadowOf(first).nextStartedActivity
        // Changing the password and dropping sessions leaves a saved credential that no longer
        // works when the next launch tries it.
        server.changePassword("maria", "Changed2026!")
        server.dropSessions()

        val again = launch()
        // The failed automatic attempt deletes the saved credential but keeps the username filled
        // in.
        refusal(again, "That username or password is not correct. Check it and try again.")
        assertFalse(app.auth.hasSavedCredential())
        assertEquals("maria", text(again, R.id.loginUsername))

        typeSignIn(again, password = "Changed2026!")
        waitForStart(again)
        val day = follow<DayActivity>(again)
        // Signing out from the header asks in a dialog, then starts sign-in.
        tap(day, R.id.headerLogout)
        tapDialog()
        waitForStart(day)
        shadowOf(day).nextStartedActivity
        val afterSignOut = launch()
        // After signing out, the next launch waits for the user: the button is enabled and nothing
        // is started.
        assertTrue(afterSignOut.findViewById<View>(R.id.loginButton).isEnabled)
        assertNull(shadowOf(afterSignOut).peekNextStartedActivity())
    }
}
