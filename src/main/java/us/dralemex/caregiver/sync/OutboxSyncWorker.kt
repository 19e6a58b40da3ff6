/*
 * Sends the phone's queued caregiver records to the office server, then downloads the schedule and
 * reference data and publishes the result as a Status on a StateFlow. syncNow wraps runPass, which
 * calls syncPass to drain the outbox, tries the download if syncPass stopped before it, and then
 * refreshes and uploads location data. Each send, and the handling of its answer, runs under
 * CaptureIdentity.networkLock, as does the whole download. The steps share state through database
 * meta keys (sign-in needed, reconciliation pending, last download time, download pending) and
 * through the backoffMs field. Each return from syncPass goes through publish, which stores the
 * new Status.
 */
package us.dralemex.caregiver.sync

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import us.dralemex.caregiver.App
import us.dralemex.caregiver.auth.AuthRepository
import us.dralemex.caregiver.data.CareConnectDb
import us.dralemex.caregiver.data.IncidentPhotoStore
import us.dralemex.caregiver.data.QueuedOperation
import us.dralemex.caregiver.data.Reachability
import us.dralemex.caregiver.data.ReferenceRepository
import us.dralemex.caregiver.data.ScheduleRepository
import us.dralemex.caregiver.data.ShiftRepository
import us.dralemex.caregiver.data.SignaturePhotoStore
import us.dralemex.caregiver.data.TransportStateFold
import us.dralemex.caregiver.data.needsReviewMessage
import us.dralemex.caregiver.diagnostics.ProblemMonitor
import us.dralemex.caregiver.diagnostics.ProblemPrivacy
import us.dralemex.caregiver.location.CaptureIdentity
import us.dralemex.caregiver.location.VisitLocationService
import us.dralemex.caregiver.network.CareConnectClient
import us.dralemex.caregiver.network.SessionRecovery

/**
 * The constructor takes the server client and the repositories for shifts, sign-in, schedule and
 * reference data, and is used for both the outbox pass and the bootstrap download.
 */
