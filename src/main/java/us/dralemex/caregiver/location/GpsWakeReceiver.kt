/*
 * Handles a wake broadcast by nudging the location service when it is running, otherwise recording
 * an interruption and scheduling a sync.
 */
package us.dralemex.caregiver.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import us.dralemex.caregiver.data.CareConnectDb
import us.dralemex.caregiver.sync.GpsSyncJob

class GpsWakeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (VisitLocationService.running) {
            runCatching { context.startService(Intent(context, VisitLocationService::class.java)) }
        } else {
            // The flag is written to database metadata before the sync job is scheduled.
            CareConnectDb.get(context)
                .metaPut("gps_interrupted", "1")
            GpsSyncJob.schedule(context)
        }
    }
}
