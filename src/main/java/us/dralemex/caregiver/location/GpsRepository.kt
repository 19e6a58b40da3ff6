/*
 * Keeps per-visit GPS state for the signed-in caregiver: the cached server status, clock-in
 * acknowledgements, per-visit notice records and queued location pings, all stored encrypted in
 * the meta and location_pings tables. Stored records carry the owner identity, and readers skip
 * records stamped for a different owner. refresh pulls the server status that settings,
 * activeVisits and scheduledEnd read. savePing and answer capture positions only for active
 * visits, and uploadPings replays queued pings and feeds the server's notice flags back through
 * serverNotice. Local state changes run under CaptureIdentity.lock, network calls run under
 * CaptureIdentity.networkLock, and identityChanged discards cached state.
 */
package us.dralemex.caregiver.location

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import java.util.UUID

import org.json.JSONObject

import us.dralemex.caregiver.App
import us.dralemex.caregiver.data.CareConnectDb
import us.dralemex.caregiver.network.AgencyAddress
import us.dralemex.caregiver.network.CareConnectClient
import us.dralemex.caregiver.security.KeyStoreCrypto
import us.dralemex.caregiver.sync.GpsSyncJob

class GpsRepository(private val context: Context) {
    private val db = CareConnectDb.get(context)
    private fun getApp() = context.applicationContext as App

    /**
     * Returns null when the signed-out flag is set or when any of the agency address, user id or
     * caregiver id is missing. Each elvis return exits the whole function, so a partial owner is
     * never built.
     */
    fun owner(): GpsOwner? {
        if (db.metaGet("gps_signed_out") == "1") {
            return null
        }
        return GpsOwner(
            AgencyAddress.current(context) ?: return null,
            getApp().auth.userId() ?: return null,
            getApp().auth.caregiverId() ?: return null,
        )
    }

    private fun read(key: String): JSONObject? {
        // Absent or empty values yield null, and so does anything that fails to decrypt or parse.
        // Callers therefore treat corrupt entries the same as missing ones.
        return db.metaGet(key).takeUnless { it.isNullOrEmpty() }?.let {
            runCatching { JSONObject(KeyStoreCrypto.decrypt(it)) }.getOrNull()
        }
    }

    private fun write(key: String, value: JSONObject) {
        db.metaPut(key, KeyStoreCrypto.encrypt(value.toString()))
    }

    private fun status(): JSONObject? {
        val cached = read("gps_status") ?: return null
        // The cached status counts only when it was stamped for the current owner. After an
        // identity switch it reads as null, and callers fall back to defaults or local data.
        return cached.takeIf { owner()?.matches(it) == true }
    }

    fun settings(): GpsSettings {
        val current = status() ?: return GpsSettings()
        // Accepts only integral JSON numbers from 1 to 1440. Doubles, strings, 0 and 2000 all fall
        // back to the default.
        fun whole(name: String, fallback: Int): Int {
            val value = current.opt(name)
            return if ((value is Int || value is Long) &&
                (value as Number).toLong() in 1..1440
            ) {
                value.toLong().toInt()
            } else {
                fallback
            }
        }
        return GpsSettings(
            required = current.opt("required") as? Boolean ?: true,
            heartbeatMinutes = whole("heartbeat_minutes", 15)
                .takeIf { it in intArrayOf(5, 15, 30, 60) } ?: 15,
            lastKnownMaxMinutes = whole("last_known_max_minutes", 120),
            noticeMinutes = whole("notice_minutes", 60),
            autoClockOutEnabled = current.opt("auto_clock_out_enabled") as? Boolean ?: false,
        )
    }

