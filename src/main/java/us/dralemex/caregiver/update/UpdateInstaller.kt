package us.dralemex.caregiver.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Installs a downloaded update APK through [PackageInstaller] after checking that it
 * targets this package, upgrades the installed version and carries the installed app's
 * signing certificates.
 */
object UpdateInstaller {
    private const val PREFS = "cc_update_install"
    private const val KEY_SESSION_ID = "session_id" // currently in-flight session, if any
    private const val KEY_RESULT_SESSION = "result_session_id" // session whose result broadcast is still accepted
    private const val KEY_LAST_MESSAGE = "last_message"
    private const val KEY_VERSION = "version_code"
    private const val APK_FILE = "careconnect-update.apk"

    /** Where [beginInstall] expects the verified APK before an installer session opens. */
    fun downloadFile(context: Context): File = File(context.cacheDir, APK_FILE)

    class UnverifiedUpdateException : Exception()

    /** Version code recorded for the current install session, or -1. */
    internal fun cachedVersion(context: Context): Int = prefs(context).getInt(KEY_VERSION, -1)

    /**
     * Abandons the recorded session if the system still knows it, forgets it, and deletes
     * the download unless [keepDownload] is set.
     */
    internal fun abandon(context: Context, keepDownload: Boolean) {
        val sessionId = prefs(context).getInt(KEY_SESSION_ID, -1)
        // Only ids still listed in mySessions are abandoned, so a session the system has already
        // dropped is never passed to abandonSession.
        if (sessionId >= 0 && recordedSession(context, sessionId) != null) {
            context.packageManager.packageInstaller.abandonSession(sessionId)
        }
        clearSession(context)
        // Stop accepting result broadcasts for the abandoned session.
        prefs(context).edit().remove(KEY_RESULT_SESSION).commit()
        if (!keepDownload) downloadFile(context).delete()
    }

    /**
     * True when [id] is the session whose result is still expected, falling back to the
     * currently recorded session.
     */
    internal fun matchesResult(context: Context, id: Int): Boolean =
        UpdateSessionRules.matches(
            prefs(context).getInt(
                KEY_RESULT_SESSION,
                prefs(context).getInt(KEY_SESSION_ID, -1),
            ),
            id,
        )

    /**
     * Drops the download and the session record unless the recorded session still exists
     * and has been sealed; an unsealed session is abandoned first.
     */
    fun cleanupOrphanedDownload(context: Context) {
        val sessionId = prefs(context).getInt(KEY_SESSION_ID, -1)
        val session = recordedSession(context, sessionId)
        // A sealed session has already been committed and may be waiting on the user, so its
        // download and record are kept.
        if (session != null && !session.isSealed) {
            runCatching { context.packageManager.packageInstaller.abandonSession(sessionId) }
        }
        if (session == null || !session.isSealed) {
            downloadFile(context).delete()
            clearSession(context)
        }
    }

    /**
     * True while the recorded session still exists and is sealed. Bookkeeping for a session
     * the system no longer knows is cleared together with the download.
     */
    fun isInstallPending(context: Context): Boolean {
        val sessionId = prefs(context).getInt(KEY_SESSION_ID, -1)
        val session = recordedSession(context, sessionId)
        // A valid id with no matching session means the system finished or dropped it.
        if (sessionId >= 0 && session == null) {
            // Orphaned bookkeeping: the session no longer exists.
            clearSession(context); downloadFile(context).delete()
        }
        return session?.isSealed == true
    }

    /**
     * Create a PackageInstaller session, stream [apk] into it, and commit a result
     * intent to [UpdateInstallReceiver]. Returns the session id.
     */
    fun beginInstall(
        context: Context,
        apk: File,
        expectedVersionCode: Int,
        canCommit: () -> Boolean = { true },
    ): Int {
        // Only the app's own cached download may be installed.
        if (!isExpectedCacheFile(context, apk) ||
            !verifyPackageAndSignature(context, apk, expectedVersionCode)
        ) {
            // A file that fails either check is deleted, so it cannot be offered again.
            apk.delete()
            throw UnverifiedUpdateException()
        }
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
            setSize(apk.length())
            setInstallReason(PackageManager.INSTALL_REASON_USER)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                // From API 31 the user is always asked to confirm, even when a silent update would
                // be allowed.
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
        }
        val sessionId = installer.createSession(params)

