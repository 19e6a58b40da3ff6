/*
 * Tests the app-update path from Settings and from the Dashboard against an update host whose
 * offered version is set by offer(). A check reports whether a newer version exists, and it hides
 * Update now while records are unsent or a visit is in progress. Update now downloads the APK,
 * asks for install permission when needed and hands the APK to a PackageInstaller session; the
 * test then plays the installer's answers through WaitingInstallerSession. Other tests check that
 * an APK with another signer, or one changed after the manifest, is refused, and that the
 * Dashboard shows a once-a-day update prompt.
 */
package us.dralemex.caregiver.settings

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import us.dralemex.caregiver.R
import us.dralemex.caregiver.stubs.WaitingInstallerSession
import us.dralemex.caregiver.stubs.WaitingInstallerSession.Companion.CONFIRM_INSTALL
import us.dralemex.caregiver.stubs.standInApk
import us.dralemex.caregiver.ui.DayActivity
import us.dralemex.caregiver.ui.SettingsActivity
import us.dralemex.caregiver.update.UpdateInstallReceiver
import us.dralemex.caregiver.update.UpdateInstaller

class UpdateTest : SettingsRun() {
    /** The update host is fixed at updates.vendor.example:443; the stand-in serves it there. */
    override val officePort = 443

    /** The update host offers 1.3.13 (39): the vendor's APK, or [apk] when a test hands it one. */
    private fun offer(apk: ByteArray? = null) {
        // Version code 39 is one above the installed 38 checked in SettingsTest, so a check finds
        // an update.
        server.updateVersionCode = 39
        server.updateVersionName = "1.3.13"
        // When null, the host serves its default APK.
        server.updateApk = apk
    }

