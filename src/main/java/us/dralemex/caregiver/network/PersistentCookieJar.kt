package us.dralemex.caregiver.network

import android.content.Context
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import us.dralemex.caregiver.security.KeyStoreCrypto

/**
 * Cookie persistence backed by [KeyStoreCrypto].
 *
 * Cookies are kept in memory by name and written to [KeyStoreCrypto.prefs]; [clearSessionOnly]
 * drops them from both. The map is shared by every call's thread, so its users hold this jar's
 * lock.
 */
class PersistentCookieJar(context: Context) : CookieJar {

    private val prefs = KeyStoreCrypto.prefs(context)
    private val memory = mutableMapOf<String, Cookie>()

    init {
        val raw = prefs.getStringSet(KEY, emptySet()) ?: emptySet()
        raw.forEach { line ->
            // Each entry is "<origin><SEP><Set-Cookie value>"; malformed entries are skipped.
            runCatching {
                val parts = line.split(SEP, limit = 2)
                val url = parts[0].toHttpUrlOrNull()
                if (url != null) {
                    Cookie.parse(url, parts[1])?.let { memory[it.name] = it }
                }
            }
        }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        var changed = false
        for (c in cookies) {
            if (c.expiresAt < System.currentTimeMillis() && c.persistent) {
                if (memory.remove(c.name) != null) changed = true
            } else {
                memory[c.name] = c
                changed = true
            }
        }
        if (changed) persist(url)
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return memory.values.filter { it.matches(url) }
    }

    private fun persist(url: HttpUrl) {
        val set = memory.values.map { cookie -> "${url.scheme}://${url.host}$SEP$cookie" }.toSet()
        prefs.edit().putStringSet(KEY, set).apply()
    }

    @Synchronized
    fun clearSessionOnly() {
        memory.clear()
        prefs.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "cookies_v1"
        const val SEP = "|#|"
    }
}