        // Record the session before writing so status broadcasts and cleanup can find it.
        prefs(context).edit()
            .putInt(KEY_SESSION_ID, sessionId)
            .putInt(KEY_RESULT_SESSION, sessionId)
            .putInt(KEY_VERSION, expectedVersionCode)
            .remove(KEY_LAST_MESSAGE)
            .commit()
        try {
            installer.openSession(sessionId).use { session ->
                apk.inputStream().use { input ->
                    session.openWrite(APK_FILE, 0, apk.length()).use { out ->
                        input.copyTo(out)
                        // The written bytes reach storage before the session is committed.
                        session.fsync(out)
                    }
                }
                val resultIntent = Intent(context, UpdateInstallReceiver::class.java).apply {
                    action = "${context.packageName}.UPDATE_INSTALL_STATUS"
                    putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                }
                // The request code is the session id, so FLAG_UPDATE_CURRENT never overwrites
                // another session's pending result. FLAG_MUTABLE lets PackageInstaller fill status
                // extras into the intent on API 31 and later.
                val resultPending = PendingIntent.getBroadcast(
                    context, sessionId, resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
                )
                // Last chance for the caller to veto the commit.
                if (!canCommit()) throw IllegalStateException("update screen left or work appeared before installation")
                session.commit(resultPending.intentSender)
            }
        } catch (e: Exception) {
            // The session is abandoned, the failure message is recorded, and the original
            // exception is still rethrown to the caller.
            runCatching { installer.abandonSession(sessionId) }
            finish(context, "The update was not installed. Try again, or call the office.")
            throw e
        }
        return sessionId
    }

    /** Returns and removes the message left by the last finished attempt. */
    fun consumeLastMessage(context: Context): String? {
        val message = prefs(context).getString(KEY_LAST_MESSAGE, null)
        if (message != null) prefs(context).edit().remove(KEY_LAST_MESSAGE).apply()
        return message
    }

    internal val outcomes = MutableStateFlow(0L)

    /**
     * Ends the current attempt: deletes the download, forgets the session, stores [message]
     * for [consumeLastMessage] and bumps [outcomes].
     */
    internal fun finish(context: Context, message: String) {
        downloadFile(context).delete()
        clearSession(context)
        // Removing KEY_RESULT_SESSION here undoes the value that clearSession just stored.
        prefs(context).edit().remove(KEY_RESULT_SESSION).putString(KEY_LAST_MESSAGE, message).apply()
        // This bumps a counter rather than storing a state, so collectors see a change even when
        // two attempts end with the same message.
        outcomes.value++
    }

    /** True when [id] is the currently recorded session. */
    internal fun matchesSession(context: Context, id: Int): Boolean =
        UpdateSessionRules.matches(prefs(context).getInt(KEY_SESSION_ID, -1), id)

    fun cancel(context: Context) {
        abandon(context, keepDownload = false)
        // cancel abandons the session first, then records the outcome for the UI through finish.
        finish(context, "Update canceled. Nothing was changed.")
    }

    private fun clearSession(context: Context) {
        UpdateConfirmation.clear(context)
        val prefs = prefs(context)
        val sessionId = prefs.getInt(KEY_SESSION_ID, -1)
        val editor = prefs.edit().remove(KEY_SESSION_ID).remove(KEY_VERSION)
        // Keep the id so a late result broadcast can still be matched.
        if (sessionId >= 0) editor.putInt(KEY_RESULT_SESSION, sessionId)
        editor.commit()
    }

    private fun recordedSession(context: Context, sessionId: Int): PackageInstaller.SessionInfo? =
        if (sessionId < 0) null else runCatching {
            // mySessions lists only sessions this app created. A failing query counts as no
            // session.
            context.packageManager.packageInstaller.mySessions.firstOrNull { it.sessionId == sessionId }
        }.getOrNull()

    /** The APK must be for us, upgrade the installed app, and carry OUR signing certificate. */
    internal fun verifyPackageAndSignature(
        context: Context,
        apk: File,
        expectedVersionCode: Int,
    ): Boolean =
        runCatching {
            if (!apk.isFile || apk.length() <= 0) return@runCatching false
            val pm = context.packageManager
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
            else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

            val fileInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.PackageInfoFlags.of(flags.toLong()))
            } else {
                @Suppress("DEPRECATION") pm.getPackageArchiveInfo(apk.absolutePath, flags)
            } ?: return@runCatching false

            val installedInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
            } else {
                @Suppress("DEPRECATION") pm.getPackageInfo(context.packageName, flags)
            }
            val fileVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) fileInfo.longVersionCode
            else @Suppress("DEPRECATION") fileInfo.versionCode.toLong()
            // The package name must match, and the version must equal the expected one exactly.
            // With 41 installed and 42 expected, an APK at 42 passes, while one at 43 fails here.
            if (fileInfo.packageName != context.packageName || fileVersion != expectedVersionCode.toLong()) {
                return@runCatching false
            }
            // Only upgrades are accepted.
            if (fileVersion <= installedVersionCode(installedInfo)) return@runCatching false

            val fileSigners = signerSet(fileInfo)
            // An empty signer set is rejected, so two packages that both lack certificates never
            // count as a match. Comparing sets requires exactly the same certificates in any
            // order.
            fileSigners.isNotEmpty() && fileSigners == signerSet(installedInfo)
        }.getOrDefault(false)

    private fun installedVersionCode(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else @Suppress("DEPRECATION") info.versionCode.toLong()

    private fun signerSet(info: PackageInfo): Set<String> {
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION") info.signatures
        } ?: return emptySet()
        // Certificates are keyed by their encoded bytes, so the sets compare by content.
        return signers.mapTo(mutableSetOf()) { Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP) }
    }

    /**
     * Canonical paths resolve symlinks and ".." segments. Any I/O failure counts as a mismatch.
     */
    private fun isExpectedCacheFile(context: Context, apk: File): Boolean =
        runCatching { apk.canonicalFile == downloadFile(context).canonicalFile }.getOrDefault(false)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
