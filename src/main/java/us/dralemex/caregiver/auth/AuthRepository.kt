package us.dralemex.caregiver.auth

import android.content.Context
import java.util.UUID
import us.dralemex.caregiver.App
import us.dralemex.caregiver.data.CareConnectDb
import us.dralemex.caregiver.data.Reachability
import us.dralemex.caregiver.data.ReferenceRepository
import us.dralemex.caregiver.data.ScheduleRepository
import us.dralemex.caregiver.data.VaultUser
import us.dralemex.caregiver.location.CaptureIdentity
import us.dralemex.caregiver.network.CareConnectClient
import us.dralemex.caregiver.network.CredentialRecovery
import us.dralemex.caregiver.network.LoginRetryPolicy
import us.dralemex.caregiver.network.RecoveryBudget
import us.dralemex.caregiver.network.SessionRenewal
import us.dralemex.caregiver.security.KeyStoreCrypto

/**
 * The sign-in decision, in one place.
 *
 * First it tries the real server:
 *   - right password ........................ signed in properly, and the
 *     vault, schedule and reference data are pulled down too
 *   - wrong password ........................ the server says no, for certain
 *   - bad connection ........................ the server never saw the password,
 *     so it can say nothing. *This is not a wrong password*, and it is never
 *     described as one
 *
 * Only on that last case does it fall back to the offline vault on the phone
 * itself, and only while that vault has not expired.
 */
