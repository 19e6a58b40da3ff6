/*
 * Keeps a local, encrypted record of caregiver taps and visit data so the phone can work offline
 * and queued operations can be sent later. Each queuing path goes through enqueue, which checks or
 * stamps capture ownership under CaptureIdentity.lock, encrypts the payload into an outbox row
 * numbered by device sequence, and schedules GpsSyncJob. The sync side reads pending rows in that
 * order and reports back through markDelivered, markRetry or markNeedsReview. Note drafts, break
 * references, transport acks and notices, task states and receipts are key-value entries in meta,
 * and localState and clockOutStatus combine them with the outbox and cached visits.
 */
package us.dralemex.caregiver.data

import android.content.ContentValues
import android.content.Context
import android.util.Log
import java.io.File
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import us.dralemex.caregiver.App
import us.dralemex.caregiver.location.CaptureIdentity
import us.dralemex.caregiver.security.KeyStoreCrypto
import us.dralemex.caregiver.sync.GpsSyncJob

/**
 * Offline outbox and visit cache. Taps are stored encrypted in the outbox table
 * and sent later by the sync job.
 */
class ShiftRepository(private val context: Context) {
    /**
     * Database helper used by every method here; all outbox, meta and visits access goes through
     * it.
     */
    private val db = CareConnectDb.get(context)
    /**
     * Draft keys currently held open, kept only in memory for the life of this repository;
     * openNoteDraft and closeNoteDraft change it under the instance monitor, so a second opener on
     * the same visit is handed a different draft.
     */
    private val openDrafts = mutableSetOf<String>()

