/*
 * Keeps caregiver screens behind a location gate and shows the clock-in, clock-out and "Still
 * Working" state for open visits. While the screen is resumed, a one-second ticker re-checks the
 * gate. Once the gate passes, each tick keeps the visit location service going, shows an
 * interruption banner and prompts, and handles answers that arrive through the intent. Two flow
 * observers turn the clock's active, committing and result state into dialogs and toasts. A
 * sync-status collector shows the office reply to the latest "Still Working" answer. Everything
 * started in onResume is torn down in onPause, so the dialogs are rebuilt fresh on each resume.
 */
package us.dralemex.caregiver.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import us.dralemex.caregiver.App
import us.dralemex.caregiver.data.CareConnectDb

/**
 * Base for caregiver screens: while location is required, keeps a dialog up asking the caregiver
 * to allow location and turn it on, until permission is granted and the phone's location (GPS) is on.
 */
open class LocationActivity : AppCompatActivity() {
    /**
     * Current gate dialog; a non-null value that is still showing stops checkLocationGate from
     * stacking another one on each tick.
     */
    private var gate: androidx.appcompat.app.AlertDialog? = null
    private var clockDialog: androidx.appcompat.app.AlertDialog? = null
    private var answerDialog: androidx.appcompat.app.AlertDialog? = null
    private var ticker: Job? = null
    private var clockObserver: Job? = null
    private var resultObserver: Job? = null
    private var interruptedBanner: android.widget.TextView? = null
    private var notice: androidx.appcompat.app.AlertDialog? = null
    /**
     * Limits the "interrupted" toast to one per activity instance; this flag is not saved in the
     * instance state.
     */
    private var notifiedInterrupted = false
    /**
     * Visit whose clock dialog or answer was last handled; it is preferred when picking which
     * clock result to toast.
     */
    private var answerId = 0L
    /**
     * Visit, and the owner string below, whose office reply is awaited; 0 means none, so the sync
     * collector does nothing.
     */
    private var feedbackVisit = 0L
    private var feedbackOwner: String? = null
    private var shownAnswer: String? = null
    /**
     * Set only through clockLocationAllowed, it forces the gate to demand location even when the
     * GPS settings don't require it, until one check passes.
     */
    private var requireForClock = false

