package us.dralemex.caregiver

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import us.dralemex.caregiver.data.CareConnectDb
import us.dralemex.caregiver.location.VisitLocationService
import us.dralemex.caregiver.stubs.CareTestRunner
import us.dralemex.caregiver.stubs.OfficeServer
import us.dralemex.caregiver.ui.LoginActivity
import us.dralemex.caregiver.update.UpdateConfirmation

/**
 * Runs the app as a phone does: the office stand-in answers, location is allowed with a fix the
 * run sets, and each screen is reached from the manifest's launcher by taps.
 */
@RunWith(CareTestRunner::class)
abstract class AppRun {
    protected lateinit var server: OfficeServer
    protected val app: App get() = RuntimeEnvironment.getApplication() as App
    private val controllers = mutableListOf<ActivityController<*>>()

    /** The office answers on a port of its own; the agency address carries it. */
    protected open val officePort = 0

    @Before fun startOffice() {
        // A database a late thread of an earlier test opened for its own app is not this phone's.
        ReflectionHelpers.getStaticField<CareConnectDb?>(CareConnectDb::class.java, "instance")?.let {
            if (ReflectionHelpers.getField<android.content.Context>(it, "context").applicationContext !== app) {
                ReflectionHelpers.setStaticField(CareConnectDb::class.java, "instance", null)
            }
        }
        server = OfficeServer(officePort).start()
        server.trustInJvm()
        val shadowApp = shadowOf(RuntimeEnvironment.getApplication())
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        placeDevice(41.8781, -87.6298)
    }

    @After fun stopOffice() {
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        server.stop()
        // The database, the held install confirmation, the service's running flag and the file
        // provider's paths live as long as the process, not the App.
        (ReflectionHelpers.getStaticField<CareConnectDb?>(CareConnectDb::class.java, "instance"))?.close()
        ReflectionHelpers.setStaticField(CareConnectDb::class.java, "instance", null)
        UpdateConfirmation.clear(app)
        ReflectionHelpers.setStaticField(VisitLocationService::class.java, "running", false)
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    /** Puts the device at a spot: the last known fix and every new fix come from there. */
    protected fun placeDevice(lat: Double, lng: Double) {
        val lm = app.getSystemService(LocationManager::class.java)
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            val l = Location(provider).apply {
                latitude = lat; longitude = lng; accuracy = 8f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
            }
            shadowOf(lm).setLastKnownLocation(provider, l)
            shadowOf(lm).simulateLocation(l)
        }
    }

    /** Opens the manifest's MAIN/LAUNCHER activity. */
    protected fun launch(): LoginActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo
        @Suppress("UNCHECKED_CAST")
        return open(Class.forName(info.name) as Class<LoginActivity>, intent)
    }

    protected fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent.setClassName(app, cls.name)).also { controllers += it }.setup().get().also { idle() }

    /** Follows the activity [from] started last, as Android would. */
    protected fun <T : Activity> follow(from: Activity): T {
        val next = checkNotNull(shadowOf(from).nextStartedActivity) { "${from.javaClass.simpleName} started nothing" }
        @Suppress("UNCHECKED_CAST")
        return open(Class.forName(next.component!!.className) as Class<T>, next)
    }

    protected fun idle() = ShadowLooper.idleMainLooper()

    /** Lets background work and the main thread run until [done], or fails after [seconds]. */
    protected fun waitFor(what: String, seconds: Int = 20, done: () -> Boolean) {
        val until = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            Thread.sleep(25)
        }
    }

    /** Every visible text on the activity's screen, top to bottom. */
    protected fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    protected fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    protected fun screenHas(activity: Activity, text: String) = texts(activity).any { text in it }

    /** Types the agency address, username and password on the sign-in screen and taps Sign in. */
    protected fun typeSignIn(login: LoginActivity, user: String = "maria", password: String = "Care2026!") {
        login.findViewById<TextView>(R.id.loginAgency).text = server.baseUrl.removePrefix("https://")
        login.findViewById<TextView>(R.id.loginUsername).text = user
        login.findViewById<TextView>(R.id.loginPassword).text = password
        login.findViewById<View>(R.id.loginButton).performClick()
    }

    /** From the launcher: signs in as the caregiver and returns the Dashboard. */
    protected fun <T : Activity> signIn(): T {
        val login = launch()
        typeSignIn(login)
        waitFor("the Dashboard") { shadowOf(login).peekNextStartedActivity() != null }
        return follow(login)
    }
}
