package us.dralemex.caregiver.update

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import us.dralemex.caregiver.App
import us.dralemex.caregiver.security.KeyStoreCrypto

/**
 * The once-a-day update check behind [DailyUpdatePrompt]. The last answer is kept, so the prompt
 * can come back on a later resume the same day without asking the network again.
 */
class DailyUpdateCheck(private val app: App) {
    private val prefs get() = KeyStoreCrypto.prefs(app)

    /** The known update, asking the update server at most once per day. */
    suspend fun check(): UpdateChecker.Available? = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        if (now - prefs.getLong(KEY_CHECKED_AT, 0L) !in 0 until DailyUpdateRules.DAY_MS) {
            prefs.edit().putLong(KEY_CHECKED_AT, now).apply()
            // A failed check keeps the last answer.
            when (val result = UpdateChecker(app).checkResult()) {
                is UpdateChecker.CheckResult.Update -> prefs.edit().putString(KEY_AVAILABLE, JSONObject()
                    .put("versionCode", result.available.versionCode)
                    .put("versionName", result.available.versionName)
                    .put("apk", result.available.apkUrl)
                    .put("notes", result.available.notes)
                    .put("sha256", result.available.sha256)
                    .toString()).apply()
                UpdateChecker.CheckResult.Current -> prefs.edit().remove(KEY_AVAILABLE).apply()
                UpdateChecker.CheckResult.Failed -> Unit
            }
        }
        runCatching {
            val json = JSONObject(prefs.getString(KEY_AVAILABLE, null) ?: return@runCatching null)
            UpdateChecker.Available(
                versionCode = json.getInt("versionCode"),
                versionName = json.getString("versionName"),
                apkUrl = json.getString("apk"),
                notes = json.optString("notes").takeIf { json.has("notes") },
                sha256 = json.optString("sha256").takeIf { json.has("sha256") },
            )
        }.getOrNull()
    }

    /** When "Remind Me Later" was last tapped, or 0. */
    fun laterTime(): Long = prefs.getLong(KEY_LATER_AT, 0L)

    fun remindLater() {
        prefs.edit().putLong(KEY_LATER_AT, System.currentTimeMillis()).apply()
    }

    private companion object {
        const val KEY_CHECKED_AT = "daily_update_checked_at"
        const val KEY_AVAILABLE = "daily_update_available"
        const val KEY_LATER_AT = "daily_update_later_at"
    }
}