    fun refresh() {
        // Holding networkLock keeps this status request from interleaving with ping replays in
        // uploadPings.
        synchronized(CaptureIdentity.networkLock) {
            val owner = owner() ?: return
            val response = getApp().client.replay(JSONObject().put("action", "gps_status"))
            if (response is CareConnectClient.Result.Ok && response.body.optBoolean("success")) {
                // The owner is read again after the network call. If the identity changed while
                // the call was waiting, the response belonged to the previous owner and is
                // dropped.
                if (owner() != owner) return
                // The stored copy is stamped with the owner fields and with received_ms, which
                // activeVisits compares against acknowledgement times.
                val payload = owner.put(JSONObject(response.body.toString()))
                    .put("received_ms", System.currentTimeMillis())
                write("gps_status", payload)
                // Process notices
                val visits = payload.optJSONArray("visits")
                if (visits != null) {
                    for (i in 0 until visits.length()) {
                        val visit = visits.getJSONObject(i)
                        // No request time is passed here, so serverNotice raises a prompt only
                        // when a visit's still_working_requested flag newly turns true.
                        serverNotice(
                            visit.getLong("appointment_id"),
                            visit.optBoolean("still_working_requested")
                        )
                    }
                }
            }
        }
    }

    fun identityChanged(signedOut: Boolean = false, removeAgency: Boolean = false) {
        synchronized(CaptureIdentity.lock) {
            getApp().clocks.identityChanged()
            // Removing the agency wipes queued pings and every gps_, clock_out_delivered_ and
            // schedule_caregiver key. Otherwise only the cached status is dropped, and notices and
            // acknowledgements stay but are filtered by owner on later reads.
            if (removeAgency) {
                db.writableDatabase.delete("location_pings", null, null)
                db.writableDatabase.delete(
                    "meta",
                    "k LIKE 'gps_%' OR k LIKE 'clock_out_delivered_%' OR k = 'schedule_caregiver'",
                    null
                )
            } else {
                db.writableDatabase.delete("meta", "k = 'gps_status'", null)
            }
            // While this flag is "1", owner() returns null, which disables capture, upload and
            // refresh until a later call passes signedOut false.
            db.metaPut("gps_signed_out", if (signedOut) "1" else "0")
            getApp().location.clear()
            context.stopService(Intent(context, VisitLocationService::class.java))
            GpsNotifications.clear(context)
        }
    }

    fun clockInAcknowledged(id: Long, payload: JSONObject) {
        // When the clock-in payload carries a capture identity, the acknowledgement is stamped
        // with that identity so it matches whoever captured it. Otherwise the current owner is
        // used, and nothing is written when there is none.
        val owner = if (payload.has("capture_agency")) {
            JSONObject()
                .put("capture_agency", payload.getString("capture_agency"))
                .put("capture_user", payload.getLong("capture_user"))
                .put(
                    "captured_by_caregiver_id",
                    payload.getLong("captured_by_caregiver_id")
                )
        } else {
            owner()?.put(JSONObject()) ?: return
        }
        write(
            "gps_open_ack_$id",
            owner.put("ack_ms", System.currentTimeMillis())
        )
    }