    private fun checkForUpdates(s: SettingsActivity): String {
        tap(s, R.id.settingsCheckUpdate)
        // The check is over once the result text leaves "Checking for updates…", and that result
        // text is returned.
        waitFor("the update check") { text(s, R.id.settingsUpdateResult) != "Checking for updates…" }
        return text(s, R.id.settingsUpdateResult)
    }

    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).isShown

    private fun readyToUpdate(): SettingsActivity {
        val s = settings()
        assertEquals("Version 1.3.13 is available", checkForUpdates(s))
        // Update now becomes visible after the result text changes, so it is awaited on its own.
        waitFor("Update now") { shown(s, R.id.settingsUpdateNow) }
        return s
    }

    @Test fun checkForUpdatesAnswersAndIsBlockedWhileWorkIsOnThePhone() {
        val s = settings()
        // With nothing offered, the check finds no newer version and Update now stays hidden.
        assertEquals("You have the latest version", checkForUpdates(s))
        assertFalse(shown(s, R.id.settingsUpdateNow))

        offer()
        assertEquals("Version 1.3.13 is available", checkForUpdates(s))
        waitFor("Update now") { shown(s, R.id.settingsUpdateNow) }

        // An unsent note still lets the check find the version, but Update now is hidden and the
        // reason is shown.
        app.shifts.enqueue(1003, "note", JSONObject().put("note_text", "Bring the walker tomorrow."))
        assertEquals("Version 1.3.13 is available", checkForUpdates(s))
        waitFor("the reason") { shown(s, R.id.settingsUpdateSafety) }
        assertEquals("You have work that has not reached the office yet. Tap Sync online with office, then come back here to update.",
            text(s, R.id.settingsUpdateSafety))
        assertFalse(shown(s, R.id.settingsUpdateNow))

        // A clock_in record gives a different reason, so a visit in progress is told apart from
        // other unsent work.
        app.shifts.enqueue(1001, "clock_in", JSONObject())
        checkForUpdates(s)
        waitFor("the reason") { shown(s, R.id.settingsUpdateSafety) }
        assertEquals("You have a visit in progress. Finish the visit, then come back here to update.", text(s, R.id.settingsUpdateSafety))

        server.stop()
        // With the server stopped, the check must give the connection message, not "latest
        // version".
        assertEquals("Could not check for updates. Check the connection and try again.", checkForUpdates(s))
    }

    /** Sends what Android's installer sends to the app's status receiver for [session]. */
    private fun installerAnswers(session: Int, status: Int) {
        // getValue throws if no receiver was recorded for this session, so this call also checks
        // that the app registered one.
        WaitingInstallerSession.receivers.getValue(session).sendIntent(app, 0,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_SESSION_ID, session), null, null)
        idle()
    }

    private fun recoveryPrompt() = ShadowDialog.getLatestDialog() as AlertDialog

    /** After Update now on [s]: the APK is in an installer session that waits, and Android asks to confirm. */
    private fun handedToInstaller(s: SettingsActivity): Int {
        // Waits for the result to move on from "available" to the next state.
        waitFor("the hand-off") { text(s, R.id.settingsUpdateResult) != "Version 1.3.13 is available" }
        assertEquals("Version 1.3.13 is ready to install", text(s, R.id.settingsUpdateResult))
        assertEquals("Waiting for Android to finish the update…", text(s, R.id.settingsUpdateProgressText))
        // Exactly one session exists, created by this app for its own package.
        val session = app.packageManager.packageInstaller.mySessions.single()
        assertEquals(app.packageName, session.appPackageName)
        assertTrue(UpdateInstaller.isInstallPending(app))
        // Android asks for the caregiver's confirmation: the screen in front opens it.
        waitFor("Android's install confirmation") { generateSequence { shadowOf(s).nextStartedActivity }.any { it.action == CONFIRM_INSTALL } }
        return session.sessionId
    }

    @Test fun updateNowHandsTheApkToTheInstallerAndTheCaregiverConfirmsOrCancels() {
        offer()
        // Install permission is denied first, so the app has to request the permission screen.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val s = readyToUpdate()
        tap(s, R.id.settingsUpdateNow)
        // Android first asks the caregiver to let CareConnect install apps; they allow it and return.
        var ask: Intent? = null
        waitFor("the install permission screen") {
            // Each poll drains the activities started for a result; ask keeps a match from an
            // earlier poll, because drained intents are gone.
            ask = generateSequence { shadowOf(s).nextStartedActivityForResult }.map { it.intent }
                .firstOrNull { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES } ?: ask
            ask != null
        }
        // The permission screen is opened for this package only.
        assertEquals("package:${app.packageName}", ask!!.dataString)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // RESULT_OK after allowing installs lets the app carry on to the download and the
        // hand-off.
        shadowOf(s).receiveResult(ask, Activity.RESULT_OK, null)

        handedToInstaller(s)
        // The recovery prompt stays up while the installer session waits.
        val prompt = recoveryPrompt()
        assertTrue(prompt.isShowing)
        assertTrue(texts(prompt.window!!.decorView).toString(), "Finish updating CareConnect" in texts(prompt.window!!.decorView))


        // Backed out of it: the prompt opens it again.
        prompt.window!!.decorView.findViewWithText("Open the update screen again").performClick()
        // peek leaves the intent in place instead of taking it.
        waitFor("the confirmation again") { shadowOf(s).peekNextStartedActivity()?.action == CONFIRM_INSTALL }

        // The caregiver cancels the update instead.
        prompt.window!!.decorView.findViewWithText("Cancel the update").performClick()
        idle()
        assertFalse(prompt.isShowing)
        // Cancelling abandons the session, removes it, and offers Update now again.
        assertEquals("Update canceled. Nothing was changed.", text(s, R.id.settingsUpdateResult))
        assertTrue(app.packageManager.packageInstaller.mySessions.isEmpty())
        assertTrue(shown(s, R.id.settingsUpdateNow))
    }

    @Test fun updateNowRefusesAnApkThatIsNotTheVendors() {
        // A freshly made RSA key that is not the vendor's, used to sign the foreign APK.
        val strangerKey = HeldCertificate.Builder().rsa2048().commonName("Someone else").build()
        for (served in listOf("signed by someone else", "changed after the manifest")) {
            // In the first case the foreign APK is served from the start; in the second the check
            // sees the default APK and the served file is swapped afterwards.
            offer(if (served == "signed by someone else") standInApk(39, strangerKey) else null)
            val s = readyToUpdate()
            // Because of the swap after the check, the download no longer matches what the
            // manifest described.
            if (served == "changed after the manifest") server.updateApk = standInApk(39, strangerKey)
            tap(s, R.id.settingsUpdateNow)
            waitFor("the outcome") { text(s, R.id.settingsUpdateResult) != "Version 1.3.13 is available" }
            assertEquals(served, "The update could not be downloaded. Please try again later.", text(s, R.id.settingsUpdateResult))
            assertTrue(served, app.packageManager.packageInstaller.mySessions.isEmpty())
            // A refused APK leaves neither an installer session nor a download file behind.
            assertFalse(served, UpdateInstaller.downloadFile(app).exists())
        }
    }

    @Test fun onlyTheInstallersAnswerForThisSessionEndsTheWait() {
        offer()
        val s = readyToUpdate()
        tap(s, R.id.settingsUpdateNow)
        val session = handedToInstaller(s)
        // A broadcast for session + 1 with a failure status must be ignored: the install stays
        // pending and the prompt stays up.
        app.sendBroadcast(Intent("${app.packageName}.UPDATE_INSTALL_STATUS").setClass(app, UpdateInstallReceiver::class.java)
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, session + 1).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE))
        idle()
        assertTrue(UpdateInstaller.isInstallPending(app))
        assertTrue(recoveryPrompt().isShowing)

        // Only this session's success closes the prompt and clears the pending state.
        installerAnswers(session, PackageInstaller.STATUS_SUCCESS)
        waitFor("the outcome") { !recoveryPrompt().isShowing }
        assertEquals("CareConnect has been updated.", text(s, R.id.settingsUpdateResult))
        assertFalse(UpdateInstaller.isInstallPending(app))
    }

    private fun settle() {
        // Runs the looper for two real seconds, so a delayed prompt would have time to appear
        // before the test asserts that none did.
        val until = System.currentTimeMillis() + 2_000
        while (System.currentTimeMillis() < until) { idle(); Thread.sleep(25) }
    }

    private fun shownUpdatePrompt() =
        ShadowDialog.getShownDialogs().firstOrNull { it.isShowing && "Update Available" in texts(it.window!!.decorView) } as AlertDialog?

    private fun updatePrompt(): AlertDialog {
        // The prompt is found by its "Update Available" text among the dialogs that are showing.
        waitFor("the daily update prompt") { shownUpdatePrompt() != null }
        return shownUpdatePrompt()!!
    }

    @Test fun theDashboardOffersTheUpdateUntilRemindMeLater() {
        offer()
        signIn<DayActivity>()
        val prompt = updatePrompt()
        assertTrue(texts(prompt.window!!.decorView).any { it.startsWith("A new version of CareConnect (version 1.3.13) is ready to install.") })
        // The negative button puts the prompt away for the rest of the day.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(prompt.isShowing)
        // Back on the Dashboard later the same day: no prompt.
        open(DayActivity::class.java)
        // settle() gives any prompt time to appear before the check below.
        settle()
        assertNull(shownUpdatePrompt())
    }

    @Test fun theDailyPromptComesBackOnTheDashboardButNotWhileAVisitIsInProgress() {
        offer()
        signIn<DayActivity>()
        // Unlike the negative button, a dismissed prompt comes back the next time the Dashboard
        // opens.
        updatePrompt().dismiss()
        open(DayActivity::class.java)
        updatePrompt().dismiss()
        // A clock_in record marks a visit in progress, and while it lasts the prompt does not
        // appear.
        app.shifts.enqueue(1001, "clock_in", JSONObject())
        open(DayActivity::class.java)
        settle()
        assertNull(shownUpdatePrompt())
    }
}

/**
 * Collects the views whose text contains label, ignoring case, as FIND_VIEWS_WITH_TEXT does, and
 * requires exactly one match.
 */
private fun View.findViewWithText(label: String): View {
    val found = ArrayList<View>()
    findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
    return found.single()
}
