package us.dralemex.caregiver.settings

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import java.io.File
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import us.dralemex.caregiver.R
import us.dralemex.caregiver.ui.DayActivity
import us.dralemex.caregiver.ui.SettingsActivity
import us.dralemex.caregiver.update.UpdateInstallReceiver
import us.dralemex.caregiver.update.UpdateInstaller

class UpdateTest : SettingsRun() {
    /** The update host is fixed at updates.vendor.example:443; the stand-in serves it there. */
    override val officePort = 443

    private val vendorKey = HeldCertificate.Builder().rsa2048().commonName("CareConnect vendor").build()

    private fun offer(apk: ByteArray = ByteArray(0)) {
        server.updateVersionCode = 39
        server.updateVersionName = "1.3.13"
        server.updateApk = apk
    }

    /** The installed app is signed with the vendor's key, as the update APK is. */
    private fun installedSignedByVendor() {
        val signer = Signature(vendorKey.certificate.encoded)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)) }
    }

    private fun checkForUpdates(s: SettingsActivity): String {
        tap(s, R.id.settingsCheckUpdate)
        waitFor("the update check") { text(s, R.id.settingsUpdateResult) != "Checking for updates…" }
        return text(s, R.id.settingsUpdateResult)
    }

    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).isShown

    private fun readyToUpdate(): SettingsActivity {
        val s = settings()
        assertEquals("Version 1.3.13 is available", checkForUpdates(s))
        waitFor("Update now") { shown(s, R.id.settingsUpdateNow) }
        return s
    }

    @Test fun checkForUpdatesAnswersAndIsBlockedWhileWorkIsOnThePhone() {
        val s = settings()
        assertEquals("You have the latest version", checkForUpdates(s))
        assertFalse(shown(s, R.id.settingsUpdateNow))

        offer()
        assertEquals("Version 1.3.13 is available", checkForUpdates(s))
        waitFor("Update now") { shown(s, R.id.settingsUpdateNow) }

        app.shifts.enqueue(1003, "note", JSONObject().put("note_text", "Bring the walker tomorrow."))
        assertEquals("Version 1.3.13 is available", checkForUpdates(s))
        waitFor("the reason") { shown(s, R.id.settingsUpdateSafety) }
        assertEquals("You have work that has not reached the office yet. Tap Sync online with office, then come back here to update.",
            text(s, R.id.settingsUpdateSafety))
        assertFalse(shown(s, R.id.settingsUpdateNow))

        app.shifts.enqueue(1001, "clock_in", JSONObject())
        checkForUpdates(s)
        waitFor("the reason") { shown(s, R.id.settingsUpdateSafety) }
        assertEquals("You have a visit in progress. Finish the visit, then come back here to update.", text(s, R.id.settingsUpdateSafety))

        server.stop()
        assertEquals("Could not check for updates. Check the connection and try again.", checkForUpdates(s))
    }

    @Test fun updateNowStopsAtTheSignatureCheckBecauseThisDeviceCannotReadApkSignatures() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        installedSignedByVendor()
        offer(standInApk(39, vendorKey))
        val s = readyToUpdate()
        tap(s, R.id.settingsUpdateNow)
        // Android first asks the caregiver to let CareConnect install apps; they allow it and return.
        var ask: Intent? = null
        waitFor("the install permission screen") {
            ask = generateSequence { shadowOf(s).nextStartedActivityForResult }.map { it.intent }
                .firstOrNull { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES } ?: ask
            ask != null
        }
        assertEquals("package:${app.packageName}", ask!!.dataString)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(s).receiveResult(ask, Activity.RESULT_OK, null)

        waitFor("the outcome") { text(s, R.id.settingsUpdateResult) != "Version 1.3.13 is available" }
        assertEquals("The update could not be downloaded. Please try again later.", text(s, R.id.settingsUpdateResult))
        // How far: the download finished (100 % is reported only after its size and SHA-256 matched);
        // then the package check refused the APK, because this device reads no signing certificate
        // from an APK (Robolectric has no native zip for Android's verifier), so nothing reached the installer.
        assertEquals(100, s.findViewById<ProgressBar>(R.id.settingsUpdateProgress).progress)
        val copy = File(app.cacheDir, "copy.apk").apply { writeBytes(server.updateApk) }
        assertEquals(39L, app.packageManager.getPackageArchiveInfo(copy.path, PackageManager.PackageInfoFlags.of(0))!!.longVersionCode)
        assertNull(app.packageManager.getPackageArchiveInfo(copy.path, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())))
        assertTrue(app.packageManager.packageInstaller.mySessions.isEmpty())
        assertFalse(UpdateInstaller.downloadFile(app).exists())
        waitFor("Update now again") { shown(s, R.id.settingsUpdateNow) }
    }

    /** Sends what Android's installer sends to the app's status receiver for [session]. */
    private fun installerAnswers(session: Int, status: Int, confirm: Intent? = null) {
        WaitingInstallerSession.receivers.getValue(session).sendIntent(app, 0,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .apply { if (confirm != null) putExtra(Intent.EXTRA_INTENT, confirm) }, null, null)
        idle()
    }

    private fun recoveryPrompt() = ShadowDialog.getLatestDialog() as AlertDialog

    /** With a device that reads JAR signatures and an installer that waits for the caregiver. */
    private fun handedToInstaller(): Pair<SettingsActivity, Int> {
        installedSignedByVendor()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        offer(standInApk(39, vendorKey))
        val s = readyToUpdate()
        tap(s, R.id.settingsUpdateNow)
        waitFor("the hand-off") { text(s, R.id.settingsUpdateResult) != "Version 1.3.13 is available" }
        assertEquals("Version 1.3.13 is ready to install", text(s, R.id.settingsUpdateResult))
        assertEquals("Waiting for Android to finish the update…", text(s, R.id.settingsUpdateProgressText))
        val session = app.packageManager.packageInstaller.mySessions.single()
        assertEquals(app.packageName, session.appPackageName)
        assertTrue(UpdateInstaller.isInstallPending(app))
        return s to session.sessionId
    }

    @Test @Config(shadows = [JdkJarSignatureReader::class, ParsedSigningInfo::class, WaitingInstallerSession::class])
    fun updateNowHandsTheApkToTheInstallerAndTheCaregiverConfirmsOrCancels() {
        val (s, session) = handedToInstaller()
        val prompt = recoveryPrompt()
        assertTrue(prompt.isShowing)
        assertTrue(texts(prompt.window!!.decorView).toString(), "Finish updating CareConnect" in texts(prompt.window!!.decorView))

        // Android asks for the caregiver's confirmation: the screen in front opens it.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL").setPackage("com.android.packageinstaller")
        installerAnswers(session, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm)
        assertEquals(confirm.action, shadowOf(s).nextStartedActivity?.action)

        // Backed out of it: the prompt opens it again.
        prompt.window!!.decorView.findViewWithText("Open the update screen again").performClick()
        waitFor("the confirmation again") { shadowOf(s).peekNextStartedActivity()?.action == confirm.action }

        // The caregiver cancels the update instead.
        prompt.window!!.decorView.findViewWithText("Cancel the update").performClick()
        idle()
        assertFalse(prompt.isShowing)
        assertEquals("Update canceled. Nothing was changed.", text(s, R.id.settingsUpdateResult))
        assertTrue(app.packageManager.packageInstaller.mySessions.isEmpty())
        assertTrue(shown(s, R.id.settingsUpdateNow))
    }

    @Test @Config(shadows = [JdkJarSignatureReader::class, ParsedSigningInfo::class, WaitingInstallerSession::class])
    fun updateNowRefusesAnApkThatIsNotTheVendors() {
        installedSignedByVendor()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val strangerKey = HeldCertificate.Builder().rsa2048().commonName("Someone else").build()
        for (served in listOf("signed by someone else", "changed after the manifest")) {
            offer(standInApk(39, if (served == "signed by someone else") strangerKey else vendorKey))
            val s = readyToUpdate()
            if (served == "changed after the manifest") server.updateApk = standInApk(39, strangerKey)
            tap(s, R.id.settingsUpdateNow)
            waitFor("the outcome") { text(s, R.id.settingsUpdateResult) != "Version 1.3.13 is available" }
            assertEquals(served, "The update could not be downloaded. Please try again later.", text(s, R.id.settingsUpdateResult))
            assertTrue(served, app.packageManager.packageInstaller.mySessions.isEmpty())
            assertFalse(served, UpdateInstaller.downloadFile(app).exists())
        }
    }

    @Test @Config(shadows = [JdkJarSignatureReader::class, ParsedSigningInfo::class, WaitingInstallerSession::class])
    fun onlyTheInstallersAnswerForThisSessionEndsTheWait() {
        val (s, session) = handedToInstaller()
        app.sendBroadcast(Intent("${app.packageName}.UPDATE_INSTALL_STATUS").setClass(app, UpdateInstallReceiver::class.java)
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, session + 1).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE))
        idle()
        assertTrue(UpdateInstaller.isInstallPending(app))
        assertTrue(recoveryPrompt().isShowing)

        installerAnswers(session, PackageInstaller.STATUS_SUCCESS)
        waitFor("the outcome") { !recoveryPrompt().isShowing }
        assertEquals("CareConnect has been updated.", text(s, R.id.settingsUpdateResult))
        assertFalse(UpdateInstaller.isInstallPending(app))
    }

    private fun settle() {
        val until = System.currentTimeMillis() + 2_000
        while (System.currentTimeMillis() < until) { idle(); Thread.sleep(25) }
    }

    private fun shownUpdatePrompt() =
        ShadowDialog.getShownDialogs().firstOrNull { it.isShowing && "Update Available" in texts(it.window!!.decorView) } as AlertDialog?

    private fun updatePrompt(): AlertDialog {
        waitFor("the daily update prompt") { shownUpdatePrompt() != null }
        return shownUpdatePrompt()!!
    }

    @Test fun theDashboardOffersTheUpdateUntilRemindMeLater() {
        offer()
        signIn<DayActivity>()
        val prompt = updatePrompt()
        assertTrue(texts(prompt.window!!.decorView).any { it.startsWith("A new version of CareConnect (version 1.3.13) is ready to install.") })
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(prompt.isShowing)
        // Back on the Dashboard later the same day: no prompt.
        open(DayActivity::class.java)
        settle()
        assertNull(shownUpdatePrompt())
    }

    @Test fun theDailyPromptComesBackOnTheDashboardButNotWhileAVisitIsInProgress() {
        offer()
        signIn<DayActivity>()
        updatePrompt().dismiss()
        open(DayActivity::class.java)
        updatePrompt().dismiss()
        app.shifts.enqueue(1001, "clock_in", JSONObject())
        open(DayActivity::class.java)
        settle()
        assertNull(shownUpdatePrompt())
    }
}

private fun View.findViewWithText(label: String): View {
    val found = ArrayList<View>()
    findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
    return found.single()
}
