package us.dralemex.caregiver.visit

import android.app.Activity
import android.app.Dialog
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.awt.image.BufferedImage
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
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

    /** Rotates [screen]: Android saves its state, destroys it and creates it again. */
    @Suppress("UNCHECKED_CAST")
    protected fun <T : Activity> rotate(screen: T): T = (kept.single { it.get() === screen } as ActivityController<T>).recreate().get()

    /** Presses Back on [screen] and lets Android finish and destroy it. */
    protected fun leave(screen: androidx.activity.ComponentActivity) {
        screen.onBackPressedDispatcher.onBackPressed()
        check(screen.isFinishing) { "Back did not close ${screen.javaClass.simpleName}" }
        kept.single { it.get() === screen }.also { kept -= it }.pause().stop().destroy()
        idle()
    }

    protected fun tap(activity: Activity, id: Int) {
        val v = activity.findViewById<View>(id)
        check(v.isShown && v.isEnabled) { "${activity.resources.getResourceEntryName(id)} is not shown and enabled" }
        v.performClick(); idle()
    }

    /** The dialog on top, if it is showing. */
    protected fun dialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    /** The dialog showing on [screen]. */
    protected fun dialogOn(screen: Activity): AlertDialog? = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { d ->
        var c: android.content.Context? = d.context
        while (c is android.content.ContextWrapper && c !== screen) c = c.baseContext
        c === screen && d.isShowing
    }

    /** A second passes on the phone: the screens' one-second check runs. */
    protected fun aSecondPasses() = ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

    protected fun dialogText(d: Dialog): String =
        listOfNotNull(d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text, d.findViewById<TextView>(android.R.id.message)?.text).joinToString("\n")

    protected fun press(d: AlertDialog, which: Int) { d.getButton(which).performClick(); idle() }

    protected fun toasts(): List<String> = shadowOf(app).shownToasts.mapNotNull { ReflectionHelpers.getField<String?>(shadowOf(it), "text") }

    /** Sets the last known fix half an hour back, as a phone that has not seen the sky lately. */
    protected fun staleFix() {
        val lm = app.getSystemService(LocationManager::class.java)
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            shadowOf(lm).setLastKnownLocation(provider, Location(provider).apply {
                latitude = 41.80; longitude = -87.70; accuracy = 30f; time = System.currentTimeMillis() - 30 * 60_000
            })
        }
    }

    /** Draws [strokes] (lists of x,y points) on a pad with the finger. */
    protected fun draw(pad: View, vararg strokes: List<Pair<Float, Float>>) {
        for (stroke in strokes) {
            val t = SystemClock.uptimeMillis()
            stroke.forEachIndexed { i, (x, y) ->
                val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
                pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, action, x, y, 0))
            }
            val (x, y) = stroke.last()
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + stroke.size * 16, MotionEvent.ACTION_UP, x, y, 0))
        }
        idle()
    }

    /** A signature: a looped first name and an underline. */
    protected val signature = listOf(
        listOf(20f to 80f, 40f to 30f, 60f to 80f, 80f to 30f, 100f to 80f, 120f to 30f, 140f to 80f),
        listOf(20f to 100f, 80f to 102f, 160f to 100f),
    )

    /** One straight line, as a finger dragged while scrolling. */
    protected val scribble = listOf((0..9).map { 20f + it * 15f to 60f })

    /** Plays the camera app: writes a real JPEG where [screen] asked and returns OK. */
    protected fun takePhoto(screen: Activity) {
        val started = checkNotNull(shadowOf(screen).nextStartedActivityForResult) { "no camera was opened" }
        check(started.intent.action == MediaStore.ACTION_IMAGE_CAPTURE) { started.intent.toString() }
        val uri = checkNotNull(started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java))
        val image = BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().apply { color = java.awt.Color.WHITE; fillRect(0, 0, 640, 480); color = java.awt.Color.BLUE; drawString("E. Whitfield", 200, 240); dispose() }
        }
        // The file behind the provider's URI (both camera paths are cache-path roots named as their
        // folders); a stream through the resolver can't be closed on this JVM without --add-opens.
        check(uri.authority == "${app.packageName}.incident-photos") { uri.toString() }
        ImageIO.write(image, "jpg", java.io.File(app.cacheDir, uri.path!!))
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, null)
        idle()
    }

    private var networkId = 100

    /** The phone's signal comes back: Android reports a new validated default network. */
    protected fun signalReturns() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val network = ShadowNetwork.newInstance(++networkId)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(network, caps) }
    }

    /** The events the office received for [id] with [action]. */
    protected fun received(id: Long, action: String): List<JSONObject> =
        server.events.filter { it.optLong("appointment_id") == id && it.optString("action") == action }

    /** Outbox rows on the phone for [id] (pending, payload decrypted). */
    protected fun queued(id: Long, action: String) = app.shifts.pending().filter { it.appointmentId == id && it.action == action }
}
