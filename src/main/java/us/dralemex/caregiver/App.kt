/*
 * Builds the app's shared services on first access and starts background work when the process
 * launches. The auth and sync services receive the client, schedule and reference instances
 * created here, so every consumer shares the same instances. onCreate starts the problem monitor,
 * forces light theme, hooks update confirmation into activity callbacks, removes a leftover update
 * download, schedules the GPS sync job, then starts sync triggers.
 */
package us.dralemex.caregiver

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import us.dralemex.caregiver.auth.AuthRepository
import us.dralemex.caregiver.auth.OfflineAuthenticator
import us.dralemex.caregiver.data.ReferenceRepository
import us.dralemex.caregiver.data.ScheduleRepository
import us.dralemex.caregiver.data.ShiftRepository
import us.dralemex.caregiver.diagnostics.ProblemMonitor
import us.dralemex.caregiver.location.ClockActions
import us.dralemex.caregiver.location.GpsRepository
import us.dralemex.caregiver.location.LocationCapture
import us.dralemex.caregiver.network.CareConnectClient
import us.dralemex.caregiver.sync.GpsSyncJob
import us.dralemex.caregiver.sync.OutboxSyncWorker
import us.dralemex.caregiver.sync.SyncTriggers
import us.dralemex.caregiver.update.UpdateConfirmation
import us.dralemex.caregiver.update.UpdateInstaller

/**
 * Hand-wired dependency container. Everything here is lazy: each dependency
 * is created on first use.
 */
class App : Application() {
    /**
     * Started before every other startup step in onCreate.
     */
    val problems by lazy { ProblemMonitor(this) }

    val clocks by lazy { ClockActions(this) }
    val gps by lazy { GpsRepository(this) }
    val client by lazy { CareConnectClient(this) }
    val offlineAuth by lazy { OfflineAuthenticator(this) }
    val schedule by lazy { ScheduleRepository(this) }
    val reference by lazy { ReferenceRepository(this) }
    val shifts by lazy { ShiftRepository(this) }
    val location by lazy { LocationCapture(this) }
    /**
     * Reading auth first creates client, offlineAuth, schedule and reference if none exist yet.
     */
    val auth by lazy { AuthRepository(this, client, offlineAuth, schedule, reference) }
    val sync by lazy { OutboxSyncWorker(this, client, shifts, auth, schedule, reference) }

    override fun onCreate() {
        super.onCreate()
        // A failure to start the problem monitor is ignored.
        runCatching { problems.start() }
        // Light mode applies app-wide, whatever the system setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        // UpdateConfirmation is an object, so one instance receives lifecycle callbacks for every
        // activity.
        registerActivityLifecycleCallbacks(UpdateConfirmation)
        UpdateInstaller.cleanupOrphanedDownload(this)
        GpsSyncJob.schedule(this)
        syncTriggers.start()
    }

    /**
     * Although declared below onCreate, the lazy delegate builds it when onCreate first calls
     * start on it.
     */
    private val syncTriggers by lazy { SyncTriggers(this) }
}