    /**
     * Returns true if any pending clock_in outbox row for the visit either lacks a capture
     * identity or matches the current owner. uploadPings uses this to hold back pings until the
     * clock-in is sent.
     */
    fun pendingClockIn(id: Long): Boolean {
        db.readableDatabase.rawQuery(
            "SELECT payload_enc FROM outbox WHERE appointment_id=? AND action='clock_in' AND state=?",
            arrayOf(id.toString(), "pending")
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val payload = JSONObject(KeyStoreCrypto.decrypt(cursor.getString(0)))
                // A clock-in without capture identity always counts as pending
                if (!payload.has("capture_agency")) return true
                if (owner()?.matches(payload) == true) return true
            }
        }
        return false
    }

    /**
     * Builds the set in layers. First come the server's visits, then acknowledgements newer than
     * that status, then locally clocked-in visits (only when no status exists and the schedule
     * belongs to this caregiver). The outbox is then replayed, and visits with a delivered
     * clock-out marker are dropped last.
     */
    fun activeVisits(): Set<Long> {
        synchronized(CaptureIdentity.lock) {
            val owner = owner() ?: return emptySet()
            val active = linkedSetOf<Long>()
            val confirmed = status()
            confirmed?.optJSONArray("visits")?.let { visits ->
                for (index in 0 until visits.length()) {
                    active += visits.getJSONObject(index).getLong("appointment_id")
                }
            }
            db.readableDatabase.rawQuery(
                "SELECT k,v FROM meta WHERE k LIKE 'gps_open_ack_%'",
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val proof = JSONObject(KeyStoreCrypto.decrypt(cursor.getString(1)))
                    // An acknowledgement older than the last status is ignored, because the status
                    // already reflects it. With received_ms 2000, an ack_ms of 1000 is skipped and
                    // 3000 is kept; with no status the threshold is 0, so every matching
                    // acknowledgement counts.
                    if (!owner.matches(proof) ||
                        proof.optLong("ack_ms") < (confirmed?.optLong("received_ms") ?: 0)
                    ) {
                        continue
                    }
                    // The visit id comes from the key suffix, and suffixes that are not numbers
                    // are skipped.
                    cursor.getString(0).removePrefix("gps_open_ack_").toLongOrNull()
                        ?.let { active += it }
                }
            }
            if (confirmed == null &&
                db.metaGet("schedule_caregiver") == owner.caregiver.toString()
            ) {
                db.readableDatabase.rawQuery(
                    "SELECT appointment_id FROM visits WHERE clocked_in=1 AND clocked_out=0",
                    null
                ).use { cursor ->
                    while (cursor.moveToNext()) active += cursor.getLong(0)
                }
            }
            // Rows are replayed in device_sequence order. A pending clock_in adds the visit, a
            // later pending clock_out removes it, and rows in other states change nothing.
            db.readableDatabase.rawQuery(
                "SELECT appointment_id,action,payload_enc,state FROM outbox WHERE action IN ('clock_in','clock_out') ORDER BY device_sequence",
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val payload = JSONObject(KeyStoreCrypto.decrypt(cursor.getString(2)))
                    if (!owner.matches(payload)) continue
                    val appointmentId = cursor.getLong(0)
                    if (cursor.getString(1) == "clock_in" &&
                        cursor.getString(3) == "pending"
                    ) active += appointmentId
                    if (cursor.getString(1) == "clock_out" &&
                        cursor.getString(3) == "pending"
                    ) active.remove(appointmentId)
                }
            }
            // The matches are collected into a list before removal, so the set is not modified
            // while it is being iterated.
            active.filter { db.metaGet("clock_out_delivered_$it") == "1" }
                .forEach { active.remove(it) }
            return active
        }
    }

    fun scheduledEnd(id: Long): Instant? {
        // The server's scheduled_end_utc wins. A matching server visit with an unparsable value
        // returns null without falling back to the local schedule.
        status()?.optJSONArray("visits")?.let { visits ->
            for (index in 0 until visits.length()) {
                val visit = visits.getJSONObject(index)
                if (visit.optLong("appointment_id") == id) {
                    return runCatching { Instant.parse(visit.getString("scheduled_end_utc")) }
                        .getOrNull()
                }
            }
        }
        val record = getApp().schedule.visit(id) ?: return null
        return runCatching {
            // This return leaves scheduledEnd itself, because runCatching is inline. A
            // UTC-fallback display zone yields null instead of a guessed time.
            val zone = getApp().schedule.displayZone(record).takeUnless { it.isUtcFallback }
                ?.zoneId ?: return null
            val day = LocalDate.parse(
                record.scheduledEndDate.takeUnless { it.isNullOrBlank() }
                    ?: record.scheduledDate
            )
            val end = LocalTime.parse(record.scheduledEndTime)
            // Without an explicit end date, an overnight visit or an end earlier than the start
            // rolls over to the next day. A start of 22:00 with an end of 06:00 gives 06:00 the
            // following morning.
            val overnight = record.scheduledEndDate.isNullOrBlank() &&
                (record.isOvernight || end < LocalTime.parse(record.scheduledStartTime))
            (if (overnight) day.plusDays(1) else day).atTime(end).atZone(zone).toInstant()
        }.getOrNull()
    }

    fun due(id: Long, now: Long = System.currentTimeMillis()): Boolean {
        val notice = notice(id)
        // A visit that has never pinged passes 0 as its last ping time.
        return GpsRules.heartbeatDue(
            now,
            notice.optLong("last_ping_ms"),
            settings().heartbeatMinutes
        )
    }

    /**
     * Takes the minimum across active visits of the time to the next heartbeat and the time to the
     * notice threshold (scheduled end plus noticeMinutes), each floored at 30 s. With a 15 min
     * heartbeat and a last ping 14 min ago, the result is 60 s; 14.9 min ago gives 6 s, which is
     * raised to 30 s. With no active visits, the delay is one heartbeat.
     */
    fun nextWakeDelay(): Long {
        val now = System.currentTimeMillis()
        val heartbeat = settings().heartbeatMinutes * 60_000L
        return activeVisits().minOfOrNull { appointmentId ->
            val notice = notice(appointmentId)
            val toHeartbeat = (notice.optLong("last_ping_ms") + heartbeat - now)
                .coerceAtLeast(30_000)
            val toNotice = if (!notice.optBoolean("timed_shown")) {
                scheduledEnd(appointmentId)?.let {
                    (it.plusSeconds(settings().noticeMinutes * 60L).toEpochMilli() - now)
                        .coerceAtLeast(30_000)
                }
            } else {
                null
            }
            // Visits whose timed notice was already shown, or that have no known end, contribute
            // only their heartbeat term.
            minOf(toHeartbeat, toNotice ?: heartbeat)
        } ?: heartbeat
    }

    private fun noticeKey(appointmentId: Long): String {
        // Hashing the owner's string form gives each identity its own notice record per
        // appointment.
        val identity = MessageDigest.getInstance("SHA-256")
            .digest(owner().toString().toByteArray())
            .joinToString("") { "%02x".format(it) }
        return "gps_notice_$identity" + "_$appointmentId"
    }

    private fun notice(appointmentId: Long): JSONObject =
        read(noticeKey(appointmentId))?.takeIf { owner()?.matches(it) == true }
            ?: JSONObject().also { fresh -> owner()?.put(fresh) }

    private fun saveNotice(appointmentId: Long, notice: JSONObject) =
        write(noticeKey(appointmentId), notice)

    fun serverNotice(
        id: Long,
        requested: Boolean,
        requestUseMs: Long? = null,
    ) {
        synchronized(CaptureIdentity.lock) {
            val notice = notice(id)
            // requestUseMs is the used_at time of the ping that got this reply. With
            // last_answer_use_ms at 5000, a request for a ping used at 6000 raises the prompt
            // again even though server_requested was already true.
            val newerRequest =
                requestUseMs != null && requestUseMs > notice.optLong("last_answer_use_ms")
            if (requested && (newerRequest || !notice.optBoolean("server_requested"))) {
                val submitted = notice.optString("answer")
                // No prompt is raised while an answer is still outstanding. The server_requested
                // flag is updated regardless.
                if (submitted.isBlank()) {
                    notice.put("prompt", true)
                        .put("screen_shown", false).put("notification_shown", false)
                }
            }
            notice.put("server_requested", requested)
            saveNotice(id, notice)
        }
    }

    fun wantsNotice(id: Long): Boolean {
        synchronized(CaptureIdentity.lock) {
            val notice = notice(id)
            // The timed prompt fires at most once per visit: timed_shown is set when
            // GpsRules.noticeDue reports that the threshold has passed.
            if (!notice.optBoolean("timed_shown")) {
                val now = System.currentTimeMillis()
                val crossed = GpsRules.noticeDue(
                    now,
                    scheduledEnd(id)?.toEpochMilli(),
                    settings().noticeMinutes
                )
                if (crossed) {
                    notice.put("timed_shown", true).put("prompt", true)
                        .put("screen_shown", false).put("notification_shown", false)
                    saveNotice(id, notice)
                }
            }
            // True while a prompt is raised and no answer is outstanding.
            return notice.optBoolean("prompt") && notice.optString("answer").isBlank()
        }
    }

    /**
     * Each surface claims a raised prompt once, through its own _shown flag. Raising a new prompt
     * resets those flags to false. The nested wantsNotice call re-enters the same monitor, which
     * JVM synchronized allows.
     */
    fun takePrompt(id: Long, surface: String): Boolean {
        synchronized(CaptureIdentity.lock) {
            if (!wantsNotice(id)) return false
            val notice = notice(id)
            if (notice.optBoolean("${surface}_shown")) return false
            saveNotice(id, notice.put("${surface}_shown", true))
            return true
        }
    }

    fun positionPayload(
        id: Long,
        fix: LocationCapture.Fix,
        captured: GpsOwner,
    ): JSONObject {
        // Throws IllegalArgumentException for a fix without a position.
        require(fix.hasPosition)
        return captured.put(JSONObject())
            .put("appointment_id", id)
            .put("latitude", fix.latitude)
            .put("longitude", fix.longitude)
            .put("accuracy", fix.accuracyMeters)
            .put("ping_time", Instant.ofEpochMilli(fix.observedAtMs).toString())
            .put(
                "used_at",
                Instant.now()
                    .truncatedTo(ChronoUnit.MILLIS).toString()
            )
            .put("source", "android").put("is_last_known", fix.isLastKnown)
    }

    fun savePing(id: Long, fix: LocationCapture.Fix, captured: GpsOwner) {
        synchronized(CaptureIdentity.lock) {
            // The ping is dropped if the capturing identity is no longer current or the visit is
            // no longer active.
            if (captured != owner() || id !in activeVisits()) return
            val payload = positionPayload(id, fix, captured)
                .put("action", "location_ping").put("request_id", UUID.randomUUID().toString())
            db.writableDatabase.insertOrThrow("location_pings", null, ContentValues().apply {
                put("request_id", payload.getString("request_id"))
                put("created_at", System.currentTimeMillis())
                put("payload_enc", KeyStoreCrypto.encrypt(payload.toString()))
            })
            saveNotice(
                id,
                notice(id).put("last_ping_ms", System.currentTimeMillis())
            )
            GpsSyncJob.schedule(context)
        }
    }

    fun answer(
        id: Long,
        fix: LocationCapture.Fix,
        captured: GpsOwner,
        occurredAt: String = getApp().shifts.nowUtc(),
    ): Boolean {
        return synchronized(CaptureIdentity.lock) {
            // The function returns false when a pending still_working entry from the same owner
            // exists, when no prompt is raised, or when an answer is outstanding.
            if (captured != owner() || id !in activeVisits()) return false
            db.writableDatabase.beginTransaction()
            try {
                val notice = notice(id)
                var pendingAnswer = false
                db.readableDatabase.rawQuery(
                    "SELECT payload_enc FROM outbox WHERE appointment_id=? AND action='still_working' AND state='pending'",
                    arrayOf(id.toString())
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        if (captured.matches(
                                JSONObject(KeyStoreCrypto.decrypt(cursor.getString(0)))
                            )
                        ) {
                            pendingAnswer = true
                        }
                    }
                }
                if (pendingAnswer ||
                    !notice.optBoolean("prompt") || notice.optString("answer").isNotBlank()
                ) {
                    // The transaction is marked successful even on refusal, and the finally block
                    // still ends it.
                    db.writableDatabase.setTransactionSuccessful()
                    return false
                }
                val payload = positionPayload(id, fix, captured)
                    .put("purpose", "still_working")
                val requestId = getApp().shifts.enqueue(
                    id, "still_working", payload, occurredAt
                )
                // The queued request id is stored as the outstanding answer and the prompt is
                // cleared, so repeat taps cannot enqueue a second answer.
                saveNotice(
                    id,
                    notice.put("answer", requestId).put("answer_result", "")
                        .put("prompt", false)
                        .put(
                            "last_answer_use_ms",
                            Instant.parse(payload.getString("used_at")).toEpochMilli()
                        )
                )
                db.writableDatabase.setTransactionSuccessful()
                true
            } finally {
                db.writableDatabase.endTransaction()
            }
        }.also { accepted ->
            if (accepted) GpsNotifications.dismiss(context, id)
        }
    }

    /**
     * Clearing the answer lets a later prompt be raised. Setting timed_shown stops the timed
     * notice from returning, and an accepted answer clears server_requested so only a fresh server
     * request prompts again.
     */
    fun answerResult(id: Long, accepted: Boolean, requestId: String) {
        synchronized(CaptureIdentity.lock) {
            saveNotice(
                id,
                notice(id)
                    .put("answer_result_id", requestId)
                    .put("answer_result", if (accepted) "accepted" else "refused")
                    .put("answer", "").put("prompt", false).put("timed_shown", true)
                    .also { if (accepted) it.put("server_requested", false) }
            )
        }
    }

    data class AnswerFeedback(
        val requestId: String,
        val message: String,
    )

    fun answerFeedback(id: Long): AnswerFeedback? {
        synchronized(CaptureIdentity.lock) {
            val notice = notice(id)
            // The answer_result value "" set by answer() makes this return null until the office's
            // result arrives.
            val message = when (notice.optString("answer_result")) {
                "accepted" -> "The office accepted your Still Working answer."
                "refused" -> "The office could not accept your Still Working answer because this visit is closed or changed. Contact the office to review it. Your answer is kept on this phone."
                else -> null
            } ?: return null
            return AnswerFeedback(notice.optString("answer_result_id"), message)
        }
    }

    fun hasPendingPings(): Boolean {
        // Only rows stamped for the current owner count; pings from other identities stay queued
        // but are ignored here.
        val owner = owner() ?: return false
        db.readableDatabase.rawQuery("SELECT payload_enc FROM location_pings", null).use { c ->
            while (c.moveToNext()) {
                if (owner.matches(JSONObject(KeyStoreCrypto.decrypt(c.getString(0))))) {
                    return true
                }
            }
        }
        return false
    }

    fun uploadPings() {
        // Pings older than seven days (7 × 86,400,000 ms) are purged before any upload is
        // attempted.
        db.writableDatabase.delete(
            "location_pings",
            "created_at < ?",
            arrayOf((System.currentTimeMillis() - 7 * 86_400_000L).toString())
        )
        val owner = owner() ?: return
        val sequenceAtStart = db.metaGet("device_sequence")
        val batch = mutableListOf<Pair<String, JSONObject>>()
        // Loads at most 100 of the oldest pings, in insertion order.
        db.readableDatabase.rawQuery(
            "SELECT request_id,payload_enc FROM location_pings ORDER BY created_at, rowid LIMIT 100",
            null
        ).use { c ->
            while (c.moveToNext()) {
                batch += c.getString(0) to JSONObject(KeyStoreCrypto.decrypt(c.getString(1)))
            }
        }
        for ((id, payload) in batch) {
            // If the device_sequence meta value changes during the run, the loop stops and leaves
            // the remaining pings for a later run.
            if (db.metaGet("device_sequence") != sequenceAtStart) return
            if (!owner.matches(payload)) continue
            synchronized(CaptureIdentity.networkLock) {
                if (owner() != owner) return
                val appointmentId = payload.getLong("appointment_id")
                // Pings for a visit whose clock-in is still pending are skipped and kept, so they
                // are not sent ahead of the clock-in.
                if (pendingClockIn(appointmentId)) return@synchronized
                val result = getApp().client.replay(payload)
                // A non-Ok result aborts the whole run, and the current ping is kept for a later
                // retry.
                if (result !is CareConnectClient.Result.Ok) return
                if (result.body.optBoolean("success")) {
                    // Late-upload replies do not update the notice, since their request flag may
                    // be stale.
                    if (!result.body.optBoolean("late_upload")) {
                        serverNotice(
                            appointmentId,
                            result.body.optBoolean("still_working_requested"),
                            Instant.parse(payload.getString("used_at")).toEpochMilli()
                        )
                    }
                }
                // Every outcome except RETRY removes the ping from the queue.
                if (GpsRules.pingResult(
                        result.body.optBoolean("success"),
                        result.body.optString("code"),
                        result.body.optBoolean("permanent")
                    ) != GpsRules.PingResult.RETRY
                ) {
                    db.writableDatabase.delete("location_pings", "request_id=?", arrayOf(id))
                }
            }
        }
    }
}