    /**
     * Formats the current instant as a device-style UTC stamp with seconds and a literal Z, the
     * pattern parseDeviceUtcMillis reads back. A new formatter is built per call because
     * SimpleDateFormat is not thread-safe.
     */
    private fun nowUtcIso(): String {
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date())
    }

    /**
     * Outcomes clockOutStatus can report for a visit; callers choose what to show from which
     * subclass comes back.
     */
    sealed class ClockOutStatus {
        object Delivered : ClockOutStatus()
        data class NeedsReview(val reason: String) : ClockOutStatus()
        object NotRecorded : ClockOutStatus()
        object Queued : ClockOutStatus()
        object Retrying : ClockOutStatus()
    }

    /**
     * Answer from wipeAllowed; Refused carries text written to be shown to the caregiver as is.
     */
    sealed class WipeDecision {
        object Allowed : WipeDecision()
        data class Refused(val plainReason: String) : WipeDecision()
    }

    fun nowUtc(): String = nowUtcIso()

    /**
     * Same as enqueue but returns the timestamp stored on the row instead of its operation id, so
     * a caller that took the default time can record exactly that value, as enqueueTaskUpdate does
     * for its task entry.
     */
    fun enqueueReturningTime(
        appointmentId: Long,
        action: String,
        payload: JSONObject,
        occurredAtUtc: String = nowUtcIso()
    ): String {
        enqueue(appointmentId, action, payload, occurredAtUtc)
        return occurredAtUtc
    }

    /**
     * Holding CaptureIdentity.lock makes the owner check and the insert one step with respect to
     * other code taking the same lock. Returns the new operation_uuid, which enqueueIncident hands
     * out as the report's request id.
     */
    fun enqueue(
        appointmentId: Long,
        action: String,
        payload: JSONObject,
        occurredAtUtc: String = nowUtcIso()
    ): String = synchronized(CaptureIdentity.lock) {
        val gps = (context.applicationContext as App).gps
        val activeOwner = gps.owner()
        // A payload that already names its capture agency must match the active owner or is
        // refused, so a record captured under one caregiver is not queued under another; a payload
        // without it is passed to the active owner's put, or left as is when no owner is active.
        if (payload.has("capture_agency")) {
            if (activeOwner == null || !activeOwner.matches(payload)) {
                throw IllegalArgumentException("The caregiver changed before this record was saved")
            }
        } else {
            activeOwner?.put(payload)
        }
        val uuid = UUID.randomUUID().toString()
        val cv = ContentValues().apply {
            put("operation_uuid", uuid)
            // The device sequence, not created_at, orders the queue: pending, localState,
            // needsReview and clockOutStatus all sort on it.
            put("device_sequence", db.nextDeviceSequence())
            put("appointment_id", appointmentId)
            put("action", action)
            put("occurred_at_utc", occurredAtUtc)
            // Only the payload is encrypted; action, visit id, time and state stay readable so the
            // queries here can filter on them without decrypting.
            put("payload_enc", KeyStoreCrypto.encrypt(payload.toString()))
            // New rows start pending with zero attempts and no error, which clockOutStatus reads
            // as Queued until markRetry changes them.
            put("state", "pending")
            put("attempts", 0)
            put("created_at", System.currentTimeMillis())
        }
        // insertOrThrow lets a failed insert throw instead of returning -1, so callers inside a
        // transaction roll back rather than deleting drafts or notices for a tap that was never
        // stored.
        db.writableDatabase.insertOrThrow("outbox", null, cv)
        GpsSyncJob.schedule(context)
        uuid
    }

    /**
     * Returns the decrypted draft JSON for a meta key, or null when the key is missing or its
     * value is blank; decryption and JSON errors are not caught here.
     */
    fun noteDraft(key: String): JSONObject? = db.metaGet(key)?.takeIf { it.isNotBlank() }
        ?.let { JSONObject(KeyStoreCrypto.decrypt(it)) }

    /**
     * For caregiver 7 and visit 42 this gives "note_draft_7_42"; further drafts of the same pair
     * append a colon and a UUID. A null caregiver yields "note_draft_null_42".
     */
    private fun draftPrefix(appointmentId: Long, caregiverId: Long?) =
        "note_draft_${caregiverId}_$appointmentId"

    /**
     * Returns a draft key for this caregiver and visit: the restored key if it
     * belongs here, else the first stored draft that is not already open, else a
     * new key.
     */
    @Synchronized
    fun openNoteDraft(appointmentId: Long, caregiverId: Long?, restoredKey: String? = null): String {
        // Drafts are keyed per caregiver, so without a positive id there is nothing to keep them
        // apart; the message is written for the user.
        if (caregiverId == null || caregiverId <= 0L) {
            throw IllegalArgumentException("Sign in before saving a note")
        }
        val prefix = draftPrefix(appointmentId, caregiverId)
        // The restored key is reused only if it equals the prefix or starts with prefix plus
        // colon; the colon stops visit 42 from accepting "note_draft_7_421:…". A key of another
        // caregiver or visit falls through to the lookup below.
        val requested = restoredKey
            ?.takeIf { it == prefix || it.startsWith("$prefix:") }
        // A valid restored key is returned even when it is already in openDrafts.
        if (requested != null) {
            openDrafts += requested
            return requested
        }
        // Stored drafts come back sorted by key, so the bare prefix key, which sorts first, is
        // preferred; open keys are skipped, and when all are taken a new colon-and-UUID key is
        // made, which reaches meta only when saveNoteDraft runs.
        val key = draftRows(appointmentId, caregiverId)
            .firstOrNull { (key, _) -> key !in openDrafts }
            ?.first
            ?: "$prefix:${UUID.randomUUID()}"
        openDrafts += key
        return key
    }

    /**
     * Only releases the in-memory claim; the stored draft stays in meta for a later openNoteDraft
     * or enqueueWithNoteDraft.
     */
    @Synchronized
    fun closeNoteDraft(key: String) { openDrafts -= key }

    /**
     * Stores the note draft encrypted. Nothing is written when the text and the
     * meeting flag are unchanged.
     */
    fun saveNoteDraft(key: String, text: String, meeting: Boolean) {
        // With no stored draft, current is null, both comparisons are false and the draft is
        // written.
        val current = noteDraft(key)
        if (current?.optString("note_text") == text &&
            current?.optBoolean("meeting") == meeting
        ) return
        // Each real change gets a fresh request_id and timestamp, so the note carried at clock-out
        // has the time of its last edit.
        val payload = JSONObject()
            .put("note_text", text).put("meeting", meeting)
            .put("request_id", UUID.randomUUID().toString()).put("occurred_at_utc", nowUtc())
        // INSERT OR REPLACE overwrites the earlier value under the same key, keeping one row per
        // draft key.
        db.writableDatabase.execSQL(
            "INSERT OR REPLACE INTO meta (k, v) VALUES (?, ?)",
            arrayOf<Any>(key, KeyStoreCrypto.encrypt(payload.toString()))
        )
    }

    /**
     * Queues the tap and consumes the matching note drafts in one transaction.
     * A clock-out carries every non-blank draft of the visit along with it.
     */
    fun enqueueWithNoteDraft(
        appointmentId: Long,
        action: String,
        payload: JSONObject,
        occurredAtUtc: String,
        submittedText: String,
        caregiverId: Long?,
        draftKey: String
    ): String = synchronized(CaptureIdentity.lock) {
        // The draft key must belong to this caregiver and visit under the same
        // prefix-or-prefix-colon rule as openNoteDraft; a mismatch throws IllegalArgumentException
        // before anything is written.
        val prefix = draftPrefix(appointmentId, caregiverId)
        require(draftKey == prefix || draftKey.startsWith("$prefix:"))
        val database = db.writableDatabase
        // The outbox insert and the draft deletes commit together; if decryption, JSON parsing or
        // the insert throws, endTransaction runs without success and the drafts stay stored.
        database.beginTransaction()
        try {
            // Clock-out gathers every draft of the visit; any other action looks only at the draft
            // being submitted.
            val relatedDrafts = if (action == "clock_out") {
                draftRows(appointmentId, caregiverId)
            } else {
                draftRows(appointmentId, caregiverId)
                    .filter { (key) -> key == draftKey }
            }.map { (key, draft) ->
                key to JSONObject(KeyStoreCrypto.decrypt(draft))
            }
            if (action == "clock_out") {
                val notes = JSONArray()
                relatedDrafts.forEach { (_, draft) ->
                    val text = draft.optString("note_text")
                    // Blank drafts are left out of note_drafts but are still deleted below, since
                    // clock-out removes every related draft.
                    if (text.isNotBlank()) {
                        // Each note keeps the request_id saveNoteDraft wrote, or gets a new UUID
                        // when it has none; the time is rewritten from the device pattern to the
                        // server pattern shown in the comment below.
                        notes.put(JSONObject()
                            .put("note_text", draft.getString("note_text"))
                            .put("note_type", if (draft.optBoolean("meeting")) "meeting" else "caregiver")
                            .put("request_id", draft.optString("request_id").ifBlank { UUID.randomUUID().toString() })
                            // Server-style timestamp: a space instead of 'T' and no trailing 'Z'.
                            .put("occurred_at_utc", draft.getString("occurred_at_utc")
                                .replace("T", " ").removeSuffix("Z")))
                    }
                }
                // The clock-out payload then carries notes only through the draft list, with
                // completion_notes removed.
                payload.put("note_drafts", notes)
                payload.remove("completion_notes")
            }
            // enqueue inserts through the same writable database inside this open transaction;
            // taking CaptureIdentity.lock again is fine because JVM monitors are re-entrant for
            // the thread that holds them.
            val operation = enqueue(appointmentId, action, payload, occurredAtUtc)
            // For other actions the draft is removed only when its trimmed text equals the trimmed
            // submitted text, e.g. "Ate lunch " and "Ate lunch" match; a draft that differs is
            // kept.
            relatedDrafts.forEach { (key, draft) ->
                if (action == "clock_out" || draft.optString("note_text").trim() == submittedText.trim()) {
                    database.delete("meta", "k = ?", arrayOf(key))
                }
            }
            database.setTransactionSuccessful()
            operation
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Returns key and encrypted value for the bare prefix key and every prefix-colon key, sorted
     * by key. For "note_draft_7_42", which is 15 characters, substr(k, 1, 16) is compared with
     * "note_draft_7_42:", so keys of visit 421 are not picked up.
     */
    private fun draftRows(appointmentId: Long, caregiverId: Long?): List<Pair<String, String>> {
        val prefix = draftPrefix(appointmentId, caregiverId)
        db.readableDatabase.rawQuery(
            "SELECT k, v FROM meta WHERE k = ? OR substr(k, 1, ?) = ? ORDER BY k",
            arrayOf(prefix, (prefix.length + 1).toString(), "$prefix:"),
        ).use { cursor ->
            val rows = mutableListOf<Pair<String, String>>()
            while (cursor.moveToNext()) rows += cursor.getString(0) to cursor.getString(1)
            return rows
        }
    }

    /**
     * localState treats any non-blank stored value as an open local break and uses it as the start
     * time when no pending break_start tap exists.
     */
    fun noteBreakStarted(appointmentId: Long, occurredAtUtc: String) {
        db.metaPut(breakKey(appointmentId), occurredAtUtc)
    }
    fun openBreakRef(appointmentId: Long): String? = db.metaGet(breakKey(appointmentId))
    /**
     * Clearing writes an empty string rather than deleting the key, so openBreakRef can return "",
     * which localState treats as no break.
     */
    fun clearBreakRef(appointmentId: Long) { db.metaPut(breakKey(appointmentId), "") }
    private fun breakKey(id: Long) = "break_ref_$id"

    // --- Transport (en-route) ---

    /**
     * Queues a transport tap and clears any stored transport notice for the
     * visit in the same transaction.
     */
    fun enqueueTransport(
        appointmentId: Long,
        action: String,
        gps: JSONObject,
        occurredAtUtc: String,
        startEventId: String?
    ): String = synchronized(CaptureIdentity.lock) {
        // Any action TransportStateFold does not classify as transport throws
        // IllegalArgumentException.
        require(TransportStateFold.isTransport(action)) { "not a transport action: $action" }
        // Copies gps by reparsing its string, so the fields added here do not change the caller's
        // object.
        val payload = JSONObject(gps.toString()).apply { put("client", "android") }
        // start_event_id goes only on an arrive tap and only when a non-blank id is given.
        if (action == "transport_arrive" && !startEventId.isNullOrBlank()) {
            payload.put("start_event_id", startEventId)
        }
        val database = db.writableDatabase
        // The tap insert and the notice delete commit together; a failed insert leaves the earlier
        // notice in place.
        database.beginTransaction()
        try {
            val operation = enqueue(appointmentId, action, payload, occurredAtUtc)
            // A new tap supersedes any earlier notice for this visit.
            database.delete("meta", "k = ?", arrayOf(transportNoticeKey(appointmentId)))
            database.setTransactionSuccessful()
            operation
        } finally {
            database.endTransaction()
        }
    }

    /**
     * The ack is stored as JSON text under TRANSPORT_ACK_PREFIX plus the visit id and read back by
     * transportAck for the fold in localState.
     */
    fun writeTransportAck(appointmentId: Long, ack: TransportStateFold.Ack) {
        db.metaPut(TRANSPORT_ACK_PREFIX + appointmentId, serializeTransportAck(ack))
    }

    /**
     * A missing key gives null, and so does a blank or malformed record, since parseTransportAck
     * returns null on any parse failure.
     */
    fun transportAck(appointmentId: Long): TransportStateFold.Ack? =
        (db.metaGet(TRANSPORT_ACK_PREFIX + appointmentId)?.let { parseTransportAck(it) })

    /** Stores one operator-facing notice per visit under a stable key. */
    fun setTransportNotice(appointmentId: Long, text: String) {
        // Same key that enqueueTransport deletes and releaseRefusedClockOut writes, so the latest
        // of these writes decides what is shown.
        db.metaPut(transportNoticeKey(appointmentId), text)
    }

    /**
     * An empty stored value reads as no notice.
     */
    fun transportNotice(appointmentId: Long): String? =
        db.metaGet(transportNoticeKey(appointmentId))?.takeIf { it.isNotBlank() }

    fun clearTransportNotice(appointmentId: Long) {
        // Deletes the key outright, unlike clearBreakRef, which leaves an empty value.
        db.writableDatabase.delete("meta", "k = ?", arrayOf(transportNoticeKey(appointmentId)))
    }


    /** Drops a refused clock-out row and records the notice in the same transaction. */
    fun releaseRefusedClockOut(id: Long, appointmentId: Long, notice: String) {
        val database = db.writableDatabase
        database.beginTransaction()
        try {
            // The action condition means an id pointing at a non-clock-out row deletes nothing,
            // while the notice is still stored and the transaction still commits.
            database.delete(
                "outbox",
                "id = ? AND action = ?",
                arrayOf(id.toString(), "clock_out"),
            )
            db.metaPut(transportNoticeKey(appointmentId), notice)
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    private fun transportNoticeKey(appointmentId: Long) = "transport_notice_$appointmentId"

    /** Visits with a queued (undelivered) transport tap. */
    fun visitsWithPendingTransport(): Set<Long> = buildSet {
        // Only rows still in state pending count; rows moved to needs_review drop out of this set.
        db.readableDatabase.rawQuery(
            "SELECT DISTINCT appointment_id FROM outbox WHERE action IN (?, ?) AND state = ?",
            arrayOf("transport_start", "transport_arrive", "pending")
        ).use { while (it.moveToNext()) add(it.getLong(0)) }
    }

    /** Oldest-first batch of pending rows. */
    fun pending(limit: Int = 50): List<QueuedOperation> {
        // Rows come in device_sequence order and the loop stops once limit decryptable rows are
        // gathered; with the default 50 and two unreadable rows among the first 52, the batch is
        // those 52 minus the two. Skipped rows stay in the table unchanged.
        val out = mutableListOf<QueuedOperation>()
        db.readableDatabase.query(
            "outbox", null, "state = ?", arrayOf("pending"),
            null, null, "device_sequence ASC"
        ).use { c ->
            while (out.size < limit && c.moveToNext()) {
                val payloadEnc = c.getString(c.getColumnIndexOrThrow("payload_enc"))
                // Skipped rows do not count toward limit, so rows that no longer decrypt cannot
                // fill the batch and hold back the rows after them.
                val payloadJson = runCatching {
                    KeyStoreCrypto.decrypt(payloadEnc)
                }.getOrNull()
                if (payloadJson == null) {
                    // Rows that cannot be decrypted are skipped.
                    continue
                }
                out += QueuedOperation(
                    id = c.getLong(c.getColumnIndexOrThrow("id")),
                    operationUuid = c.getString(c.getColumnIndexOrThrow("operation_uuid")),
                    deviceSequence = c.getLong(c.getColumnIndexOrThrow("device_sequence")),
                    appointmentId = c.getLong(c.getColumnIndexOrThrow("appointment_id")),
                    action = c.getString(c.getColumnIndexOrThrow("action")),
                    occurredAtUtc = c.getString(c.getColumnIndexOrThrow("occurred_at_utc")),
                    payloadJson = payloadJson,
                    state = c.getString(c.getColumnIndexOrThrow("state")),
                    attempts = c.getInt(c.getColumnIndexOrThrow("attempts")),
                    lastError = c.getString(c.getColumnIndexOrThrow("last_error")),
                    createdAt = c.getLong(c.getColumnIndexOrThrow("created_at"))
                )
            }
        }
        return out
    }

    /**
     * Removes a delivered row. A delivered clock-in is reported to the GPS
     * component; delivered clock-ins and clock-outs update the cached visit flags.
     */
    fun markDelivered(id: Long) {
        // The clock-in payload is decrypted before the delete, because it cannot be read once the
        // row is gone; for any other action this lookup gives null.
        val clockIn = db.readableDatabase.rawQuery(
            "SELECT appointment_id,payload_enc FROM outbox WHERE id=? AND action='clock_in'",
            arrayOf(id.toString())
        ).use {
            if (it.moveToFirst()) it.getLong(0) to JSONObject(KeyStoreCrypto.decrypt(it.getString(1))) else null
        }
        val database = db.writableDatabase
        database.beginTransaction()
        try {
            // Action and visit are read inside the transaction so the flag updates below follow
            // the row that is deleted.
            val row = database.query(
                "outbox",
                arrayOf("action", "appointment_id"),
                "id = ?",
                arrayOf(id.toString()),
                null,
                null,
                null
            ).use { if (it.moveToFirst()) Pair(it.getString(0), it.getLong(1)) else null }
            val deleted = database.delete("outbox", "id = ?", arrayOf(id.toString()))
            // Side effects run only when this call removed exactly one row, so marking the same id
            // twice neither notifies the GPS component again nor rewrites the flags.
            if (deleted == 1 && row != null) {
                // The GPS component gets the visit id and the decrypted clock-in payload.
                if (clockIn != null) {
                    (context.applicationContext as App).gps.clockInAcknowledged(clockIn.first, clockIn.second)
                }
                // Only clock_in and clock_out rows change the visits table; other delivered rows
                // are just deleted.
                if (row.first == "clock_in") {
                    database.execSQL(
                        "UPDATE visits SET clocked_in = 1 WHERE appointment_id = ?",
                        arrayOf(row.second)
                    )
                } else if (row.first == "clock_out") {
                    // The receipt keeps the delivery known after the row is gone.
                    database.execSQL(
                        "UPDATE visits SET clocked_out = 1 WHERE appointment_id = ?",
                        arrayOf(row.second)
                    )
                    // clockOutStatus compares this value with "1" exactly.
                    db.metaPut(clockOutReceiptKey(row.second), "1")
                }
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * State stays pending, so the row is in the next pending batch; the raised attempts and the
     * error make clockOutStatus report Retrying instead of Queued.
     */
    fun markRetry(id: Long, reason: String) {
        db.writableDatabase.execSQL(
            "UPDATE outbox SET attempts = attempts + 1, last_error = ? WHERE id = ?",
            arrayOf<Any>(reason, id)
        )
    }

    /** Stops automatic sending of the row until an operator reviews it. */
    fun markNeedsReview(id: Long, reason: String) {
        // pending selects only state pending, so the row is no longer sent; it shows in
        // needsReview, drives NeedsReview in clockOutStatus, and can be removed with
        // discardNeedsReview.
        db.writableDatabase.update(
            "outbox", ContentValues().apply {
                put("state", "needs_review")
                put("last_error", reason)
            }, "id = ?", arrayOf(id.toString())
        )
    }

    /**
     * Deletes a needs-review row, keeping a summary of it in meta. Storage and
     * serialization failures are not swallowed.
     */
    fun discardNeedsReview(id: Long): Boolean {
        // Both the read and the delete require state needs_review, so a pending row is never
        // discarded here and the call returns false.
        val database = db.writableDatabase
        database.beginTransaction()
        try {
            val evidence = database.query(
                "outbox", arrayOf("action", "appointment_id", "occurred_at_utc", "last_error"),
                "id = ? AND state = ?", arrayOf(id.toString(), "needs_review"),
                null, null, null,
            ).use { cursor -> if (!cursor.moveToFirst()) null else JSONObject().apply {
                put("action", cursor.getString(0))
                put("appointment_id", cursor.getLong(1))
                put("occurred_at_utc", cursor.getString(2))
                // A missing error is stored as JSON null rather than dropped, so the summary
                // always has the key.
                put("last_error", if (cursor.isNull(3)) JSONObject.NULL else cursor.getString(3))
                put("discarded_at_utc", nowUtc())
            } } ?: return false
            // The summary is keyed by outbox id, e.g. row 12 is kept under "discarded_12".
            db.metaPut("discarded_$id", evidence.toString())
            // Returning before setTransactionSuccessful ends the transaction without committing
            // the outbox delete.
            if (database.delete(
                    "outbox", "id = ? AND state = ?",
                    arrayOf(id.toString(), "needs_review"),
                ) != 1) return false
            database.setTransactionSuccessful()
            return true
        } finally {
            database.endTransaction()
        }
    }

    /** Work remaining on this phone; used to decide whether a wipe is allowed. */
    fun pendingCountStrict(): Int = db.pendingCountStrict()

    fun pendingOnlyCount(): Int = db.pendingOnlyCount()

    fun pendingUntriedCount(): Int = db.pendingUntriedCount()

    /**
     * Clock-out delivery status for a visit: queued clock-out rows first (newest
     * first), then the delivery receipt, then the cached visit flag.
     */
    fun clockOutStatus(appointmentId: Long): ClockOutStatus {
        // Rows are scanned newest first and only the newest needs_review row sets the reason;
        // older needs_review rows fall through to the retry branch, which does not change the
        // result because NeedsReview is checked first.
        var latestNeedsReview: String? = null
        var hasPending = false
        var hasRetry = false
        db.readableDatabase.query(
            "outbox", arrayOf("state", "attempts", "last_error"),
            "appointment_id = ? AND action = ?", arrayOf(appointmentId.toString(), "clock_out"),
            null, null, "device_sequence DESC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val state = cursor.getString(0)
                val reason = cursor.getString(2)?.trim()?.takeIf { it.isNotEmpty() }
                if (state == "needs_review" && latestNeedsReview == null) {
                    // A blank or missing error still yields NeedsReview, with a fixed message
                    // telling the caregiver to call the office.
                    latestNeedsReview = reason ?: "The office did not provide a reason. Call the office."
                    continue
                }
                // A pending row with no attempts and no error counts as Queued. A row with
                // attempts, an error, or any state other than pending or needs_review counts as
                // Retrying.
                if (state == "pending" && cursor.getInt(1) <= 0 && reason == null) hasPending = true else hasRetry = true
            }
        }
        // Precedence is NeedsReview, Retrying, Queued, receipt, cached flag. Example: one pending
        // row with 0 attempts and another with 2 attempts gives Retrying.
        latestNeedsReview?.let { return ClockOutStatus.NeedsReview(it) }
        if (hasRetry) return ClockOutStatus.Retrying
        if (hasPending) return ClockOutStatus.Queued
        // Any clock-out row sets one of the three results above, so the receipt is consulted only
        // when none remain in the outbox for this visit.
        if (db.metaGet(clockOutReceiptKey(appointmentId)) == "1") return ClockOutStatus.Delivered
        // Fall back to the cached visit flag.
        val cachedClockOut = db.readableDatabase.query(
            "visits", arrayOf("clocked_out"), "appointment_id = ?", arrayOf(appointmentId.toString()),
            null, null, null,
        ).use { it.moveToFirst() && it.getInt(0) != 0 }
        // Any non-zero clocked_out also counts as delivered; a missing visit row gives
        // NotRecorded.
        if (cachedClockOut) return ClockOutStatus.Delivered
        return ClockOutStatus.NotRecorded
    }

    /** Rows waiting for an operator. */
    fun needsReview(): List<QueuedOperation> =
        db.readableDatabase.query(
            "outbox", arrayOf("id", "appointment_id", "action", "last_error", "occurred_at_utc"),
            "state = ?", arrayOf("needs_review"), null, null, "device_sequence ASC",
        ).use { cursor -> val rows = mutableListOf<QueuedOperation>()
            // Reads only the listed columns and never decrypts a payload, so rows whose payload no
            // longer decrypts still appear for the operator, oldest first.
            while (cursor.moveToNext()) rows += QueuedOperation(
                id = cursor.getLong(0), operationUuid = "", deviceSequence = 0,
                appointmentId = cursor.getLong(1), action = cursor.getString(2),
                occurredAtUtc = cursor.getString(4),
                payloadJson = "", state = "needs_review", attempts = 0,
                lastError = cursor.getString(3), createdAt = 0,
            )
            rows
        }

    /**
     * Clocked in only when the cached flag is exactly 1; a missing visit row gives false.
     */
    private fun visitClockedIn(appointmentId: Long) =
        db.readableDatabase.query(
            "visits", arrayOf("clocked_in"), "appointment_id = ?",
            arrayOf(appointmentId.toString()), null, null, null
        ).use { it.moveToFirst() && it.getInt(0) == 1 }

    /** Derive visit state from unsynced taps first, then cached server fields. */
    fun localState(appointmentId: Long): LocalVisitState {
        // One pass over all outbox rows of the visit in device order fills the flags below; local
        // taps then take priority over cached server fields.
        var clockedIn = false
        var breakEndPending = false
        var breakStartPending = false
        var oldestPendingBreakStartMs: Long? = null
        var clockTapPending = false
        // Pending transport taps, in device order, for the transport fold.
        val queuedTransportTaps = mutableListOf<TransportStateFold.QueuedTap>()
        db.readableDatabase.query(
            "outbox", arrayOf("action", "state", "occurred_at_utc", "operation_uuid", "device_sequence"),
            "appointment_id = ?", arrayOf(appointmentId.toString()), null, null, "device_sequence ASC"
        ).use { c ->
            while (c.moveToNext()) {
                val pending = c.getString(1) == "pending"
                // Only pending transport taps feed the fold; delivered rows are deleted and
                // needs_review rows are left out.
                if (pending && c.getString(0).let(TransportStateFold::isTransport)) {
                    queuedTransportTaps += TransportStateFold.QueuedTap(
                        action = c.getString(0),
                        deviceSequence = c.getLong(4),
                        requestId = c.getString(3),
                        occurredAtUtc = c.getString(2),
                    )
                }
                // Any clock_in row, pending or in review, marks the visit clocked in;
                // clockTapPending and the break flags come only from pending rows.
                when (c.getString(0)) {
                    "clock_in" -> { clockedIn = true; if (pending) clockTapPending = true }
                    "clock_out" -> if (pending) clockTapPending = true
                    "break_start" -> if (pending) {
                        // The first pending break_start in device order sets the time; if its
                        // stamp does not parse, a later row can still fill it.
                        oldestPendingBreakStartMs = oldestPendingBreakStartMs ?: parseDeviceUtcMillis(c.getString(2))
                        breakStartPending = true
                    }
                    "break_end" -> if (pending) breakEndPending = true
                }
            }
        }
        // The cached clocked_in flag is read only when no clock_in row exists locally.
        if (!clockedIn) {
            clockedIn = visitClockedIn(appointmentId)
        }
        val breakRef = openBreakRef(appointmentId)
        val breakStartedLocally = !breakRef.isNullOrBlank()
        val visit = cachedVisitPayload(appointmentId)
        val server = visit?.let { serverBreakState(it) }
        val transport = visit?.let { serverTransport(it) }
        // The fold gets the server transport base, the stored bootstrap request time, the stored
        // ack and the queued taps; how it combines them is decided in TransportStateFold.
        val transportState = TransportStateFold.fold(
            bootstrap = TransportStateFold.baseFromBootstrap(transport),
            bootstrapRequestedAtMs = db.metaGet(META_BOOTSTRAP_REQUESTED_MS)?.toLongOrNull(),
            ack = transportAck(appointmentId),
            queued = queuedTransportTaps,
        )
        // The visit counts as en route when the server reports the leg open, or when the folded
        // state did not come from the bootstrap.
        val serverEnRoute = transport?.open == true || !transportState.fromBootstrap
        // The server's break counts only when no local break tap or break ref exists.
        val serverOnlyBreak = !breakEndPending && !breakStartPending && !breakStartedLocally &&
            server?.onBreak == true
        // Order matters: a pending break_end ends the break even if a break_start or break ref
        // also exists, so a pending start followed by a pending end gives onBreak false.
        val effectiveOnBreak = when {
            breakEndPending -> false
            breakStartPending || breakStartedLocally -> true
            server?.onBreak == true -> true
            else -> false
        }
        // clockedOut is true only for Delivered, so a queued or retrying clock-out still leaves
        // the visit not clocked out.
        val clockOutDelivered = clockOutStatus(appointmentId) is ClockOutStatus.Delivered
        // The start time is the oldest pending break_start, then the break ref, then the server's
        // time only when the break is the server's alone, so a local break never shows a server
        // start time.
        val effectiveBreakTs = oldestPendingBreakStartMs
            ?: breakRef?.takeIf { it.isNotBlank() }?.let { parseDeviceUtcMillis(it) }
            ?: server?.breakStartedAtUtcMillis?.takeIf { serverOnlyBreak }
        // Break type is always the server's, even when the break itself is local.
        val effectiveBreakType = server?.breakType
        return LocalVisitState(
            clockedIn = clockedIn,
            clockedOut = clockOutDelivered,
            onBreak = effectiveOnBreak,
            breakStartedAtUtcMillis = effectiveBreakTs,
            breakType = effectiveBreakType,
            // A pending clock tap or an en-route leg overrides a server pause.
            shiftPaused = (server?.shiftPaused ?: false) && !clockTapPending && !serverEnRoute,
            transport = transportState,
            transportEnabled = transport?.enabled == true,
            vaReminder = transport?.enabled == true && transport.vaReminder,
        )
    }

    /**
     * Snapshot returned by localState; transport fields default to none and disabled, so it can be
     * built without transport data.
     */
    data class LocalVisitState(
        val clockedIn: Boolean,
        val clockedOut: Boolean,
        val onBreak: Boolean,
        val breakStartedAtUtcMillis: Long?,
        val breakType: String?,
        val shiftPaused: Boolean,
        val transport: TransportStateFold.State = TransportStateFold.State.NONE,
        val transportEnabled: Boolean = false,
        val vaReminder: Boolean = false,
    )

    /**
     * Meta key of the clock-out receipt that markDelivered writes and clockOutStatus reads.
     */
    private fun clockOutReceiptKey(appointmentId: Long) = "clock_out_delivered_$appointmentId"

    /** Queues an incident report and returns its request id. */
    fun enqueueIncident(appointmentId: Long, payload: JSONObject): String =
        enqueue(appointmentId, "incident", payload)

    /**
     * Queues the report, then one attachment row per photo. A photo that cannot
     * be queued is logged and counted; the report stays queued.
     */
    fun enqueueIncidentWithPhotos(
        appointmentId: Long,
        payload: JSONObject,
        photos: List<File>,
    ): IncidentQueueResult {
        // More than three photos throws IllegalArgumentException before anything is queued.
        require(photos.size <= 3) { "An incident can have at most three photos" }
        // The report is queued first so its operation id can be put into each attachment payload
        // as incident_request_id.
        val incidentRequestId = enqueueIncident(appointmentId, payload)
        var failedPhotoCount = 0
        photos.forEachIndexed { index, file ->
            val name = "incident_photo_${index + 1}.jpg"
            // Names follow list position, so the second photo is labelled incident_photo_2.jpg
            // whatever its file name.
            val photoResult = runCatching {
                val attachmentPayload = JSONObject().apply {
                    put("incident_request_id", incidentRequestId)
                    // Only the file path is stored; the photo is not read or copied here.
                    put("local_path", file.absolutePath)
                    put("original_name", name)
                }
                // Each photo is its own enqueue, so a failing photo removes neither the report nor
                // photos already queued.
                enqueue(appointmentId, "incident_attachment", attachmentPayload)
            }
            if (photoResult.isFailure) {
                failedPhotoCount += 1
                val failure = photoResult.exceptionOrNull()
                Log.e(
                    "CareConnectPhotos",
                    "Report $incidentRequestId was queued, but photo ${index + 1} could not be queued",
                    failure,
                )
            }
        }
        // Three photos with one failure return the report id and a count of 1.
        return IncidentQueueResult(incidentRequestId, failedPhotoCount)
    }


    /** Writes the server incident id into every queued photo row of the given report. */
    fun bindIncidentId(incidentRequestId: String, incidentId: Long) {
        // A blank request id or a non-positive server id is ignored.
        if (incidentRequestId.isBlank() || incidentId <= 0L) return
        val database = db.writableDatabase
        database.beginTransaction()
        try {
            // Every incident_attachment row is decrypted to find those of this report, since the
            // request id sits only inside the encrypted payload; rows that fail to decrypt or
            // parse are skipped.
            db.readableDatabase.query(
                "outbox", arrayOf("id", "payload_enc"),
                "action = ?", arrayOf("incident_attachment"), null, null, null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val payload = runCatching {
                        JSONObject(KeyStoreCrypto.decrypt(cursor.getString(1)))
                    }.getOrNull() ?: continue
                    if (payload.optString("incident_request_id") != incidentRequestId) continue
                    // Adds incident_id and re-encrypts the whole payload; state and attempts of
                    // the row are left as they were.
                    payload.put("incident_id", incidentId)
                    val values = ContentValues().apply {
                        put("payload_enc", KeyStoreCrypto.encrypt(payload.toString()))
                    }
                    database.update(
                        "outbox", values, "id = ?", arrayOf(cursor.getLong(0).toString())
                    )
                }
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    data class IncidentQueueResult(
        val requestId: String,
        val failedPhotoCount: Int,
    )

    /** Queues a task update and remembers its completion state locally. */
    fun enqueueTaskUpdate(
        appointmentId: Long,
        task: VisitTask,
        completed: Boolean,
        taskNotes: String?
    ) = synchronized(CaptureIdentity.lock) {
        /**
         * A task without a server id sends JSON null for task_id, so the key is always present.
         */
        val payload = JSONObject().apply {
            if (task.taskId != null) put("task_id", task.taskId) else put("task_id", JSONObject.NULL)
            put("task_name", task.name)
            put("is_completed", completed)
            // Blank means no note.
            if (!taskNotes.isNullOrBlank()) put("task_notes", taskNotes.trim())
        }
        val database = db.writableDatabase
        database.beginTransaction()
        try {
            // The outbox row and the task entry are written inside one transaction; the value is
            // "1|" or "0|" followed by the tap's stored time.
            val occurredAtUtc = enqueueReturningTime(appointmentId, "task_update", payload)
            db.metaPut(
                "task_${appointmentId}_${task.key()}",
                "${if (completed) "1" else "0"}|$occurredAtUtc",
            )
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /** Server completion state, overridden by locally recorded task updates. */
    fun localTaskState(appointmentId: Long, tasks: List<VisitTask>): Map<String, Boolean> {
        // Starts from server values in task order, then replaces each with the local record when
        // one exists; a record starting with "1" means completed and any other non-blank one not
        // completed, so server false with "1|…" gives true.
        val result = linkedMapOf<String, Boolean>()
        tasks.forEach { result[it.key()] = it.completedOnServer }
        tasks.forEach { task ->
            val record = db.metaGet("task_${appointmentId}_${task.key()}")
            if (!record.isNullOrBlank()) result[task.key()] = record.startsWith("1")
        }
        return result
    }

    /** Signatures are required unless the visit's EVV signature mode is "none". */
    fun signaturesRequired(visit: Visit?): Boolean {
        // A null visit requires signatures; the mode is trimmed and lowercased, so " None " turns
        // them off while a blank or any other value keeps them on.
        val mode = visit?.evvSignatureMode?.trim()?.lowercase(Locale.ROOT)
        return visit == null || mode.isNullOrBlank() || mode != "none"
    }

    /** A wipe is refused while unsent records remain or when they cannot be counted. */
    fun wipeAllowed(): WipeDecision = try {
        // Any exception while counting refuses the wipe, as does a non-zero count; 2 unsent rows
        // give Refused naming "2 record(s)".
        val pendingCount = db.pendingCountStrict()
        if (pendingCount == 0) {
            WipeDecision.Allowed
        } else {
            WipeDecision.Refused(
                "There are still $pendingCount record(s) on this phone that the office has not received. " +
                    "Get a signal so they can send, then try again."
            )
        }
    } catch (e: Exception) {
        WipeDecision.Refused(
            "This phone cannot read its own list of unsent records, so nothing will be erased. " +
                "Call the office before doing anything else with this phone."
        )
    }

    /**
     * Returns null when the visit is not cached, and also when the query, decryption or JSON
     * parsing fails.
     */
    private fun cachedVisitPayload(appointmentId: Long): JSONObject? = runCatching {
        db.readableDatabase.query(
            "visits", arrayOf("payload_enc"), "appointment_id = ?",
            arrayOf(appointmentId.toString()), null, null, null,
        ).use { cursor ->
            if (!cursor.moveToFirst()) null else JSONObject(KeyStoreCrypto.decrypt(cursor.getString(0)))
        }
    }.getOrNull()

    companion object {
        // Meta key for the millisecond time a bootstrap was requested; localState passes it to the
        // fold, and a missing or non-numeric value becomes null.
        const val META_BOOTSTRAP_REQUESTED_MS = "bootstrap_requested_ms"
        // Ack keys are this prefix plus the visit id, e.g. "transport_ack_42".
        const val TRANSPORT_ACK_PREFIX = "transport_ack_"

        /** Reads the server's transport block; blank or "null" strings become null. */
        fun parseVisitTransport(t: JSONObject): VisitTransport {
            // Missing flags default to false; a leg_id that is JSON null, zero or negative becomes
            // null; without last_trip both trip fields are null.
            val lastTrip = t.optJSONObject("last_trip")

            // The literal string "null" is treated as absent as well as a JSON null or a blank
            // value.
            fun text(source: JSONObject?, key: String): String? =
                if (source === null || source.isNull(key)) null
                else source.optString(key, "").takeIf { it.isNotBlank() && it != "null" }

            return VisitTransport(
                enabled = t.optBoolean("enabled", false),
                vaReminder = t.optBoolean("va_reminder", false),
                open = t.optBoolean("open", false),
                legId = if (t.isNull("leg_id")) null
                else t.optLong("leg_id").takeIf { it > 0L },
                since = text(t, "since"),
                startEventId = text(t, "start_event_id"),
                lastTripStart = text(lastTrip, "start"),
                lastTripEnd = text(lastTrip, "end")
            )
        }

        // Stored ack record format, read back by parseTransportAck.
        fun serializeTransportAck(ack: TransportStateFold.Ack): String =
            JSONObject()
                .put("open", ack.open)
                .put("start_event_id", ack.startEventId ?: JSONObject.NULL)
                .put("since", ack.since ?: JSONObject.NULL)
                .put("acked_at", ack.ackedAtMs)
                .put("leg_id", ack.legId ?: JSONObject.NULL)
                .put("leg_end", ack.legEnd ?: JSONObject.NULL)
                .toString()

        // Blank or malformed records parse to no ack at all.
        fun parseTransportAck(raw: String): TransportStateFold.Ack? = runCatching {
            // open and acked_at are read with getBoolean and getLong, so if either is missing the
            // whole ack is dropped; the other fields follow the same null rules as
            // parseVisitTransport.
            if (raw.isBlank()) return@runCatching null
            val json = JSONObject(raw)

            fun text(key: String): String? = if (json.isNull(key)) null
            else json.optString(key, "").takeIf { it.isNotBlank() && it != "null" }

            TransportStateFold.Ack(
                open = json.getBoolean("open"),
                startEventId = text("start_event_id"),
                since = text("since"),
                legId = if (json.isNull("leg_id")) null
                else json.optLong("leg_id").takeIf { it > 0L },
                legEnd = text("leg_end"),
                ackedAtMs = json.getLong("acked_at")
            )
        }.getOrNull()
    }

    /**
     * A missing transport block or any parse error gives null, which localState reads as no server
     * transport data.
     */
    private fun serverTransport(appointment: JSONObject): VisitTransport? = runCatching {
        appointment.optJSONObject("transport")?.let { parseVisitTransport(it) }
    }.getOrNull()

    /**
     * Server break fields after parsing, with the start in UTC epoch milliseconds.
     */
    private data class ServerBreakState(
        val onBreak: Boolean,
        val breakStartedAtUtcMillis: Long?,
        val breakType: String?,
        val shiftPaused: Boolean
    )

    /**
     * break_state with on_break and shift_paused is required, or the whole state is null and
     * localState ignores the server break; an unparsable break_started_at only nulls the start
     * time.
     */
    private fun serverBreakState(appointment: JSONObject): ServerBreakState? = runCatching {
        val state = appointment.getJSONObject("break_state")
        val breakStart = if (state.isNull("break_started_at")) null else state.getString("break_started_at")
        val breakType = if (state.isNull("break_type")) null else state.getString("break_type")
        ServerBreakState(
            onBreak = state.getBoolean("on_break"),
            breakStartedAtUtcMillis =
                breakStart?.let(::parseServerUtcMillis),
            breakType = breakType,
            shiftPaused = state.getBoolean("shift_paused")
        )
    }.getOrNull()

    /**
     * Device stamps have T and a trailing Z, as nowUtcIso writes them; server stamps have a space
     * and no zone, and both are read as UTC.
     */
    private fun parseDeviceUtcMillis(value: String): Long? = parseUtcMillis(value, "yyyy-MM-dd'T'HH:mm:ss'Z'")

    private fun parseServerUtcMillis(value: String): Long? = parseUtcMillis(value, "yyyy-MM-dd HH:mm:ss")

    /**
     * Strict parsing: non-lenient mode rejects out-of-range fields such as month 13, and the
     * ParsePosition check rejects trailing text, e.g. a server-pattern value followed by a Z.
     */
    private fun parseUtcMillis(value: String, pattern: String): Long? = runCatching {
        val position = ParsePosition(0)
        val formatter = SimpleDateFormat(pattern, Locale.US).apply {
            isLenient = false
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val day = formatter.parse(value, position)
        // parse with a ParsePosition returns null on failure instead of throwing, so both the null
        // check and the index check are needed.
        if (day === null || position.index != value.length) null else day.time
    }.getOrNull()
}
