/*
 * Reads the background-restriction and battery-optimization state and passes both, with the stored
 * dismissal day, to BackgroundNoticePolicy. It then sets the notice's visibility, wording and two
 * buttons. Nothing here watches for changes, so refresh must be called again to pick them up, and
 * each call rebinds the listeners with that call's date.
 */
package us.dralemex.caregiver.ui

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import java.time.LocalDate
import us.dralemex.caregiver.databinding.ActivityDayBinding

/** Day-screen warning and settings route for background restrictions. */
class BackgroundWorkNotice(
    private val activity: AppCompatActivity,
    private val ui: ActivityDayBinding,
) {
    private val prefs = activity.getSharedPreferences("background_notice", Context.MODE_PRIVATE)

    fun refresh() {
        // This check needs API 28 (P); older versions count as unrestricted.
        val restricted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            activity.getSystemService(ActivityManager::class.java).isBackgroundRestricted
        val power = activity.getSystemService(PowerManager::class.java)
        // Not being exempt from battery optimization is enough to show the milder message.
        val optimized = !power.isIgnoringBatteryOptimizations(activity.packageName)
        // ISO local date text, compared as a plain string with the stored dismissal day.
        val today = LocalDate.now().toString()
        ui.dayBackgroundNotice.visibility =
            if (BackgroundNoticePolicy.visible(restricted, optimized, prefs.getString(KEY_DISMISSED_DAY, null), today)) {
                View.VISIBLE
            } else {
                View.GONE
            }
        // The restriction wording wins when both flags are true.
        ui.dayBackgroundText.text = if (restricted) {
            "This phone is restricting CareConnect in the background. Saved work and " +
                "location updates may be delayed. Open the app settings, then Battery, " +
                "and allow background use."
        } else {
            "This phone's battery settings may delay CareConnect while the screen is off. " +
                "Open the app settings, then Battery, to allow background use."
        }
        ui.dayBackgroundSettings.setOnClickListener {
            val appDetails = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${activity.packageName}"),
            )
            // If the app details screen cannot open, general settings are tried; a second failure
            // is swallowed.
            runCatching { activity.startActivity(appDetails) }.onFailure {
                runCatching { activity.startActivity(Intent(Settings.ACTION_SETTINGS)) }
            }
        }
        ui.dayBackgroundDismiss.setOnClickListener {
            // Saves the day captured at refresh, so a refresh on a later day shows the notice
            // again; apply writes in the background.
            prefs.edit().putString(KEY_DISMISSED_DAY, today).apply()
            ui.dayBackgroundNotice.visibility = View.GONE
        }
    }

    private companion object {
        const val KEY_DISMISSED_DAY = "dismissed_day"
    }
}
