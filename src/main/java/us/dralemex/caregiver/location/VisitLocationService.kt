/*
 * Runs a foreground service that, while any visit is active, takes location pings for due visits,
 * posts notices and syncs, then sleeps until an alarm, a timeout or a new start command.
 * onStartCommand promotes the service and launches one loop coroutine; onDestroy cancels the scope
 * and the alarm. The companion's reconcile decides from outside whether to start or stop the
 * service. The "gps_interrupted" meta flag is set to "0" once the service is in the foreground and
 * to "1" on a failed start, a failed round or a stop.
 */
package us.dralemex.caregiver.location

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.NotificationManagerCompat
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import us.dralemex.caregiver.App
import us.dralemex.caregiver.data.CareConnectDb
import us.dralemex.caregiver.sync.GpsSyncJob

class VisitLocationService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Conflated, so several start commands during one round collapse into a single pending wake,
     * and trySend never suspends.
     */
    private val ticks = Channel<Unit>(Channel.CONFLATED)
    private var loop: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        runCatching { (application as App).problems.event("location_service_start") }
        GpsNotifications.channels(this)
        try {
            // If promotion throws, the service flags the interruption and stops rather than
            // running without its notification.
            startForeground(GpsNotifications.RUNNING, GpsNotifications.running(this))
        } catch (_: Exception) {
            CareConnectDb.get(this).metaPut("gps_interrupted", "1")
            stopSelf()
            return START_NOT_STICKY
        }
        // Sent before the loop check, so an already sleeping loop wakes for a fresh round. A newly
        // launched loop finds this tick buffered, so its first wait returns at once and a second
        // round follows immediately.
        ticks.trySend(Unit)
        running = true
        CareConnectDb.get(this).metaPut("gps_interrupted", "0")
        // Repeated start commands reuse a live loop, so each service instance has at most one.
        if (loop?.isActive != true) {
            loop = scope.launch {
                val app = application as App
                var lock: PowerManager.WakeLock? = null
                try {
                    while (isActive) {
                        val active = app.gps.activeVisits()
                        GpsNotifications.reconcile(this@VisitLocationService, active)
                        if (active.isEmpty()) {
                            // Ends the service, and onDestroy then cancels the loop, clears the
                            // alarm and sets the flag.
                            stopSelf()
                            return@launch
                        }
                        // With no owner, the loop exits without stopping the service, and the next
                        // start command launches a new loop.
                        val owner = app.gps.owner() ?: break
                        lock = getSystemService(PowerManager::class.java)
                            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CareConnect:visit-location")
                        try {
                            // The 90-second timeout bounds the wake lock if a round hangs.
                            lock.acquire(90_000L)
                            active.forEach { visit ->
                                if (app.gps.due(visit)) {
                                    app.location.heartbeat(app.gps.settings().lastKnownMaxMinutes)
                                        ?.let { app.gps.savePing(visit, it, owner) }
                                }
                                if (NotificationManagerCompat.from(this@VisitLocationService)
                                        .areNotificationsEnabled() && app.gps.takePrompt(visit, "notification")
                                ) GpsNotifications.notice(this@VisitLocationService, visit, owner)
                            }
                            app.sync.syncNow()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (_: Exception) {
                            // A failed round marks tracking as interrupted but keeps the loop alive.
                            CareConnectDb.get(this@VisitLocationService).metaPut("gps_interrupted", "1")
                        }
                        // Released before sleeping so the device can idle between rounds. The
                        // finally block covers cancellation during a round.
                        if (lock.isHeld) lock.release()
                        val delay = app.gps.nextWakeDelay()
                        // The alarm and the in-process timeout use the same delay, so a round is
                        // scheduled even if the process sleeps through the timer.
                        getSystemService(AlarmManager::class.java).setAndAllowWhileIdle(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + delay,
                            alarm(this@VisitLocationService),
                        )
                        // Wakes early when a new start command sends a tick.
                        withTimeoutOrNull(delay) { ticks.receive() }
                    }
                } finally {
                    lock?.let { if (it.isHeld) it.release() }
                }
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        runCatching { (application as App).problems.event("location_service_stop") }
        running = false
        // Cancelling the scope ends the loop, whose finally block releases any held wake lock.
        scope.cancel()
        // This builds the same request code and target as the scheduled alarm, so it matches and
        // cancels it.
        getSystemService(AlarmManager::class.java).cancel(alarm(this))
        CareConnectDb.get(this).metaPut("gps_interrupted", "1")
        GpsSyncJob.schedule(this)
        super.onDestroy()
    }

    companion object {
        /**
         * Written in onStartCommand and onDestroy but read by reconcile from any caller.
         */
        @Volatile
        var running = false
            private set

        fun alarm(context: Context): PendingIntent {
            val intent = Intent(context, GpsWakeReceiver::class.java)
            return PendingIntent.getBroadcast(
                context,
                1383,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }

        /**
         * With no active visits, the service is stopped. If it is not running, the page is visible
         * and LocationGate allows it, the service is started. If it is not running otherwise, only
         * the flag is set. If it is running with active visits, nothing changes.
         */
        fun reconcile(context: Context, visible: Boolean) {
            val active = (context.applicationContext as App).gps.activeVisits()
            GpsNotifications.reconcile(context, active)
            if (active.isEmpty()) {
                context.stopService(Intent(context, VisitLocationService::class.java))
            } else if (!running && visible && LocationGate.allowed(context)) {
                try {
                    context.startForegroundService(Intent(context, VisitLocationService::class.java))
                } catch (_: Exception) {
                    CareConnectDb.get(context).metaPut("gps_interrupted", "1")
                }
            } else if (!running) {
                CareConnectDb.get(context).metaPut("gps_interrupted", "1")
            }
        }

    }
}
