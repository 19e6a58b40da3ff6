package us.dralemex.caregiver.update

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Holds Android's "confirm this install" screen while an update session waits for the user, and
 * opens it from the activity in front: a broadcast receiver may not start it from the background.
 */
object UpdateConfirmation : Application.ActivityLifecycleCallbacks {
    @Volatile private var pending: Intent? = null
    // The screen is opened by itself only once; after that only [open] brings it back, so backing
    // out of Android's screen does not reopen it on every resume.
    @Volatile private var offered = false
    private var resumed: WeakReference<Activity>? = null

    /** Keeps the installer's [confirm] intent and opens it now if an activity is in front. */
    internal fun hand(confirm: Intent) {
        pending = confirm
        offered = false
        resumed?.get()?.let { if (open(it)) offered = true }
    }

    /** Opens the held confirmation from [activity]; true when it was started. */
    fun open(activity: Activity): Boolean {
        val confirm = pending ?: return false
        return runCatching { activity.startActivity(confirm) }.isSuccess
    }

    /** Forgets the held confirmation once the session has ended or been abandoned. */
    fun clear(context: Context) {
        pending = null
        offered = false
    }

    override fun onActivityResumed(activity: Activity) {
        resumed = WeakReference(activity)
        if (pending != null && !offered && open(activity)) offered = true
    }

    override fun onActivityPaused(activity: Activity) {
        if (resumed?.get() === activity) resumed = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