class OutboxSyncWorker(
    private val context: Context,
    private val client: CareConnectClient,
    private val shifts: ShiftRepository,
    private val auth: AuthRepository,
    private val schedule: ScheduleRepository,
    private val reference: ReferenceRepository
) {
    private companion object {
        /**
         * Log tag for the incident and signature photo failures logged with Log.e below.
         */
        private const val TAG = "CareConnectPhotos"
        /**
         * A single pass reads at most 50 pending rows, so with 70 queued rows, 20 remain for a
         * later pass.
         */
        private const val BATCH = 50
        /**
         * Upper limit in milliseconds for the offline backoff: 5 × 60,000 = 300,000 ms, so the
         * doubling from 15 s goes 15, 30, 60, 120, 240 s and then stays at 300 s.
         */
        private const val MAX_BACKOFF = 5 * 60_000L
        /**
         * Holds "1" while the server wants a new sign-in; set on UNAUTHED or Unauthorized answers,
         * cleared after a good probe or a successful bootstrap.
         */
        private const val META_NEEDS_SIGN_IN = "needs_sign_in"
        /**
         * Epoch milliseconds, stored as text, of the last download whose schedule snapshot was
         * applied; pullBootstrap reads it to decide throttling.
         */
        private const val META_LAST_BOOTSTRAP_PULL_MS = "last_bootstrap_pull_ms"
        /**
         * Set to "1" after a delivered clock-in or clock-out, a released clock-out refusal or an
         * applied transport answer, and cleared only when a schedule snapshot is applied, so the
         * next download skips the throttle until then.
         */
        private const val META_RECONCILE_PENDING = "reconcile_pending"

        /**
         * For an incident_attachment, these codes lead to needs-review instead of retry, and the
         * private photo file is kept.
         */
        private val PERMANENT_ATTACHMENT_ERRORS = setOf(
            "attachment_too_large",
            "bad_request",
            "invalid_image",
            "unsupported_image_type",
            "attachment_limit_reached",
            "incident_not_owned"
        )

        /**
         * Turns a server error code for an incident photo into caregiver-facing text;
         * "invalid_image", "bad_request" and "unsupported_image_type" share one message, and any
         * unknown code gets the generic one.
         */
        fun attachmentError(error: String): String = when (error) {
            "incident_not_owned" -> "The office refused this photo because the incident could not be verified for this caregiver. The report remains filed; call the office."
            "attachment_too_large" -> "This incident photo was too large for the office. The report was filed without it."
            "attachment_limit_reached" -> "The incident already has three photos. The report was filed; this extra photo was not attached."
            "invalid_image", "bad_request", "unsupported_image_type" -> "The office could not read this incident photo. The report was filed without it."
            else -> "This incident photo could not be attached. The incident report remains filed; call the office."
        }
    }

    private val db = CareConnectDb.get(context)
    private val photoStore = IncidentPhotoStore(context)
    private val signaturePhotos = SignaturePhotoStore(context)
    private val passes = SerializedPasses()
    /**
     * Reset to 0 after an empty outbox or a finished loop, and grown only when a send comes back
     * Offline.
     */
    private var backoffMs = 0L

    /**
     * The pending flag is persisted in meta key "download_pending" as "1" or "0", so it survives
     * process restarts.
     */
    private val downloads = DownloadWork(
        { db.metaGet("download_pending") == "1" },
        { pending -> db.metaPut("download_pending", if (pending) "1" else "0") }
    )
    fun downloadPending(): Boolean = downloads.pending()

    /**
     * UI snapshot of the last pass; pending is -1 when the outbox count could not be read, and
     * publicationRevision grows by one on each publish.
     */
    data class Status(
        val publicationRevision: Long = 0L,
        val pending: Int = 0,
        val lastSyncedAtMs: Long? = null,
        val plainMessage: String = "",
        val needsSignIn: Boolean = false,
        val hasNeedsReview: Boolean = false,
        val scheduleDownload: ScheduleSyncFeedback.Download = ScheduleSyncFeedback.Download.NOT_ATTEMPTED,
        val scheduleLastUpdatedAtMs: Long? = null,
        val scheduleDownloadFailed: Boolean = false
    )

    /**
     * Written only in publish; readers observe it through the read-only status property.
     */
    private val _status = MutableStateFlow(Status())
    val status: StateFlow<Status> = _status

    /**
     * force makes the download skip the throttle. The pass runs through passes.run with the
     * coroutine context from SessionRecovery.passContext().
     */
    suspend fun syncNow(force: Boolean = false): Status = passes.run {
        withContext(SessionRecovery.passContext()) { runPass(force) }
    }

    /**
     * The monitor is fetched inside runCatching, so a context that is not App gives null and no
     * monitor calls. syncEnded is called in finally with finishedStatus still null when the pass
     * threw or was cancelled.
     */
    internal suspend fun runPass(force: Boolean): Status {
        val monitor: ProblemMonitor? = runCatching { (context.applicationContext as App).problems }.getOrNull()
        runCatching { monitor?.syncStarted() }
        var finishedStatus: Status? = null
        var cancelled = false
        try {
            val flushed = syncPass(force)
            // NOT_ATTEMPTED means syncPass returned before downloading: a failed probe, or a stop
            // on Unauthorized, Forbidden or Offline. Example: probe UNREACHABLE → message "No
            // connection yet…" → pullBootstrap runs here and publish is called again with that
            // message, so revision grows twice in one pass.
            val terminal = if (flushed.scheduleDownload == ScheduleSyncFeedback.Download.NOT_ATTEMPTED) {
                withContext(Dispatchers.IO) {
                    // The download may change the sign-in flag, so it runs before the flag is read.
                    val downloadOutcome = pullBootstrap(force)
                    publish(
                        db.metaGet(META_NEEDS_SIGN_IN) == "1",
                        flushed.plainMessage,
                        downloadOutcome
                    )
                }
            } else flushed
            // Location steps run after the status is settled. Any failure sets meta
            // "gps_interrupted" to "1" and reports a location_error event, but the returned status
            // is not changed.
            withContext(Dispatchers.IO) {
                val app = context.applicationContext as App
                runCatching {
                    app.gps.refresh()
                    app.gps.uploadPings()
                    VisitLocationService.reconcile(context, false)
                }.onFailure { error ->
                    db.metaPut("gps_interrupted", "1")
                    runCatching { app.problems.event("location_error", ProblemPrivacy.frames(error), true) }
                }
            }
            finishedStatus = terminal
            return terminal
        } catch (cancellation: CancellationException) {
            cancelled = true
            throw cancellation
        } finally {
            runCatching { monitor?.syncEnded(finishedStatus, cancelled) }
        }
    }

    /**
     * Runs on Dispatchers.IO. Order: request a download, schedule the GPS job, read a batch, probe
     * the server, replay each row, then download and publish.
     */
    private suspend fun syncPass(force: Boolean): Status = withContext(Dispatchers.IO) {
        // Marks a download as wanted before any network work, so the flag is set even if this pass
        // stops early.
        downloads.request()
        GpsSyncJob.schedule(context)
        runCatching { (context.applicationContext as App).problems.syncThreadObserved() }
        val pending = shifts.pending(BATCH)

        // Empty outbox: the backoff is reset and the download is forced only when the caller
        // forced it. The sign-in flag is read after the download because pullBootstrap may set or
        // clear it.
        if (pending.isEmpty()) {
            backoffMs = 0L
            val downloadOutcome = pullBootstrap(force)
            val signIn = db.metaGet(META_NEEDS_SIGN_IN) == "1"
            val msg = if (signIn) {
                "Sign in required to sync. Your saved work is safe on this phone."
            } else {
                "Everything on this phone has reached the office."
            }
            return@withContext publish(signIn, msg, downloadOutcome)
        }

        // Any reachability other than the three handled here lets the send loop run; each of the
        // three publishes with the count of read rows and sends nothing.
        when (client.probe()) {
            Reachability.UNREACHABLE ->
                return@withContext publish(false, "No connection yet. ${pending.size} record(s) are saved on this phone and will send by themselves.")
            Reachability.UNAUTHED -> {
                db.metaPut(META_NEEDS_SIGN_IN, "1")
                return@withContext publish(true, "Please sign in so this phone can send ${pending.size} saved record(s) to the office.")
            }
            Reachability.FORBIDDEN ->
                return@withContext publish(false, "The server refused this phone. Your ${pending.size} saved record(s) are safe on it. Call the office.")
            else -> {}
        }
        // Reaching here means the probe passed, so the sign-in flag is cleared before the first
        // send.
        db.metaPut(META_NEEDS_SIGN_IN, "0")

        var sent = 0
        // True once a clock-out is delivered in this pass; it forces the download after the loop.
        var reconcileSent = false
        val transportVisits = shifts.visitsWithPendingTransport()
        // Maps an incident row's operationUuid to the incident id the server returned in this
        // pass, so a later attachment row in the same batch can carry incident_id. Only ids filed
        // earlier in this loop are found.
        val filedIncidentIds = LinkedHashMap<String, Long>()
        // Rows the gate says to skip are left untouched. Each row that stays queued is reported
        // with leftPending for its appointment.
        val visitGate = OutboxResultRules.VisitOrderGate(transportVisits)
        for (op in pending) {
            if (visitGate.shouldSkip(op.appointmentId)) continue
            // A payload that buildEvent cannot turn into JSON is parked for review, and the loop
            // moves on.
            val event = buildEvent(op) ?: run {
                shifts.markNeedsReview(op.id, "This record could not be read on this phone.")
                continue
            }
            // Rows recorded with capture_agency wait while no owner is active or the active owner
            // does not match the event; the row is retried later.
            val activeOwner = (context.applicationContext as App).gps.owner()
            if (event.has("capture_agency") &&
                (activeOwner == null || !activeOwner.matches(event))
            ) {
                shifts.markRetry(
                    op.id,
                    "Waiting for the caregiver and agency that recorded this work."
                )
                visitGate.leftPending(op.appointmentId)
                continue
            }
            val requestId = event.optString("incident_request_id")
            if (op.action == "incident_attachment") {
                filedIncidentIds[requestId]?.let { event.put("incident_id", it) }
            }
            // The photo path must point to a regular file that the incident photo store manages.
            // Any other path, or a deleted file, gives null and the row goes to review below.
            val attachmentFile = if (op.action == "incident_attachment") {
                File(JSONObject(op.payloadJson).optString("local_path"))
                    .takeIf { photoStore.isManaged(it) && it.isFile }
            } else null
            if (op.action == "incident_attachment" && attachmentFile == null) {
                shifts.markNeedsReview(
                    op.id,
                    "This incident photo is no longer on the phone. The incident report was still filed; call the office if the photo is needed."
                )
                Log.e(TAG, "Incident attachment ${op.operationUuid} is missing from private storage")
                continue
            }
            // The send and the handling of its answer both run under the network lock.
            synchronized(CaptureIdentity.networkLock) {
                val currentOwner = (context.applicationContext as App).gps.owner()
                val result = if (event.has("capture_agency") &&
                    (currentOwner == null || !currentOwner.matches(event))
                ) {
                    CareConnectClient.Result.Offline("The caregiver changed")
                } else if (attachmentFile != null) {
                    client.replayIncidentAttachment(event, attachmentFile)
                } else {
                    client.replay(event)
                }
                when (result) {
                    is CareConnectClient.Result.Ok -> {
                        val body = result.body
                        val success = body.optBoolean("success", false)
                        val err = body.optString("error", "")

                        // Still Working answers branch before the
                        // transport block.
                        if (op.action == "still_working") {
                            val gps = (context.applicationContext as App).gps
                            if (success) {
                                gps.answerResult(op.appointmentId, true, op.operationUuid)
                                shifts.markDelivered(op.id)
                                sent += 1
                            } else if (err == "visit_closed" &&
                                body.optBoolean("permanent")
                            ) {
                                shifts.markNeedsReview(
                                    op.id,
                                    "The office could not accept your Still Working answer because this visit is closed or changed. The answer is kept here for review."
                                )
                                gps.answerResult(op.appointmentId, false, op.operationUuid)
                            } else {
                                shifts.markRetry(
                                    op.id,
                                    "Your Still Working answer is saved here and will be retried."
                                )
                                visitGate.leftPending(op.appointmentId)
                            }
                            // Leaves only the synchronized block for this row, so the loop goes on
                            // with the next row.
                            return@synchronized
                        }

                        // Sits before the clock-out and incident handling
                        // so a transport row can never fall through into
                        // either of them.
                        if (OutboxResultRules.isTransport(op.action)) {
                            // Delete counts as sent and Retry keeps the appointment's later rows
                            // waiting; handleTransportAnswer has already set the row's state for
                            // all three verdicts.
                            when (handleTransportAnswer(op, body)) {
                                is OutboxResultRules.Verdict.Delete -> sent += 1
                                is OutboxResultRules.Verdict.Retry -> visitGate.leftPending(op.appointmentId)
                                is OutboxResultRules.Verdict.NeedsReview -> Unit
                            }
                            return@synchronized
                        }

                        if (op.action == "clock_out") {
                            // The literal text "null" is treated as absent, as is a blank value.
                            val preservedRefusal = body.optString("preserved_refusal", "")
                                .takeIf { it.isNotBlank() && it != "null" }
                            // Verdicts other than ReleaseKeepOpen and NeedsReview fall through to
                            // the common success and error handling below.
                            when (val verdict = OutboxResultRules.classifyClockOut(
                                success,
                                err,
                                preservedRefusal
                            )) {
                                is OutboxResultRules.ClockOutVerdict.ReleaseKeepOpen -> {
                                    // The refused clock-out is released only after its signature
                                    // photos are gone from the phone; otherwise the row is parked
                                    // for review.
                                    if (!deleteSignaturePhoto(op)) {
                                        shifts.markNeedsReview(
                                            op.id,
                                            "${verdict.notice} Its signature photo could not be removed from the phone."
                                        )
                                        return@synchronized
                                    }
                                    shifts.releaseRefusedClockOut(
                                        op.id,
                                        op.appointmentId,
                                        verdict.notice
                                    )
                                    db.metaPut(META_RECONCILE_PENDING, "1")
                                    return@synchronized
                                }
                                is OutboxResultRules.ClockOutVerdict.NeedsReview -> {
                                    shifts.markNeedsReview(op.id, verdict.reason)
                                    return@synchronized
                                }
                                else -> Unit
                            }
                        }

                        if (success) {
                            if (op.action == "incident") {
                                // optLong gives 0 when incident_id is missing, so no id is
                                // recorded or bound then.
                                val incidentId = body.optLong("incident_id")
                                if (incidentId > 0) {
                                    filedIncidentIds[op.operationUuid] = incidentId
                                    shifts.bindIncidentId(op.operationUuid, incidentId)
                                }
                            }
                            // For a clock-out, the signature photos must be deleted before the row
                            // is marked delivered. For an attachment, the photo file must be
                            // deleted first; if that fails, the signature delete is skipped by
                            // short-circuit evaluation.
                            if ((attachmentFile != null && !photoStore.delete(attachmentFile)) ||
                                !deleteSignaturePhoto(op)
                            ) {
                                shifts.markNeedsReview(
                                    op.id,
                                    "This photo reached the office, but its private copy could not be removed from the phone. Call the office."
                                )
                                Log.e(
                                    TAG,
                                    "Confirmed attachment ${op.operationUuid} could not be deleted"
                                )
                            } else {
                                shifts.markDelivered(op.id)
                                sent += 1
                                // A delivered clock-out or clock-in marks reconciliation pending;
                                // only the clock-out also forces this pass's download.
                                if (op.action == "clock_out") {
                                    reconcileSent = true
                                    db.metaPut(META_RECONCILE_PENDING, "1")
                                } else if (op.action == "clock_in") {
                                    db.metaPut(META_RECONCILE_PENDING, "1")
                                }
                            }
                        } else {
                            when (err) {
                                "already_applied", "duplicate" -> {
                                    if ((attachmentFile != null && !photoStore.delete(attachmentFile)) ||
                                        !deleteSignaturePhoto(op)
                                    ) {
                                        shifts.markNeedsReview(
                                            op.id,
                                            "This photo reached the office, but its private copy could not be removed from the phone."
                                        )
                                        return@synchronized
                                    }
                                    shifts.markDelivered(op.id)
                                    sent += 1
                                    if (op.action == "clock_out") {
                                        reconcileSent = true
                                        db.metaPut(META_RECONCILE_PENDING, "1")
                                    } else if (op.action == "clock_in") {
                                        db.metaPut(META_RECONCILE_PENDING, "1")
                                    }
                                }
                                "captured_by_another_caregiver" -> {
                                    shifts.markRetry(op.id, "Waiting for the caregiver who recorded this to sign in.")
                                    visitGate.leftPending(op.appointmentId)
                                }
                                "appointment_cancelled" ->
                                    shifts.markNeedsReview(
                                        op.id,
                                        "The office cancelled this visit. Call the office — this needs a person to sort out."
                                    )
                                "not_your_appointment" ->
                                    shifts.markNeedsReview(op.id, "This visit is not assigned to you any more. Call the office.")
                                "bad_timestamp" ->
                                    shifts.markNeedsReview(op.id, "The time on this record could not be read. Call the office so they can enter it.")
                                else -> {
                                    // Clock-out transport refusals are parked for review, not
                                    // retried.
                                    if (OutboxResultRules.CLOCK_OUT_TRANSPORT_REFUSALS.contains(err)) {
                                        shifts.markNeedsReview(
                                            op.id,
                                            OutboxResultRules.clockOutRefusalNotice(err) +
                                                " It is kept on this phone."
                                        )
                                    } else if (
                                        op.action == "incident_attachment" &&
                                        (
                                            body.optBoolean("permanent", false) ||
                                                PERMANENT_ATTACHMENT_ERRORS.contains(err)
                                            )
                                    ) {
                                        // Retrying can never change this server decision.
                                        // Keep the report and the private file for review.
                                        shifts.markNeedsReview(op.id, attachmentError(err))
                                        Log.e(TAG, "Permanent incident attachment failure ${op.operationUuid}: $err")
                                    } else {
                                        // The retry message uses the server's error when the key
                                        // is present, and the default text only when it is
                                        // missing.
                                        shifts.markRetry(op.id, body.optString("error", "The office could not accept this yet."))
                                        visitGate.leftPending(op.appointmentId)
                                    }
                                }
                            }
                        }
                    }
                    is CareConnectClient.Result.Unauthorized -> {
                        // A sign-out ends the pass here with NOT_ATTEMPTED, so runPass still tries
                        // the download afterward.
                        shifts.markRetry(op.id, "Signed out before this could be sent.")
                        visitGate.leftPending(op.appointmentId)
                        db.metaPut(META_NEEDS_SIGN_IN, "1")
                        return@withContext publish(true, "Please sign in again so the rest can send.")
                    }
                    is CareConnectClient.Result.Forbidden -> {
                        shifts.markRetry(op.id, "The server refused this device. Call the office.")
                        visitGate.leftPending(op.appointmentId)
                        // Forbidden also ends the pass. The row stays queued, and sign-in is not
                        // requested.
                        return@withContext publish(false, "The server refused this phone. Nothing has been lost — call the office.")
                    }
                    is CareConnectClient.Result.Offline -> {
                        shifts.markRetry(op.id, "No connection.")
                        visitGate.leftPending(op.appointmentId)
                        // Example: backoff 0 → 15,000 ms; then 30,000, 60,000 and so on, capped at
                        // 300,000.
                        backoffMs = (if (backoffMs == 0L) 15_000L else backoffMs * 2)
                            .coerceAtMost(MAX_BACKOFF)
                        return@withContext publish(false, "Lost the connection part way. Nothing has been lost.")
                    }
                    is CareConnectClient.Result.Failed -> {
                        shifts.markRetry(op.id, "The office could not accept this yet.")
                        visitGate.leftPending(op.appointmentId)
                    }
                }
            }
        }
        backoffMs = 0L
        val pendingReconciliation = db.metaGet(META_RECONCILE_PENDING) == "1"
        // The throttle is skipped when forced, when a clock-out was delivered now, or when
        // reconciliation is still pending from this or an earlier pass.
        val downloadOutcome = pullBootstrap(force || reconcileSent || pendingReconciliation)
        val signIn = db.metaGet(META_NEEDS_SIGN_IN) == "1"
        // sent counts rows delivered or confirmed already applied; 1 gives "item", any other count
        // "items".
        val msg = if (sent > 0) {
            "Sent $sent ${if (sent == 1) "item" else "items"} to the office."
        } else {
            "Nothing could be sent yet. Nothing has been lost."
        }
        publish(signIn, msg, downloadOutcome)
    }

    /**
     * Holds the network lock for the whole check-and-download, so it never overlaps an outbox send
     * that holds the same lock.
     */
    internal fun pullBootstrap(bypassThrottle: Boolean = false): ScheduleSyncFeedback.Download = synchronized(CaptureIdentity.networkLock) {
        val now = System.currentTimeMillis()
        val last = db.metaGet(META_LAST_BOOTSTRAP_PULL_MS)?.toLongOrNull()
        val reconcilePending = db.metaGet(META_RECONCILE_PENDING) == "1"
        // Example: a pending reconciliation or a failed last download bypasses the throttle even
        // when the caller did not force it.
        val throttleDelay = DownloadPolicy.delay(
            now,
            last,
            bypassThrottle || reconcilePending || schedule.lastDownloadFailed()
        )
        // A positive delay schedules a later download and returns THROTTLED without a network call
        // or a change to the failure record.
        if (throttleDelay > 0L) {
            GpsSyncJob.scheduleDownload(context, throttleDelay)
            return ScheduleSyncFeedback.Download.THROTTLED
        }
        // The start time is taken before the request and passed to schedule.store with the
        // snapshot.
        val downloadStartedAt = System.currentTimeMillis()
        // Bootstrap carries the schedule and the reference data.
        val outcome = when (val result = client.bootstrap()) {
            is CareConnectClient.Result.Ok -> {
                // The snapshot counts as applied only when the schedule object is present and
                // storing it does not throw; a missing object gives FAILED.
                val snapshotApplied = result.body.optJSONObject("schedule")
                    ?.let {
                        runCatching { downloads.store { schedule.store(it, downloadStartedAt) } }
                            .isSuccess
                    } ?: false
                // Reference data failures are swallowed and do not affect the outcome.
                result.body.optJSONObject("reference")
                    ?.let { runCatching { reference.store(it) } }
                // Any Ok answer clears the sign-in flag, even one without a usable schedule.
                db.metaPut(META_NEEDS_SIGN_IN, "0")
                // Only an applied snapshot moves the throttle clock and clears reconciliation, so
                // a failed apply lets the next call try again at once.
                if (snapshotApplied) {
                    db.metaPut(META_LAST_BOOTSTRAP_PULL_MS, System.currentTimeMillis().toString())
                    db.metaPut(META_RECONCILE_PENDING, "0")
                    ScheduleSyncFeedback.Download.UPDATED
                } else {
                    ScheduleSyncFeedback.Download.FAILED
                }
            }
            is CareConnectClient.Result.Unauthorized -> {
                db.metaPut(META_NEEDS_SIGN_IN, "1")
                ScheduleSyncFeedback.Download.UNAUTHORIZED
            }
            else -> ScheduleSyncFeedback.Download.FAILED
        }
        // Records a failure for FAILED and UNAUTHORIZED; THROTTLED returned earlier and is never
        // recorded.
        schedule.recordDownloadFailed(outcome != ScheduleSyncFeedback.Download.UPDATED)
        outcome
    }

    /**
     * Any exception while parsing or building gives null, which the caller parks for review.
     */
    private fun buildEvent(op: QueuedOperation): JSONObject? = runCatching {
        val stored = JSONObject(op.payloadJson)
        val event = JSONObject()
        val keys = stored.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Local file paths stay on the phone.
            if (key !in SignaturePhotoStore.LOCAL_PATHS) {
                event.put(key, stored.get(key))
            }
        }
        // These keys are set after the copy, so they replace stored payload values of the same
        // name.
        event.put("request_id", op.operationUuid)
        event.put("action", op.action)
        event.put("appointment_id", op.appointmentId)
        event.put("occurred_at_utc", op.occurredAtUtc)
        when (op.action) {
            "clock_in" -> event.put("clock_in_at", op.occurredAtUtc)
            "clock_out" -> event.put("clock_out_at", op.occurredAtUtc)
        }
        // Transport rows also report whether they were made offline and, once expired by their
        // creation time, an expired flag.
        if (OutboxResultRules.isTransport(op.action)) {
            val now = System.currentTimeMillis()
            event.put("client", "android")
            event.put(
                "was_offline",
                OutboxResultRules.wasOffline(op.createdAt, now)
            )
            if (OutboxResultRules.expired(op.action, op.createdAt, now)) {
                event.put("expired", true)
            }
        }
        // A caregiver id already in the payload is kept; otherwise the signed-in id is added when
        // there is one.
        if (!stored.has("captured_by_caregiver_id")) {
            auth.caregiverId()?.let { event.put("captured_by_caregiver_id", it) }
        }
        event
    }.getOrNull()

    /**
     * Gives null for JSON null, blank text or the literal "null".
     */
    private fun JSONObject.transportString(key: String): String? =
        if (isNull(key)) null else optString(key, "").takeIf { it.isNotBlank() && it != "null" }

    /**
     * An applied answer writes the transport acknowledgement before the
     * row is marked delivered; other verdicts only set the row's state.
     */
    private fun handleTransportAnswer(
        op: QueuedOperation, body: JSONObject
    ): OutboxResultRules.Verdict {
        // permanent is null when the key is missing or JSON null, so "not stated" stays different
        // from false.
        val answer = OutboxResultRules.Answer(
            body.optBoolean("success", false),
            body.optString("error", ""),
            if (body.has("permanent") && !body.isNull("permanent")) {
                body.optBoolean("permanent")
            } else null,
            body.optBoolean("expired_preserved", false),
            body.transportString("preserved_refusal"),
            body.transportString("message"),
            body.transportString("outcome")
        )
        val verdict = OutboxResultRules.classifyTransport(answer)
        when (verdict) {
            is OutboxResultRules.Verdict.Delete -> {
                if (verdict.applied) {
                    // An unreadable payload or a blank start_event_id both give null.
                    val startEventId = runCatching {
                        JSONObject(op.payloadJson).optString("start_event_id").ifBlank { null }
                    }.getOrNull()
                    val ack = TransportStateFold.ackFromApplied(
                        op.action,
                        op.operationUuid,
                        startEventId,
                        body.optLong("leg_id").takeIf { it > 0 },
                        body.transportString("leg_start"),
                        body.transportString("leg_end"),
                        op.occurredAtUtc,
                        System.currentTimeMillis()
                    )
                    shifts.writeTransportAck(op.appointmentId, ack)
                    // The acknowledgement is written before the row is marked delivered, and
                    // reconciliation is marked pending so the next download bypasses the throttle.
                    db.metaPut(META_RECONCILE_PENDING, "1")
                }
                verdict.notice?.let {
                    shifts.setTransportNotice(op.appointmentId, it)
                }
                shifts.markDelivered(op.id)
            }
            is OutboxResultRules.Verdict.NeedsReview ->
                shifts.markNeedsReview(op.id, verdict.reason)
            is OutboxResultRules.Verdict.Retry ->
                shifts.markRetry(op.id, verdict.reason)
        }
        return verdict
    }

    /**
     * Rows other than clock-out have no signature photos and pass at once. A blank path counts as
     * already removed, and the result is true only when every path is removed.
     */
    private fun deleteSignaturePhoto(op: QueuedOperation): Boolean {
        if (op.action != "clock_out") return true
        return JSONObject(op.payloadJson).let { payload ->
            // Every path is attempted, even after one fails.
            SignaturePhotoStore.LOCAL_PATHS.map { key ->
                payload.optString(key).let { path -> path.isBlank() || signaturePhotos.delete(File(path)) }
            }.all { it }
        }
    }

    /**
     * Builds the status from fresh reads of the outbox and the review list, then stores it in
     * _status and returns it.
     */
    internal fun publish(
        needsSignIn: Boolean,
        message: String,
        downloadOutcome: ScheduleSyncFeedback.Download = ScheduleSyncFeedback.Download.NOT_ATTEMPTED
    ): Status {
        // A failed count gives null, which publishes pending as -1 and replaces the message with
        // the warning.
        val pendingCount = runCatching { shifts.pendingCountStrict() }.getOrNull()
        val blocked = runCatching { shifts.needsReview() }.getOrDefault(emptyList())
        val baseMessage = when {
            pendingCount == null ->
                "This phone cannot read its list of unsent records. Call the office before using it further."
            // Rows needing review replace the caller's message. It is kept in front of the review
            // text only when the download FAILED and the message is not the all-delivered text.
            blocked.isNotEmpty() -> if (
                downloadOutcome == ScheduleSyncFeedback.Download.FAILED &&
                message != "Everything on this phone has reached the office."
            ) {
                "$message ${needsReviewMessage(blocked)}"
            } else {
                needsReviewMessage(blocked)
            }
            else -> message
        }
        val lastSuccessfulDownload = schedule.lastFetchedAtMs()
        // Each publish raises the revision by one from the last stored status.
        val revision = _status.value.publicationRevision + 1L
        val publishedPending = pendingCount ?: -1
        // The last-synced time moves to now only when the outbox count is exactly 0; otherwise the
        // previous value is kept.
        val publishedLastSyncedAt = when {
            pendingCount == null -> _status.value.lastSyncedAtMs
            pendingCount == 0 -> System.currentTimeMillis()
            else -> _status.value.lastSyncedAtMs
        }
        return Status(
            publicationRevision = revision,
            pending = publishedPending,
            lastSyncedAtMs = publishedLastSyncedAt,
            plainMessage = ScheduleSyncFeedback.message(
                baseMessage,
                downloadOutcome,
                lastSuccessfulDownload
            ),
            needsSignIn = needsSignIn,
            hasNeedsReview = blocked.isNotEmpty(),
            scheduleDownload = downloadOutcome,
            scheduleLastUpdatedAtMs = lastSuccessfulDownload,
            scheduleDownloadFailed = schedule.lastDownloadFailed()
        ).also { _status.value = it }
    }
}
