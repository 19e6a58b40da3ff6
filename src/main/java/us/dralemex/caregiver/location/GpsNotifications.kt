/*
 * Builds and manages the visit-location notifications: two channels, an ongoing notice that
 * location is being recorded, and a per-appointment prompt asking whether the caregiver is still
 * working. Each prompt is posted under the tag "gps_visit_" plus the appointment id with one
 * shared notification id, so each appointment gets its own prompt, and dismiss and reconcile find
 * it by that tag. The channels are created by channels and should exist before running or notice
 * posts to them.
 */
package us.dralemex.caregiver.location

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.service.notification.StatusBarNotification

import androidx.core.app.NotificationCompat

import us.dralemex.caregiver.R
import us.dralemex.caregiver.ui.DayActivity
import us.dralemex.caregiver.ui.VisitActivity

object GpsNotifications {
    /**
     * Also the request code of the running notification's tap intent; clear matches active
     * notifications on this id and on NOTICE.
     */
    const val RUNNING = 1380
    private const val NOTICE = 1382

    fun channels(context: Context) {
        context.getSystemService(NotificationManager::class.java).apply {
            createNotificationChannel(
                NotificationChannel("visit_location", "Visit location", NotificationManager.IMPORTANCE_LOW)
            )
            createNotificationChannel(
                NotificationChannel("still_working", "Still Working", NotificationManager.IMPORTANCE_HIGH)
            )
        }
    }

    fun visitIntent(context: Context, id: Long, owner: GpsOwner, action: String): Intent =
        Intent(context, VisitActivity::class.java)
            .putExtra("appointment_id", id)
            .putExtra("gps_agency", owner.agency)
            .putExtra("gps_user", owner.user)
            .putExtra("gps_caregiver", owner.caregiver)
            .putExtra("gps_action", action)
            .setData(
                Uri.Builder().scheme("careconnect").authority("visit")
                    .appendPath(owner.agency).appendPath(owner.user.toString())
                    .appendPath(owner.caregiver.toString())
                    .appendPath(id.toString()).appendPath(action).build()
            )

    /**
     * All prompt intents share request code 0, so only the data URI keeps them apart;
     * FLAG_UPDATE_CURRENT refreshes the extras of an existing matching intent.
     */
    private fun pending(context: Context, id: Long, owner: GpsOwner, action: String) = PendingIntent.getActivity(
        context, 0, visitIntent(context, id, owner, action),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    fun running(context: Context): Notification = NotificationCompat.Builder(context, "visit_location")
        .setSmallIcon(R.drawable.ic_location_24)
        .setContentTitle("CareConnect is recording your visit location.")
        .setOngoing(true)
        .setContentIntent(
            PendingIntent.getActivity(
                context, RUNNING, Intent(context, DayActivity::class.java), PendingIntent.FLAG_IMMUTABLE
            )
        )
        .build()

    /** Asks whether the caregiver is still working; each action opens VisitActivity. */
    fun notice(context: Context, id: Long, owner: GpsOwner) {
        val notification = NotificationCompat.Builder(context, "still_working")
            .setSmallIcon(R.drawable.ic_location_24)
            .setContentTitle("You are still clocked in. Are you still working?")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOnlyAlertOnce(true)
            .setContentIntent(pending(context, id, owner, "prompt"))
            .addAction(0, "Still Working", pending(context, id, owner, "answer"))
            .addAction(0, "Clock Out", pending(context, id, owner, "clock_out"))
            .build()
        // Any exception from posting is discarded, so callers carry on without the prompt.
        runCatching {
            context.getSystemService(NotificationManager::class.java)
                .notify("gps_visit_$id", NOTICE, notification)
        }
    }

    fun dismiss(context: Context, id: Long) {
        context.getSystemService(NotificationManager::class.java)
            .cancel("gps_visit_$id", NOTICE)
    }

    /** Cancels visit notices whose appointment id is not in [active]. */
    fun reconcile(context: Context, active: Set<Long>) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.activeNotifications
            .filter { it.tag?.startsWith("gps_visit_") == true }
            .filter { notification ->
                val id = notification.tag.removePrefix("gps_visit_").toLongOrNull()
                // A tag with a non-numeric suffix is cancelled too, and an empty active set
                // cancels every visit prompt.
                id == null || id !in active
            }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    /** Cancels the running and still-working notifications. */
    fun clear(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Matches on id alone, so every visit prompt goes, whatever its tag.
        manager.activeNotifications
            .filter { it.id == RUNNING || it.id == NOTICE }
            .forEach { manager.cancel(it.tag, it.id) }
    }
}
