/*
 * Tests how clock-in depends on location. With location services off, a dialog blocks the clock-in
 * and nothing is saved. With only a stale fix, the app waits for a fresh one before saving and
 * sending. A permission refused for good makes the next screen's gate open the app settings, and
 * cancelling the wait saves nothing and leaves the button usable.
 */
package us.dralemex.caregiver.visit

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import us.dralemex.caregiver.R

class ClockInTest : VisitRun() {
    /** Job 1: the gate, the wait for a fix, the record with that fix on the phone, on the screen and at the office. */
    @Test fun clockInWaitsForLocationThenSavesTheFixAndReachesTheOffice() {
        val visit = openVisit()
        val lm = app.getSystemService(LocationManager::class.java)
        // Location services are turned off so the clock-in hits the Location Required gate.
        shadowOf(lm).setLocationEnabled(false)
        tap(visit, R.id.vClockIn)
        assertTrue(dialog()?.let(::dialogText).orEmpty().contains("Location Required"))
        // No clock is active, so the refused tap saved nothing.
        assertTrue(app.clocks.active.value.isEmpty())

        shadowOf(lm).setLocationEnabled(true)
        // After staleFix(), the tap shows the waiting dialog instead of saving at once.
        staleFix()
        tap(visit, R.id.vClockIn)
        waitFor("the location wait") { dialog()?.let(::dialogText).orEmpty().contains("Looking for your location") }
        // A fresh fix ends the wait, and the clock-in goes on to the office.
        placeDevice(41.9262, -87.6490)
        waitFor("the office to get the clock-in") { received(ellie, "clock_in").isNotEmpty() }
        val sent = received(ellie, "clock_in").single()
        assertEquals(41.9262, sent.getDouble("latitude"), 1e-6)
        assertEquals(-87.6490, sent.getDouble("longitude"), 1e-6)
        // location_is_last_known is false, so the fresh fix was used and not an earlier one.
        assertFalse(sent.getBoolean("location_is_last_known"))
        waitFor("the visit shown as clocked in") { visit.findViewById<View>(R.id.vCompleteShift).isShown }
        assertFalse(visit.findViewById<View>(R.id.vClockIn).isShown)
        assertTrue(toasts().toString(), toasts().any { "Saved on this phone" in it })
    }

    /** Location refused for good on one screen: "Allow Location" on the next screen opens the app's settings. */
    @Test fun locationRefusedForGoodSendsTheNextScreenToSettings() {
        val visit = openVisit()
        // Both location permissions are denied before the gate dialog appears.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        aSecondPasses()
        // The positive button on the gate asks for the permissions.
        press(checkNotNull(dialogOn(visit)), DialogInterface.BUTTON_POSITIVE)
        val asked = checkNotNull(shadowOf(visit).lastRequestedPermission)
        // A denial for every requested permission is passed back to the activity, as the system
        // would report it.
        visit.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        idle()
        assertTrue(dialogOn(visit)?.let(::dialogText).orEmpty().contains("Location Required"))

        leave(visit)
        // Back on the dashboard, the gate's button now reads Allow Location and opens the app
        // details in settings instead of asking again.
        val gate = checkNotNull(dialogOn(dashboard))
        assertEquals("Allow Location", gate.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        press(gate, DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(dashboard).nextStartedActivity?.action)
    }

    /** Cancel while the phone looks for a fix saves nothing, says so on the Visit screen, and lets the caregiver tap again. */
    @Test fun cancelWhileLookingForLocationSavesNothing() {
        val visit = openVisit()
        staleFix()
        tap(visit, R.id.vClockIn)
        val looking = checkNotNull(dialogOn(visit))
        assertTrue(dialogText(looking).contains("Looking for your location"))
        // The negative button cancels the location wait.
        press(looking, DialogInterface.BUTTON_NEGATIVE)
        waitFor("the result on the Visit screen") { toasts().any { "Not saved." in it } }
        // Neither the queue nor the office holds a clock-in.
        assertTrue(queued(ellie, "clock_in").isEmpty() && received(ellie, "clock_in").isEmpty())
        // The button is shown and enabled again, so the caregiver can retry.
        assertTrue(visit.findViewById<View>(R.id.vClockIn).let { it.isShown && it.isEnabled })
    }
}
