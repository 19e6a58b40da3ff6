package us.dralemex.caregiver.visit

import android.app.Activity
import android.app.Dialog
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import us.dralemex.caregiver.AppRun
import us.dralemex.caregiver.R
import us.dralemex.caregiver.ui.DayActivity
import us.dralemex.caregiver.ui.VisitActivity

/** Helpers for the Visit screen tests: reach a visit from the Dashboard as a person does. */
abstract class VisitRun : AppRun() {
    /** Ellie's visit today, 08:00-10:00, with tasks. */
    protected val ellie = 1001L

    protected lateinit var dashboard: DayActivity
    private val kept = mutableListOf<ActivityController<*>>()

    @After fun closeKept() = kept.reversed().forEach { runCatching { it.pause().stop().destroy() } }

    /** Signs in and taps the Dashboard card of [client]'s visit that shows [button] ("CLOCK IN"). */
    protected fun openVisit(client: String = "Ellie", button: String = "CLOCK IN"): VisitActivity {
        dashboard = signIn()
        return reopen(client, button)
    }

    /** Taps the card's button again on the Dashboard that is still open. */
    protected fun reopen(client: String = "Ellie", button: String = "CLOCK IN", id: Int = R.id.visitPrimaryAction): VisitActivity {
        val day = dashboard
        val list = day.findViewById<RecyclerView>(R.id.dayList)
        var row: View? = null
        waitFor("$client's card on the Dashboard") {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            list.layout(0, 0, 1080, list.measuredHeight)
            row = (0 until list.childCount).map(list::getChildAt).firstOrNull { v -> texts(v).joinToString("|").let { client in it && button in it } }
            row != null
        }
        row!!.findViewById<View>(id).performClick()
        return keep(day)
    }

    /** Opens what [from] started, keeping its lifecycle here so [leave] can close it as Back does. */
    protected fun <T : Activity> keep(from: Activity): T {
        val next = checkNotNull(shadowOf(from).nextStartedActivity) { "${from.javaClass.simpleName} started nothing" }
        @Suppress("UNCHECKED_CAST")
        val c = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<T>, next).setup()
        kept += c
        idle()
        return c.get()
    }

    /** Presses Back on [screen] and lets Android finish and destroy it. */
    protected fun leave(screen: androidx.activity.ComponentActivity) {
        screen.onBackPressedDispatcher.onBackPressed()
        check(screen.isFinishing) { "Back did not close ${screen.javaClass.simpleName}" }
        kept.single { it.get() === screen }.also { kept -= it }.pause().stop().destroy()
        idle()
    }

    protected fun tap(activity: android.app.Activity, id: Int) {
        val v = activity.findViewById<View>(id)
        check(v.isShown && v.isEnabled) { "${activity.resources.getResourceEntryName(id)} is not shown and enabled" }
        v.performClick(); idle()
    }

    /** The dialog on top, if it is showing. */
    protected fun dialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    protected fun dialogText(d: Dialog): String =
        listOfNotNull(d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text, d.findViewById<TextView>(android.R.id.message)?.text).joinToString("\n")

    protected fun press(d: AlertDialog, which: Int) { d.getButton(which).performClick(); idle() }

    protected fun toasts(): List<String> = shadowOf(app).shownToasts.mapNotNull { t -> (t.view as? TextView)?.text?.toString() ?: ShadowToast.getTextOfLatestToast().takeIf { t == ShadowToast.getLatestToast() } }

    /** Sets the last known fix [minutesOld] minutes back, as a phone that has not seen the sky lately. */
    protected fun staleFix(lat: Double, lng: Double, minutesOld: Long) {
        val lm = app.getSystemService(LocationManager::class.java)
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            shadowOf(lm).setLastKnownLocation(provider, Location(provider).apply {
                latitude = lat; longitude = lng; accuracy = 30f; time = System.currentTimeMillis() - minutesOld * 60_000
            })
        }
    }

    /** The events the office received for [id] with [action]. */
    protected fun received(id: Long, action: String): List<JSONObject> =
        server.events.filter { it.optLong("appointment_id") == id && it.optString("action") == action }

    /** Outbox rows on the phone for [id] (pending, payload decrypted). */
    protected fun queued(id: Long, action: String) = app.shifts.pending().filter { it.appointmentId == id && it.action == action }
}
