package us.dralemex.caregiver.update

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import us.dralemex.caregiver.App

/**
 * Runs the download-to-confirmation path of an update.
 * It serializes install attempts and rechecks the update safety before
 * handing the download to Android's installer.
 */
object UpdateDownloadFlow {
    const val DOWNLOADING = "Downloading the update…"
    const val WAITING = "Waiting for Android to finish the update…"
    const val PREPARING = "An update is already being prepared. Please wait."
    const val FAILURE = "The update could not be downloaded. Please try again later."

    sealed class Result {
        /** Android's confirmation was opened by this attempt. */
        data object Submitted : Result()
        /** Another update attempt or a pending install already owns the download/install step. */
        data object Busy : Result()
        /** The current safety policy blocked installation before submission. */
        data class Blocked(val decision: UpdateSafety.Decision.Blocked) : Result()
        /** The screen left the foreground before submission. */
        data object LeftScreen : Result()
        /** The update could not be prepared. */
        data object Failed : Result()
    }

    private val lock = Mutex()

    /** True while the update lock is held. */
    val busy: Boolean get() = lock.isLocked

    /**
     * Cancels a prepared install. Returns false without doing anything while
     * another update attempt holds the lock.
     */
    fun cancel(app: App): Boolean {
        // tryLock never waits, so cancel cannot block behind a running attempt.
        if (!lock.tryLock()) return false
        try {
            UpdateInstaller.cancel(app)
            return true
        } finally {
            lock.unlock()
        }
    }

    /**
     * Runs one complete foreground update path.
     *
     * @param update the update to download; when null, a fresh check is made
     * @param foreground returns false once the caller's lifecycle can no longer
     *   own a user-visible validation or submission step
     * @param recoveryActivity when supplied, the pending confirmation is reopened
     *   if possible; otherwise the cached download is verified for reuse and the
     *   pending install is abandoned
     */
    suspend fun run(
        app: App,
        update: UpdateChecker.Available?,
        foreground: () -> Boolean,
        recoveryActivity: Activity? = null,
        progress: (String, Int?) -> Unit
    ): Result {
        // Only one attempt at a time may touch the cached download.
        if (!lock.tryLock()) return Result.Busy
        val file = UpdateInstaller.downloadFile(app)
        var submitted = false
        var prepared = false
        var recoveredPathHandled = false
        try {
            val decision = withContext(Dispatchers.IO) { UpdateSafety.evaluate(app) }
            if (decision is UpdateSafety.Decision.Blocked) return Result.Blocked(decision)
            if (!foreground()) return Result.LeftScreen
            if (recoveryActivity != null && UpdateConfirmation.open(recoveryActivity)) {
                return Result.Submitted
            }
            // Without an owning Activity, a pending install must not be superseded.
            if (recoveryActivity == null && UpdateInstaller.isInstallPending(app)) {
                return Result.Busy
            }

            val expectedVersion = UpdateInstaller.cachedVersion(app)
            var reusePrepared = false
            if (recoveryActivity != null) {
                reusePrepared = withContext(Dispatchers.IO) {
                    UpdateInstaller.verifyPackageAndSignature(app, file, expectedVersion)
                }
            }
            if (!foreground()) return Result.LeftScreen
            if (recoveryActivity != null) {
                // Withdraw the pending install only after checking whether the
                // cached APK can be reused.
                UpdateInstaller.abandon(app, reusePrepared)
                recoveredPathHandled = true
            }

            // From here on, the finally block owns the file and deletes it unless it is submitted.
            prepared = true
            val available = if (reusePrepared) {
                null
            } else {
                // With no update supplied, a fresh check is made. A null result ends the attempt
                // as Failed.
                update ?: withContext(Dispatchers.IO) { UpdateChecker(app).check() } ?: return Result.Failed
            }
            if (!foreground()) return Result.LeftScreen
            if (!reusePrepared) {
                progress(DOWNLOADING, 0)
                // Here available is non-null, because it is null only when reusePrepared is true.
                UpdateChecker(app).download(available!!, file) { pct ->
                    Handler(Looper.getMainLooper()).post { if (foreground()) progress(DOWNLOADING, pct) }
                }
            }

            // Safety is evaluated again because the policy may have changed while the download
            // ran.
            val guarded = withContext(Dispatchers.IO) { UpdateSafety.evaluate(app) }
            if (guarded is UpdateSafety.Decision.Blocked) return Result.Blocked(guarded)
            if (!foreground()) return Result.LeftScreen
            // The PackageInstaller submission is irreversible; never interrupt it.
            withContext(NonCancellable) {
                withContext(Dispatchers.IO) {
                    UpdateInstaller.beginInstall(
                        app,
                        file,
                        if (reusePrepared) expectedVersion else available!!.versionCode
                    ) {
                        foreground() && UpdateSafety.evaluate(app) == UpdateSafety.Decision.Allowed
                    }
                }
                // This is set inside the NonCancellable block so a cancellation seen on leaving it
                // cannot make the finally block delete a submitted file.
                submitted = true
            }
            progress(WAITING, null)
            return Result.Submitted
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return Result.Failed
        } finally {
            // Once prepared, an attempt that did not submit deletes the file, whether it was
            // downloaded or reused. Earlier exits keep the cached download.
            if (prepared && !submitted) file.delete()
            // A pending install was abandoned but nothing new was submitted and
            // the screen is gone: report that nothing changed.
            if (recoveredPathHandled && !submitted && !foreground()) {
                UpdateInstaller.finish(app, "Update canceled. Nothing was changed.")
            }
            lock.unlock()
        }
    }
}