class AuthRepository(
    private val context: Context,
    private val client: CareConnectClient,
    private val offline: OfflineAuthenticator,
    private val schedule: ScheduleRepository,
    private val reference: ReferenceRepository,
) {
    private companion object {
        const val K_DEVICE_ID = "device_id"
        const val K_CREDENTIAL = "credential"
        const val K_USERNAME = "username"
        const val K_CAREGIVER_ID = "caregiver_id"
        const val K_USER_ID = "user_id"
        const val K_AUTO_SIGN_IN = "auto_sign_in"
        const val META_NEEDS_SIGN_IN = "needs_sign_in"
    }

    private val prefs = KeyStoreCrypto.prefs(context)
    private val db = CareConnectDb.get(context)
    /**
     * Renewal shares networkLock with sign-in and sign-out, so a renewal cannot overlap them.
     */
    private val renewal = SessionRenewal(CaptureIdentity.networkLock)

    val sessionGeneration: Long get() = renewal.generation

    /**
     * On by default. Turning it off also forgets the saved password; it never
     * touches the session.
     */
    fun autoSignInEnabled(): Boolean = prefs.getBoolean(K_AUTO_SIGN_IN, true)

    fun setAutoSignInEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(K_AUTO_SIGN_IN, enabled).apply()
        // Disabling drops the password, so hasSavedCredential() is false from then on. Re-enabling
        // does not restore it.
        if (!enabled) prefs.edit().remove(K_CREDENTIAL).apply()
    }

    fun hasSavedCredential(): Boolean = prefs.getString(K_CREDENTIAL, null) != null

    /**
     * Puts the phone back in without asking the caregiver anything.
     *
     * Returns null rather than trying, when:
     *   - nobody is remembered on this phone
     *   - there is no saved password, or it cannot be decrypted
     *
     * The server is only tried when the automatic-login limiter allows it;
     * otherwise only the offline vault is checked.
     */
    fun signInWithSavedCredential(): SignIn? {
        val who = prefs.getString(K_USERNAME, null) ?: return null
        val stored = prefs.getString(K_CREDENTIAL, null) ?: return null
        // A password that no longer decrypts gives null, the same as having none saved, and is
        // never reported as a refusal.
        val password = runCatching { KeyStoreCrypto.decrypt(stored) }.getOrNull() ?: return null

        return synchronized(CaptureIdentity.networkLock) {
            val now = System.currentTimeMillis()
            // When the limiter says no, the server is skipped and only the offline vault is
            // checked, with the same rules and messages as a manual sign-in.
            val automaticAllowed = automaticLoginAllowed(now)
            if (automaticAllowed) {
                // Written with commit() before the attempt, so the limiter already counts this try
                // even if the process dies during the login.
                prefs.edit().putLong("last_automatic_login", now).commit()
            }
            signInLocked(who, password, automaticAllowed)
        }
    }

    /**
     * Account-owned data cannot cross an agency boundary.
     *
     * The app therefore refuses to forget an account that still has work the office
     * has not seen. The automatic-login cooldowns are kept.
     */
    fun forgetEverythingForAgencyChange() {
        synchronized(CaptureIdentity.networkLock) {
            forgetEverythingForAgencyChangeLocked()
        }
    }

    private fun forgetEverythingForAgencyChangeLocked() {
        // Throws IllegalStateException before anything is cleared, so a refused agency change
        // leaves the account intact.
        if (db.pendingCountStrict() != 0) {
            error("Saved work must reach the office before changing agency")
        }
        val app = context.applicationContext as App
        app.gps.identityChanged(signedOut = true, removeAgency = true)
        client.cookies.clearSessionOnly()
        prefs.edit()
            .remove(K_CREDENTIAL)
            .remove(K_USERNAME)
            .remove(K_USER_ID)
            .remove(K_CAREGIVER_ID)
            .remove(K_AUTO_SIGN_IN)
            .apply()
        // Each clean-up runs on its own, so a failure in one does not stop the ones after it.
        runCatching {
            // Drafts are found by the "email_draft_" key prefix, so a draft saved under any other
            // key survives the change.
            val drafts = prefs.all.keys.filter { it.startsWith("email_draft_") }
            val editor = prefs.edit()
            drafts.forEach { editor.remove(it) }
            editor.apply()
        }
        runCatching { offline.forgetVault() }
        runCatching { schedule.forgetAll() }
        runCatching { reference.forgetAll() }
        // The account's own records kept in meta: note drafts, task ticks, break and transport
        // records, and the evidence of discarded records.
        runCatching {
            db.writableDatabase.delete("meta", List(6) { "k LIKE ?" }.joinToString(" OR "),
                arrayOf("note_draft_%", "task_%", "break_ref_%", "transport_ack_%", "transport_notice_%", "discarded_%"))
        }
    }

    /**
     * Generated once and kept. Sign-out and the agency change do not remove it.
     */
    fun deviceId(): String =
        prefs.getString(K_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also {
                prefs.edit().putString(K_DEVICE_ID, it).apply()
            }

    /**
     * A null caregiver is stored as -1. Any value of 0 or less reads back as null.
     */
    fun caregiverId(): Long? = prefs.getLong(K_CAREGIVER_ID, -1L).takeIf { it > 0 }

    fun userId(): Long? = prefs.getLong(K_USER_ID, -1L).takeIf { it > 0 }

    fun signedInUsername(): String? = prefs.getString(K_USERNAME, null)

    sealed class SignIn {
        /** Signed in against this phone's offline vault, without the server. */
        data class Offline(val user: VaultUser) : SignIn()

        /** The real server said yes. */
        data class Online(val userId: Long, val caregiverId: Long?) : SignIn()

        /** Sign-in refused, with the reason in plain words for the caregiver. */
        data class Refused(val plainReason: String) : SignIn()
    }

    fun signIn(username: String, password: String): SignIn = synchronized(CaptureIdentity.networkLock) {
        signInLocked(username, password)
    }

    private fun signInLocked(
        username: String,
        password: String,
        allowOnline: Boolean = true,
    ): SignIn {
        val online = if (allowOnline) trySignInOnline(username, password) else null
        if (online != null) return online

        // The server gave no answer, so only the offline vault is left to ask.
        if (!offline.hasVault()) {
            return SignIn.Refused(
                "This phone has no internet and has not been set up yet. " +
                    "Sign in once where there is a signal, then it will work without one.",
            )
        }

        if (offline.vaultExpired()) {
            return SignIn.Refused(
                "This phone has been without a signal for too long to sign in offline. " +
                    "Find a signal and sign in once, then it will work offline again.",
            )
        }

        val user = offline.verify(username, password)
            ?: return SignIn.Refused(
                if (offline.knowsUser(username)) {
                    "That password is not correct. Check it and try again."
                } else {
                    "This phone has not been set up for \"$username\" yet. " +
                        "Sign in once where there is a signal, then it will work without one."
                },
            )

        // An offline sign-in is remembered the same way as an online one, so the saved password
        // stays usable for automatic sign-in while that is on.
        rememberIdentity(user.userId, user.caregiverId, username)
        rememberCredential(username, password)
        return SignIn.Offline(user)
    }

    /**
     * Tries the real server; null means "could not say", for any reason at all.
     *
     * Only the server can say no; anything else that looks like a no is treated
     * as no answer.
     */
    private fun trySignInOnline(username: String, password: String): SignIn? {
        val result = client.login(username, password)
        if (result is CareConnectClient.Result.Failed) {
            // The server answered and refused.
            if (result.wrongCredential) {
                // A certain "no" from the server drops the saved password, so later automatic
                // sign-ins stop resending a wrong one.
                prefs.edit().remove(K_CREDENTIAL).apply()
                return SignIn.Refused("That username or password is not correct. Check it and try again.")
            }
            if (result.retryAfterSeconds > 0L) {
                // For example, retryAfterSeconds = 30 sets automatic_login_after to now + 30000
                // ms. Manual sign-in is not held back by this.
                prefs.edit()
                    .putLong("automatic_login_after", System.currentTimeMillis() + result.retryAfterSeconds * 1000L)
                    .commit()
            }
            return null // a failure we cannot classify: do not guess
        }
        if (result is CareConnectClient.Result.Offline) return null

        // Check the session is really signed in before trusting the login.
        return when (client.probe(false)) {
            Reachability.AUTHED -> {
                db.metaPut(META_NEEDS_SIGN_IN, "0")
                // A live session is now held, so the day's work comes down too.
                val clock = System.currentTimeMillis()
                val boot = client.bootstrap(false)
                if (boot is CareConnectClient.Result.Ok) {
                    boot.body.optJSONObject("vault")?.let { offline.storeVault(it) }
                    boot.body.optJSONObject("schedule")?.let { schedule.store(it, clock) }
                    boot.body.optJSONObject("reference")?.let { reference.store(it) }
                    // optLong gives 0 when user_id is missing. userId() then reads back null,
                    // because it only accepts values above 0.
                    val userId = boot.body.optLong("user_id")
                    // A caregiver_id of 0 or less, or a missing one, is stored as null.
                    val cgid = boot.body.optJSONObject("schedule")?.optLong("caregiver_id")?.takeIf { it > 0 }
                    rememberIdentity(userId, cgid, username)
                    rememberCredential(username, password)
                    (context.applicationContext as App).gps.refresh()
                    renewal.signedIn()
                    SignIn.Online(userId, cgid)
                } else {
                    // The login cookies are dropped so a session whose data never arrived is not
                    // kept.
                    client.cookies.clearSessionOnly()
                    null // a failed bootstrap is not a failed sign-in; never keep a half-session
                }
            }
            // No session after posting the password is "could not say", not a wrong password, so
            // the offline vault is still tried.
            Reachability.UNAUTHED, Reachability.UNREACHABLE -> null
            Reachability.FORBIDDEN -> SignIn.Refused("The server would not let this phone sign in. Call the office.")
        }
    }

    /**
     * Signs in again with the saved password; [sentGeneration] is the session
     * generation the failed request was sent under.
     */
    fun reauthenticateOnce(sentGeneration: Long, budget: RecoveryBudget): Boolean =
        renewal.recover(sentGeneration, budget) { reauthenticateOnceLocked() }

    /** Automatic sign-ins are limited by the two saved timestamps. */
    private fun automaticLoginAllowed(now: Long): Boolean {
        return LoginRetryPolicy.allowed(
            now = now,
            last = prefs.getLong("last_automatic_login", 0L),
            retryAfter = prefs.getLong("automatic_login_after", 0L),
        )
    }

    private fun reauthenticateOnceLocked(): Boolean {
        val username = prefs.getString(K_USERNAME, null) ?: return false
        val password = prefs.getString(K_CREDENTIAL, null)
            ?.let { runCatching { KeyStoreCrypto.decrypt(it) }.getOrNull() }
            ?: return false
        val now = System.currentTimeMillis()
        // The limiter is checked before the timestamp is written. A refused attempt therefore does
        // not push the next allowed one further back.
        if (!automaticLoginAllowed(now)) return false
        prefs.edit().putLong("last_automatic_login", now).commit()
        val login = client.login(username, password)
        // The server's retry-after is recorded whatever the outcome, so the next automatic attempt
        // waits for it.
        if (login is CareConnectClient.Result.Failed && login.retryAfterSeconds > 0L) {
            prefs.edit()
                .putLong("automatic_login_after", now + login.retryAfterSeconds * 1000L)
                .commit()
        }
        return CredentialRecovery.renew(
            login = {
                when {
                    login is CareConnectClient.Result.Failed && login.wrongCredential ->
                        CredentialRecovery.Login.WRONG_PASSWORD
                    login is CareConnectClient.Result.Ok -> CredentialRecovery.Login.POSTED
                    else -> CredentialRecovery.Login.TEMPORARY_FAILURE
                }
            },
            confirm = {
                val authed = client.probe(false) == Reachability.AUTHED
                if (authed) {
                    db.metaPut(META_NEEDS_SIGN_IN, "0")
                }
                authed
            },
            forget = {
                prefs.edit().remove(K_CREDENTIAL).apply()
            },
        )
    }

    /** Clears THIS phone only. Never touches work that is waiting to be sent. */
    fun signOut() {
        synchronized(CaptureIdentity.networkLock) { signOutLocked() }
    }

    /**
     * Username and ids stay, but without the password signInWithSavedCredential returns null until
     * the caregiver signs in again.
     */
    private fun signOutLocked() {
        val app = context.applicationContext as App
        app.gps.identityChanged(signedOut = true)
        client.cookies.clearSessionOnly()
        // The vault stays.
        prefs.edit().remove(K_CREDENTIAL).apply()
    }

    private fun rememberIdentity(userId: Long, caregiverId: Long?, username: String) {
        // Sign-in paths already hold networkLock when they get here, so this lock is taken second.
        synchronized(CaptureIdentity.lock) {
            val app = context.applicationContext as App
            // A sign-out recorded in gps_signed_out counts as a change even for the same user, so
            // tracking is restarted.
            val changed = this.userId() != userId ||
                this.caregiverId() != caregiverId ||
                db.metaGet("gps_signed_out") == "1"
            if (changed) app.gps.identityChanged()
            db.metaPut("gps_signed_out", "0")
            // The username is stored lowercased and trimmed. "Ann " and "ann" are therefore the
            // same remembered account.
            prefs.edit()
                .putLong(K_USER_ID, userId)
                .putLong(K_CAREGIVER_ID, caregiverId ?: -1L)
                .putString(K_USERNAME, username.lowercase().trim())
                .apply()
            db.metaPut("last_username", username.lowercase().trim())
        }
    }

    private fun rememberCredential(username: String, password: String) {
        // With automatic sign-in off, only the username is remembered; the password is not saved.
        val edit = prefs.edit().putString(K_USERNAME, username.lowercase().trim())
        if (autoSignInEnabled()) edit.putString(K_CREDENTIAL, KeyStoreCrypto.encrypt(password))
        edit.apply()
    }
}
