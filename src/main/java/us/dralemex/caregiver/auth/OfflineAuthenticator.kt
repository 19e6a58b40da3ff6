package us.dralemex.caregiver.auth

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject
import us.dralemex.caregiver.data.CareConnectDb
import us.dralemex.caregiver.data.VaultUser
import us.dralemex.caregiver.security.KeyStoreCrypto

/**
 * Offline login against a locally cached credential vault.
 *
 * A typed password is checked by recomputing PBKDF2-HMAC-SHA256 with the
 * entry's salt and iteration count and comparing the result to the stored
 * verifier in constant time. Vault entries are kept encrypted with the
 * Keystore key; the password itself is never stored.
 */
class OfflineAuthenticator(context: Context) {

    private val db = CareConnectDb.get(context)

    /** Replace the local vault with a freshly fetched one (atomically). */
    fun storeVault(vault: JSONObject) {
        val users = vault.optJSONArray("users") ?: JSONArray()
        val now = System.currentTimeMillis()
        db.writableDatabase.beginTransaction()
        try {
            // If any insert or encryption throws, setTransactionSuccessful is skipped and this
            // delete rolls back, leaving the previous vault in place.
            db.writableDatabase.delete("vault_users", null, null)
            for (i in 0 until users.length()) {
                val u = users.optJSONObject(i) ?: continue
                // Stored usernames are trimmed and lowercased, the same normalisation
                // findOfflineIdentity applies to the typed identifier.
                val username = u.optString("username").lowercase().trim()
                if (username.isEmpty()) continue
                db.writableDatabase.insertWithOnConflict(
                    "vault_users", null,
                    ContentValues().apply {
                        put("user_id", u.optLong("user_id"))
                        put("username", username)
                        put("payload_enc", KeyStoreCrypto.encrypt(u.toString()))
                        put("updated_at", now)
                    }, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.writableDatabase.setTransactionSuccessful()
            db.metaPut(META_VAULT_AT, now.toString())
            // A vault without an expiry drops the earlier vault's, so only the local age cap applies.
            vault.optString("expires_at").takeIf { it.isNotBlank() }
                ?.let { db.metaPut(META_VAULT_EXPIRES, it) }
                ?: db.writableDatabase.delete("meta", "k = ?", arrayOf(META_VAULT_EXPIRES))
        } finally {
            db.writableDatabase.endTransaction()
        }
    }

    fun vaultExpired(): Boolean {
        val at = db.metaGet(META_VAULT_AT)?.toLongOrNull() ?: return true
        // The seven-day local age cap applies even when the server's expiry is later.
        if (System.currentTimeMillis() - at > VAULT_TTL_MS) return true
        // Without a server expiry, only the local age cap applies.
        val exp = db.metaGet(META_VAULT_EXPIRES) ?: return false
        // ISO 8601 with offset; an unparseable date counts as not expired
        return runCatching {
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
            val d = fmt.parse(exp)
            d != null && d.time < System.currentTimeMillis()
        }.getOrDefault(false)
    }

    fun vaultAgeDays(): Long {
        val at = db.metaGet(META_VAULT_AT)?.toLongOrNull() ?: return -1
        // Integer division truncates, so 47 hours gives 1; -1 means no fetch time was recorded.
        return ((System.currentTimeMillis() - at) / (1000L * 60 * 60 * 24))
    }

    fun hasVault(): Boolean = db.readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM vault_users", null
    ).use { c -> c.moveToFirst() && c.getInt(0) > 0 }

    /**
     * Only the rows are removed; the fetch metadata stays, and hasVault() then returns false.
     */
    fun forgetVault() {
        db.writableDatabase.delete("vault_users", null, null)
    }

    /** Resolve a typed identifier (username OR cached email) to its vault entry. */
    private fun findUser(identifier: String): JSONObject? {
        val entries = db.readableDatabase.query(
            "vault_users", arrayOf("payload_enc"),
            null, null, null, null, null
        ).use { c ->
            buildList {
                while (c.moveToNext()) {
                    // Rows that fail to decrypt or parse are skipped, so they can never match.
                    runCatching { add(JSONObject(KeyStoreCrypto.decrypt(c.getString(0)))) }
                }
            }
        }
        return findOfflineIdentity(
            entries,
            identifier,
            username = { it.optString("username") },
            email = { if (it.isNull("email")) "" else it.optString("email") },
        )
    }

    /** True if the vault has an entry matching this identifier (username or email). */
    fun knowsUser(username: String): Boolean = findUser(username) != null

    /** Try to verify offline. Returns a VaultUser on success, null otherwise. */
    fun verify(username: String, password: String): VaultUser? {
        val u = findUser(username) ?: return null
        val kdf = u.optJSONObject("kdf") ?: return null
        val algo = kdf.optString("algo", "")
        if (!algo.equals("pbkdf2-sha256", ignoreCase = true)) return null
        // Enforce a floor regardless of what the wire asks for.
        val iters = kdf.optInt("iterations", 0).takeIf { it >= MIN_ITERATIONS } ?: return null
        val salt = runCatching { Base64.decode(kdf.optString("salt"), Base64.DEFAULT) }.getOrNull() ?: return null
        val verifier = runCatching { Base64.decode(kdf.optString("verifier"), Base64.DEFAULT) }.getOrNull() ?: return null
        // An empty verifier would request a zero-bit key, so both must have content.
        if (salt.isEmpty() || verifier.isEmpty()) return null

        // The derived length matches the stored verifier, so a 32-byte verifier asks for 256 bits
        // and the arrays can be compared directly.
        val derived = pbkdf2(password, salt, iters, verifier.size * 8)
        // MessageDigest.isEqual compares in constant time, so timing does not show how many
        // leading bytes matched.
        if (!MessageDigest.isEqual(derived, verifier)) return null

        val roles = mutableListOf<String>()
        u.optJSONArray("roles")?.let { arr ->
            for (i in 0 until arr.length()) roles.add(arr.optString(i))
        }
        return VaultUser(
            userId = u.optLong("user_id"),
            username = u.optString("username"),
            displayName = u.optString("display_name", u.optString("username")),
            caregiverId = u.takeIf { !it.isNull("caregiver_id") }?.optLong("caregiver_id"),
            roleSlugs = roles,
            algo = algo,
            iterations = iters,
            saltB64 = kdf.optString("salt"),
            verifierB64 = kdf.optString("verifier"),
        )
    }

    private fun pbkdf2(password: String, salt: ByteArray, iters: Int, bits: Int): ByteArray {
        val spec = PBEKeySpec(password.toCharArray(), salt, iters, bits)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // Clears the spec's password copy even if key derivation throws.
            spec.clearPassword()
        }
    }

    private companion object {
        const val MIN_ITERATIONS = 100_000
        const val VAULT_TTL_MS = 1000L * 60 * 60 * 24 * 7
        const val META_VAULT_AT = "vault_fetched_at"
        const val META_VAULT_EXPIRES = "vault_expires_at"
    }
}
