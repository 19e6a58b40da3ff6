package us.dralemex.caregiver.network

import android.content.Context
import java.io.File
import org.json.JSONObject
import us.dralemex.caregiver.security.KeyStoreCrypto

/**
 * The agency's web address, entered before anyone can sign in, and the agency branding cached
 * alongside it.
 *
 * Everything is kept in [KeyStoreCrypto.prefs]. The stored value is the normalised base URL,
 * not the text the caregiver typed.
 */
object AgencyAddress {
    private const val K_BASE_URL = "agency_base_url"

    /** Cached agency branding. */
    private const val K_AGENCY_NAME = "agency_name"
    private const val K_AGENCY_LOGO_URL = "agency_logo_url"
    private const val K_CACHED_LOGO_URL = "agency_cached_logo_url"

    /** Cached agency contact details. */
    private const val K_AGENCY_EMAIL = "agency_email"
    private const val K_AGENCY_PHONE = "agency_phone"

    private const val LOGO_FILE = "careconnect_agency_logo"

    /** The stored base URL, or null if the caregiver has not entered one yet. */
    fun current(context: Context): String? =
        KeyStoreCrypto.prefs(context).getString(K_BASE_URL, null)?.takeIf { it.isNotBlank() }

    /**
     * Stores the base URL. Switching to a different agency first clears the branding cached for
     * the previous one.
     */
    fun set(context: Context, baseUrl: String) {
        if (current(context) != baseUrl) clearBrand(context)
        KeyStoreCrypto.prefs(context).edit().putString(K_BASE_URL, baseUrl).apply()
    }

    fun clear(context: Context) {
        clearBrand(context)
        KeyStoreCrypto.prefs(context).edit().remove(K_BASE_URL).apply()
    }

    /** The stored address without its scheme, as shown to the caregiver. */
    fun displayHost(context: Context): String? =
        current(context)?.removePrefix("https://")?.removePrefix("http://")?.trimEnd('/')

    /** Cached agency name, or null if none is stored. */
    fun displayName(context: Context): String? =
        KeyStoreCrypto.prefs(context).getString(K_AGENCY_NAME, null)?.trim()
            ?.takeIf { it.length > 1 && !it.equals("null", true) }

    fun email(context: Context): String? =
        KeyStoreCrypto.prefs(context).getString(K_AGENCY_EMAIL, null)?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals("null", true) }

    fun phone(context: Context): String? =
        KeyStoreCrypto.prefs(context).getString(K_AGENCY_PHONE, null)?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals("null", true) }

    fun logoUrl(context: Context): String? =
        KeyStoreCrypto.prefs(context).getString(K_AGENCY_LOGO_URL, null)?.trim()?.takeIf { it.isNotEmpty() }

    /** Caches the agency's name, logo URL and contact details from a bootstrap payload. */
    fun cacheFromBootstrap(context: Context, payload: JSONObject) {
        // The reference block is either nested under `reference` or inlined in the payload itself.
        val reference = payload.optJSONObject("reference")
            ?: payload.takeIf {
                it.has("agency_contact") || it.has("contact") || it.has("agency_email") || it.has("agency_phone")
            }
        val agency = payload.optJSONObject("agency")
            ?: payload.optJSONObject("schedule")?.optJSONObject("agency")
            ?: reference?.optJSONObject("agency")
        val contact = reference?.optJSONObject("agency_contact") ?: reference?.optJSONObject("contact") ?: agency
        val name = agency.clean("name")
        val logo = agency.clean("logo")
        val email = contact.clean("email") ?: reference.clean("agency_email")
        val phone = contact.clean("phone") ?: reference.clean("agency_phone")
        val prefs = KeyStoreCrypto.prefs(context)
        val previousLogo = prefs.getString(K_AGENCY_LOGO_URL, null)
        prefs.edit().apply {
            name?.takeIf { it.length > 1 }?.let { putString(K_AGENCY_NAME, it) }
            logo?.let { putString(K_AGENCY_LOGO_URL, it) }
            // An empty value removes the stored detail.
            email?.let { if (it.isEmpty()) remove(K_AGENCY_EMAIL) else putString(K_AGENCY_EMAIL, it) }
            phone?.let { if (it.isEmpty()) remove(K_AGENCY_PHONE) else putString(K_AGENCY_PHONE, it) }
            if (logo != null && previousLogo != logo) remove(K_CACHED_LOGO_URL)
        }.apply()
        if (logo != null && previousLogo != logo) {
            logoFile(context).delete() // The cached image belongs to the previous logo URL.
        }
    }

    fun hasCachedLogo(context: Context, sourceUrl: String): Boolean =
        KeyStoreCrypto.prefs(context).getString(K_CACHED_LOGO_URL, null) == sourceUrl && logoFile(context).isFile

    fun storeLogo(context: Context, sourceUrl: String, bytes: ByteArray) {
        if (logoUrl(context) != sourceUrl) return // These bytes are for a logo URL that is no longer current.
        val target = logoFile(context)
        val temporary = File(context.filesDir, "$LOGO_FILE.tmp")
        temporary.outputStream().use { it.write(bytes) }
        if (!temporary.renameTo(target)) {
            target.outputStream().use { it.write(bytes) }
            temporary.delete()
        }
        KeyStoreCrypto.prefs(context).edit().putString(K_CACHED_LOGO_URL, sourceUrl).apply()
    }

    fun cachedLogoFile(context: Context): File? {
        val source = logoUrl(context) ?: return null
        return logoFile(context).takeIf { hasCachedLogo(context, source) }
    }

    private fun clearBrand(context: Context) {
        KeyStoreCrypto.prefs(context).edit().remove(K_AGENCY_NAME).remove(K_AGENCY_LOGO_URL)
            .remove(K_AGENCY_EMAIL).remove(K_AGENCY_PHONE).remove(K_CACHED_LOGO_URL).apply()
        logoFile(context).delete()
        File(context.filesDir, "$LOGO_FILE.tmp").delete()
    }

    private fun logoFile(context: Context) = File(context.filesDir, LOGO_FILE)

    /** The trimmed value for [key], or null when it is missing, JSON null or the text "null". */
    private fun JSONObject?.clean(key: String): String? =
        this?.takeIf { it.has(key) && !it.isNull(key) }?.optString(key)?.trim()
            ?.takeUnless { it.equals("null", true) }

    /** Help text for the agency address field. */
    const val HELP = "This is the web address you use for CareConnect in a browser — for example " +
        "youragency.carehub.example. Your office can tell you if you are not sure."

    /**
     * Turns what the caregiver typed into the `https://` base URL that is stored, or null if the
     * text is not an address.
     */
    fun normalise(typed: String): String? {
        var h = typed.trim().lowercase()
        if (h.isEmpty()) return null
        h = h.removePrefix("https://").removePrefix("http://").substringBefore('/').trimEnd(*charArrayOf('/', '.'))
        if (h.isBlank() || '.' !in h || ' ' in h || h.startsWith('.') || h.endsWith('.')) return null
        if (!h.matches(Regex("""[a-z0-9]([a-z0-9-]*[a-z0-9])?(\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+(:[0-9]{1,5})?"""))) return null
        return "https://$h"
    }
}