    protected val applicationGraph get() = application as App

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restoring these lets a recreated screen keep waiting for the same reply without showing
        // one it already displayed.
        feedbackVisit = savedInstanceState?.getLong("stillWorkingFeedbackVisit") ?: 0L
        feedbackOwner = savedInstanceState?.getString("stillWorkingFeedbackOwner")
        shownAnswer = savedInstanceState?.getString("stillWorkingShownAnswer")
        // Shows the office's reply to a "Still Working" answer once it arrives through sync.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Runs on every sync status emission, but only when an answer is pending and the
                // signed-in owner's string still equals the one stored at answer time.
                applicationGraph.sync.status.collect { val shown = feedbackVisit.takeIf { it > 0 && feedbackOwner == applicationGraph.gps.owner()?.toString() }
                    ?.let { applicationGraph.gps.answerFeedback(it) } ?: return@collect
                // Comparing requestId shows each reply once; any earlier dialog is dismissed first
                // so only the newest reply stays on screen.
                if (shown.requestId == shownAnswer || isFinishing) return@collect; shownAnswer = shown.requestId; answerDialog?.dismiss(); answerDialog = AlertDialog.Builder(this@LocationActivity).setTitle("Still Working — office reply").setMessage(shown.message).setPositiveButton("OK", null).show() }
            }
        }
    }

    protected fun clockLocationAllowed(): Boolean {
        requireForClock = true
        return checkLocationGate()
    }

    protected open fun onLocationAllowed() = Unit

    fun checkLocationGate(): Boolean {
        // The gate requires location if a clock action asked for it or the GPS settings mark it as
        // required.
        val ok = LocationGate.allowed(this, requireForClock || applicationGraph.gps.settings().required)
        if (ok) {
            // Clearing the flag here makes the clock's stricter requirement last for one
            // successful check only.
            requireForClock = false
            gate?.dismiss(); gate = null
            onLocationAllowed()
        }
        else if (gate?.isShowing != true && !isFinishing) {
            val b = AlertDialog.Builder(this)
                .setTitle("Location Required")
                .setMessage("CareConnect must use your phone's location (GPS) while you use this application. Please allow location and turn it on to continue.")
                .setCancelable(false)
            if (!applicationGraph.location.hasPermission()) b.setPositiveButton("Allow Location") {
                _, _ ->
                val prefs = getSharedPreferences("location_gate", MODE_PRIVATE)
                // shouldShowRequestPermissionRationale is false both before the first request and
                // after a permanent denial. The stored "location_asked" flag tells these two cases
                // apart.
                val deniedBefore = prefs.getBoolean("location_asked", false) &&
                    !shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_COARSE_LOCATION) &&
                    !shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)
                // After a permanent denial the system shows no prompt, so the caregiver is sent to
                // the app's details screen to grant it there.
                if (deniedBefore) startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
                else {
                    // The flag is written before launching, so a denial in this request counts as
                    // "asked" on the next tap.
                    prefs.edit().putBoolean("location_asked", true).apply()
                    permissions.launch(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION))
                }
            }
            // The second button appears only when location services are off, and it opens the
            // system location settings.
            if (!LocationGate.locationOn(this)) b.setNegativeButton("Turn On Location") { _, _ ->
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            gate = b.show()
        }
        return ok
    }

    override fun onResume() {
        super.onResume()
        applicationGraph.clocks.resumePending()
        // Each change to either flow dismisses the old clock dialog and rebuilds it for the visit
        // picked by clockAppointmentId. The dialog is shown only while that visit is in active.
        clockObserver = lifecycleScope.launch {
            combine(applicationGraph.clocks.active, applicationGraph.clocks.committing) { active, committing -> active to committing }.collect { (active, committing) ->
                clockDialog?.dismiss(); clockDialog = null
                val id = clockAppointmentId()
                if (id in active && !isFinishing) {
                    answerId = id
                    val clock = AlertDialog.Builder(this@LocationActivity).setCancelable(false)
                    // While committing, the dialog has no Cancel button, so a save in progress
                    // cannot be cancelled from here.
                    if (id in committing) clock.setMessage("Saving on this phone…")
                    else clock.setMessage("Looking for your location… Step outside or near a window if this takes long.")
                        .setNegativeButton("Cancel") { _, _ -> applicationGraph.clocks.cancel(id) }
                    clockDialog = clock.show()
                }
            }
        }
        // Screens opened for a specific appointment skip this toast. Otherwise the result for
        // answerId is used if it belongs to the current owner, else the first result that does; it
        // is then consumed so it toasts once.
        resultObserver = lifecycleScope.launch { applicationGraph.clocks.results.collect { results -> if (intent.getLongExtra("appointment_id", 0) != 0L) return@collect
            val id = answerId.takeIf { results[it]?.owner == applicationGraph.gps.owner() }
                ?: results.entries.firstOrNull { it.value.owner == applicationGraph.gps.owner() }?.key
            val result = id?.let { results[it] } ?: return@collect; Toast.makeText(this@LocationActivity, result.message, Toast.LENGTH_LONG).show(); applicationGraph.clocks.consumeResult(id) } }
        // Location mode changes re-run the gate at once instead of waiting for the next tick.
        ContextCompat.registerReceiver(this, changed, IntentFilter(LocationManager.MODE_CHANGED_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
        ticker = lifecycleScope.launch {
            while (isActive) {
                if (checkLocationGate()) {
                    VisitLocationService.reconcile(this@LocationActivity, true)
                    val active = applicationGraph.gps.activeVisits()
                    // The banner shows when a visit is open and either the service is not running
                    // or the stored "gps_interrupted" flag is "1".
                    showInterrupted(active.isNotEmpty() && (!VisitLocationService.running || CareConnectDb.get(this@LocationActivity).metaGet("gps_interrupted") == "1"))
                    if (active.isNotEmpty()) { val db = CareConnectDb.get(this@LocationActivity)
                        // The notification permission is requested at most once per database, and
                        // the flag is stored before the launch. It applies only on Android 13 and
                        // later, where the runtime permission exists.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU && db.metaGet("gps_notification_asked") != "1") { db.metaPut("gps_notification_asked", "1"); notifications.launch(android.Manifest.permission.POST_NOTIFICATIONS) }
                        if (!VisitLocationService.running && !notifiedInterrupted) { notifiedInterrupted = true; Toast.makeText(this@LocationActivity, "Visit location recording was interrupted. Keep CareConnect open to restart it.", Toast.LENGTH_LONG).show() }
                        showNoticeIfNeeded(active) }
                    // Intent answers are handled only after the gate passes, because answer needs
                    // location anyway.
                    handleAnswerIntent()
                }; delay(1_000)
            }
        }
    }

    override fun onSaveInstanceState(outState: android.os.Bundle) {
        outState.putLong("stillWorkingFeedbackVisit", feedbackVisit)
        outState.putString("stillWorkingFeedbackOwner", feedbackOwner)
        outState.putString("stillWorkingShownAnswer", shownAnswer)
        super.onSaveInstanceState(outState)
    }

    /**
     * Mirrors onResume. unregisterReceiver is wrapped because it throws if the receiver was never
     * registered.
     */
    override fun onPause() { answerDialog?.dismiss(); answerDialog = null; resultObserver?.cancel(); clockObserver?.cancel(); clockDialog?.dismiss(); clockDialog = null; ticker?.cancel(); runCatching { unregisterReceiver(changed) }; gate?.dismiss(); gate = null; notice?.dismiss(); notice = null; super.onPause() }

    /**
     * The intent's appointment comes first, then answerId if it is still active, then any active
     * visit, then answerId. For example, with no extra, answerId 7 and active {3, 7}, the result
     * is 7; with answerId 0 and active {3}, it is 3.
     */
    protected open fun clockAppointmentId() = intent.getLongExtra("appointment_id", 0).takeIf { it > 0 }
        ?: answerId.takeIf { it in applicationGraph.clocks.active.value } ?: applicationGraph.clocks.active.value.keys.firstOrNull() ?: answerId

    private fun showInterrupted(show: Boolean) {
        // Created once and added to the content frame at the bottom, 64dp up, with 12dp padding.
        // Later calls only toggle its visibility, and a tap retries the service.
        if (show && interruptedBanner == null) interruptedBanner = android.widget.TextView(this).apply {
            text = "Visit location recording is interrupted. Keep CareConnect open to restart it."
            setTextColor(0xff000000.toInt()); setBackgroundColor(0xffffe0a3.toInt())
            val pad = (12 * resources.displayMetrics.density).toInt(); setPadding(pad, pad, pad, pad)
            setOnClickListener { VisitLocationService.reconcile(this@LocationActivity, true) }
            this@LocationActivity.findViewById<android.widget.FrameLayout>(android.R.id.content).addView(this, android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply { bottomMargin = (64 * resources.displayMetrics.density).toInt() })
        }
        interruptedBanner?.visibility = if (show) android.view.View.VISIBLE else android.view.View.GONE
    }

    private fun showNoticeIfNeeded(active: Set<Long>) {
        // Skipped when the intent carries a gps_action, since handleAnswerIntent deals with that
        // visit.
        if (notice?.isShowing == true || intent.hasExtra("gps_action")) return
        // Stops at the first active visit for which takePrompt returns true; if none does, no
        // prompt is shown.
        val id = active.firstOrNull { applicationGraph.gps.takePrompt(it, "screen") } ?: return
        val owner = applicationGraph.gps.owner() ?: return
        notice = AlertDialog.Builder(this).setTitle("Still Working?")
            .setMessage("You are still clocked in. Are you still working?")
            .setPositiveButton("Still Working") { _, _ ->
                answer(id, owner)
            }
            .setNegativeButton("Clock Out") { _, _ -> startActivity(GpsNotifications.visitIntent(this, id, owner, "clock_out")) }
            .setNeutralButton("Later") { _, _ -> }.show()
    }

    private fun handleAnswerIntent() {
        val action = intent.getStringExtra("gps_action") ?: return
        // Removing the extra makes the action run once, even though the ticker calls this every
        // second.
        intent.removeExtra("gps_action")
        val owner = applicationGraph.gps.owner() ?: return
        val id = intent.getLongExtra("appointment_id", 0)
        // The agency, user and caregiver on the intent must all match the signed-in owner, and the
        // visit must still be open. Otherwise nothing is started.
        if (intent.getStringExtra("gps_agency") != owner.agency || intent.getLongExtra("gps_user", 0) != owner.user || intent.getLongExtra("gps_caregiver", 0) != owner.caregiver || id !in applicationGraph.gps.activeVisits()) { Toast.makeText(this, "This visit is no longer open for the caregiver signed in.", Toast.LENGTH_LONG).show(); return }
        if (action == "answer") answer(id, owner)
    }

    private fun answer(id: Long, owner: GpsOwner) {
        // Returns without saving if the owner changed after the prompt or the gate does not pass;
        // in the second case the gate dialog is what the caregiver sees.
        if (applicationGraph.gps.owner() != owner || !clockLocationAllowed()) return
        try {
            answerId = id
            // This reads the reply id from before the new answer. Storing it as shownAnswer keeps
            // the sync collector from showing an older reply as the answer to this one.
            val old = applicationGraph.gps.answerFeedback(id)?.requestId
            applicationGraph.clocks.start(id, "still_working", applicationGraph.shifts.nowUtc())
            feedbackVisit = id; feedbackOwner = owner.toString(); shownAnswer = old
        }
        catch (_: Exception) { Toast.makeText(this, "Not saved. Please check location and try again.", Toast.LENGTH_LONG).show() }
    }

    /**
     * Re-checking after the permission result either clears the gate or rebuilds it with the
     * current buttons.
     */
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { checkLocationGate() }
    private val notifications = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
    private val changed = object : BroadcastReceiver() { override fun onReceive(ctx: Context, i: Intent) { checkLocationGate() } }
}
