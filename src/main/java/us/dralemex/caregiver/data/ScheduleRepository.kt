package us.dralemex.caregiver.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import us.dralemex.caregiver.security.KeyStoreCrypto

/**
 * Local copy of the caregiver's schedule (encrypted on-device) + display helpers.
 */
class ScheduleRepository(context: Context) {

    private val db = CareConnectDb.get(context)

    /**
     * Persist the server schedule (a JSON object with `appointments` and an optional `window`).
     *
     * Transactional: every appointment with a positive id is upserted and any cached visit in
     * the `window` that is missing from the payload is removed inside ONE database transaction.
     * Throws if the schedule has no `appointments` array or the local write fails.
     *
     * [requestedAtMs] runs a transport-ack sweep: a remembered ack that this checkpoint
     * supersedes, or that can't be parsed, is removed; any other ack is kept.
     */
    fun store(schedule: JSONObject, requestedAtMs: Long? = null) {
        // Thrown before the transaction begins, so a malformed schedule leaves the cache
        // untouched.
        val arr = schedule.optJSONArray("appointments") ?: throw IllegalArgumentException("Schedule has no appointments")
        // Office IANA zone — validated only when actually displaying a time.
        val timezone = schedule.optJSONObject("window")?.optString("timezone")
        // Non-object entries and entries whose id is missing or ≤ 0 are dropped. They are also
        // absent from freshIds.
        val appointments = (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.takeIf { it.optLong("id") > 0 }
        }
        // Cached visits in the window but NOT in the new payload are removed below, except a
        // visit for which work has begun (clocked in but not out) or that still has outbox entries.
        val freshIds = appointments.map { it.optLong("id") }.toSet()
        // Only a snapshot that carries a requested range proves that absence from the payload
        // means cancelled.
        val windowJson = schedule.optJSONObject("window")
        val windowStart = windowJson?.str("start_date")
        val windowEnd = windowJson?.str("end_date")
        // One timestamp is shared by every row's updated_at and the fetch time.
        val now = System.currentTimeMillis()
        db.writableDatabase.beginTransaction()
        try {
            val caregiverId = schedule.optLong("caregiver_id")
            // A missing caregiver_id reads as 0 and leaves the stored value unchanged.
            if (caregiverId > 0) db.metaPut("schedule_caregiver", caregiverId.toString())
            // Only overwrite the display zone when the response carried one — an optional-
            // field response that omits it must not wipe a good cached zone.
            if (!timezone.isNullOrBlank()) db.metaPut(META_TIMEZONE, timezone)
            appointments.forEach { a ->
                val id = a.optLong("id")
                val started = a.str("check_in_time") != null
                val finished = a.str("check_out_time") != null
                val w = db.writableDatabase
                val cv = ContentValues().apply {
                    put("appointment_id", id)
                    put("scheduled_date", a.optString("scheduled_date"))
                    // A blank end date is stored as SQL NULL, not an empty string.
                    put("end_date", a.optString("scheduled_end_date").ifBlank { null })
                put("clocked_in", if (started) 1 else 0)
                put("clocked_out", if (finished) 1 else 0)
                // Store the original payload verbatim, encrypted.
                put("payload_enc", KeyStoreCrypto.encrypt(a.toString()))
                put("updated_at", now)
                }
                // CONFLICT_REPLACE swaps the whole row for an existing id. A -1 result throws,
                // which rolls back the entire store.
                if (w.insertWithOnConflict("visits", null, cv, SQLiteDatabase.CONFLICT_REPLACE) == -1L) {
                    throw IllegalStateException("Could not store schedule")
                }
                // A receipt is only ever set here, never cleared. Skipping an existing "1" avoids
                // a redundant write.
                if (finished && db.metaGet(clockOutReceiptKey(id)) != "1") {
                    // A clock-out the server already has counts as delivered.
                    db.metaPut(clockOutReceiptKey(id), "1")
                }
            }
            // Remove cached visits in this window that the server no longer lists, unless work
            // has begun on them or they still have outbox entries.
            if (windowStart != null && windowEnd != null) {
                // One "?" per fresh id. deleteArgs must list the ids in this same order, after the
                // two window bounds. With no fresh ids this is empty, so every eligible visit in
                // the window is deleted.
                val keep = if (freshIds.isNotEmpty()) {
                    "AND appointment_id NOT IN (${freshIds.joinToString(",") { "?" }}) "
                } else ""
                // The window bounds are inclusive and compared as text. This orders correctly only
                // because dates are stored as yyyy-MM-dd.
                val deleteSql =
                    "scheduled_date >= ? AND scheduled_date <= ? $keep" +
                    "AND NOT (clocked_in = 1 AND clocked_out = 0) " +
                    "AND NOT EXISTS (SELECT 1 FROM outbox WHERE outbox.appointment_id = visits.appointment_id)"
                // The argument order must match the placeholders: start, end, then each fresh id.
                val deleteArgs = (listOf(windowStart, windowEnd) + freshIds.map { it.toString() })
                    .toTypedArray<String>()
                db.writableDatabase.delete("visits", deleteSql, deleteArgs)
            }
            // The sweep runs inside the same transaction, so its deletions roll back with a failed
            // store.
            requestedAtMs?.let { clearSupersededTransportAcks(it) }
            db.writableDatabase.setTransactionSuccessful()
            // This runs after setTransactionSuccessful but before endTransaction, so the fetch
            // time is written only when every upsert, the deletion and the ack sweep succeeded
            // without throwing.
            db.metaPut(META_FETCHED_AT, now.toString())
        } finally {
            // Without setTransactionSuccessful (any throw above), this rolls back every upsert,
            // deletion and ack removal together.
            db.writableDatabase.endTransaction()
        }
        // Reached only after a committed store. A throw leaves the failure flag and listeners
        // untouched.
        recordDownloadFailed(false)
        CacheChanges.schedule.stored()
    }

    /** Removes transport acks that are unparseable or superseded at [requestedAtMs], then
     * remembers [requestedAtMs] as the bootstrap request time. */
    private fun clearSupersededTransportAcks(requestedAtMs: Long) {
        val w = db.writableDatabase
        // Keys are collected first, so rows are deleted only after the cursor is closed.
        val acks = mutableListOf<Pair<String, String>>()
        w.query("meta", arrayOf("k", "v"), "k LIKE ?", arrayOf("transport_ack_%"), null, null, null).use { c ->
            while (c.moveToNext()) {
                acks.add(c.getString(0) to c.getString(1))
            }
        }
        for ((key, value) in acks) {
            val ack = ShiftRepository.parseTransportAck(value)
            // An ack survives only when it parses AND is not superseded. An unparseable value is
            // always deleted.
            if (ack != null && !TransportStateFold.ackSuperseded(ack, requestedAtMs)) continue
            w.delete("meta", "k = ?", arrayOf(key))
        }
        // Written even when no ack existed or none was deleted.
        db.metaPut("bootstrap_requested_ms", requestedAtMs.toString())
    }

    /**
     * Wipe the cached schedule, its office zone and fetch time without touching identity,
     * outbox, or pending punches.
     */
    fun forgetAll() {
        db.writableDatabase.delete("visits", null, null)
        // Blank values read back as "no zone" (validZone → UTC fallback) and "never fetched"
        // (toLongOrNull → null).
        db.metaPut(META_TIMEZONE, "")
        db.metaPut(META_FETCHED_AT, "")
        recordDownloadFailed(false)
    }

    /**
     * @param isUtcFallback true ONLY when no zone could be determined at all — [decorate] then
     * appends "UTC" so a caregiver can tell an unresolved fallback from a real office zone.
     */
    data class DisplayZone(val zoneId: ZoneId, val isUtcFallback: Boolean) {
        /**
         * "10:00 AM" becomes "10:00 AM UTC" only on the fallback.
         */
        fun decorate(value: String) = if (isUtcFallback) "$value UTC" else value
    }

    /**
     * The zone every displayed visit time renders in: the VISIT'S OWN zone, falling back to
     * the stored office zone, else UTC. Never the phone's current OS zone.
     */
    fun displayZone(visit: Visit? = null): DisplayZone {
        // The visit's own zone wins, then the stored office zone. The UTC fallback alone sets
        // isUtcFallback.
        validZone(visit?.timezone)?.let { return DisplayZone(it, false) }
        validZone(db.metaGet(META_TIMEZONE))?.let { return DisplayZone(it, false) }
        return DisplayZone(ZoneOffset.UTC, true)
    }

    /** The display zone of the given appointment's cached visit (fallback chain when it has none). */
    fun displayZoneForAppointment(appointmentId: Long?): DisplayZone =
        displayZone(appointmentId?.takeIf { it > 0 }?.let(::visit))

    /** The caregiver's office IANA zone (e.g. "America/New_York") — the one every displayed
     * visit time is rendered in. Returns the effective zone (including the UTC fallback). */
    fun timezone(): String = displayZone().zoneId.id

    /** Today's date in the OFFICE zone, independent of the phone's OS timezone. */
    fun officeToday(visit: Visit? = null): String =
        LocalDate.now(displayZone(visit).zoneId).toString()

    /** Format a server `yyyy-MM-dd` calendar date WITHOUT any time-zone conversion (dates are
     * calendar values, not instants). Returns null for a null/blank input and [raw] unchanged
     * when it can't be parsed. */
    fun formatDate(raw: String?, pattern: String = "MMM d, yyyy"): String? {
        if (raw.isNullOrBlank()) return null
        return try {
            // take(10) keeps only the date part of a full timestamp, so "yyyy-MM-dd HH:mm:ss"
            // still parses.
            LocalDate.parse(raw.trim().take(10))
                .format(DateTimeFormatter.ofPattern(pattern, Locale.getDefault()))
        } catch (e: Throwable) {
            raw
        }
    }

    /** Format a server wall-clock time (a bare `HH:mm`, `HH:mm:ss`, or a `yyyy-MM-dd HH:mm:ss…` /
     * ISO timestamp — the time component is always WALL CLOCK) WITHOUT any time-zone conversion, so
     * an appointment scheduled for "10:00 AM" always displays "10:00 AM"; only the UTC-fallback
     * label may be appended. Returns [raw] unchanged when it can't be parsed. */
    fun formatScheduledTime(raw: String?, visit: Visit? = null): String? {
        if (raw.isNullOrBlank()) return null
        val t = parseLocalTime(raw) ?: return raw
        return t.format(DateTimeFormatter.ofPattern("h:mm a", Locale.getDefault()))
            ?.let { displayZone(visit).decorate(it) }
            ?: raw
    }

    /** Appointment-attached call sites use the appointment's own display zone. */
    fun formatScheduledTimeForAppointment(raw: String?, appointmentId: Long?): String? =
        formatScheduledTime(raw, appointmentId?.takeIf { it > 0 }?.let(::visit))

    /** Format a UTC server instant in the OFFICE zone. Accepts RFC3339 (with 'Z'), an offset
     * variant and a space-separated SQL datetime (read as UTC).
     * Returns [raw] unchanged when it can't be parsed. */
    fun formatUtcTimestamp(
        raw: String?,
        pattern: String = "MMM d, yyyy h:mm a",
        appointmentId: Long? = null
    ): String? {
        if (raw.isNullOrBlank()) return null
        val zone = displayZoneForAppointment(appointmentId)
        val formatted = parseUtcInstant(raw)
            ?.atZone(zone.zoneId)
            ?.format(DateTimeFormatter.ofPattern(pattern, Locale.getDefault()))
            ?: return raw
        return zone.decorate(formatted)
    }

    /**
     * The calendar date of the instant in the display zone. 02:00 UTC falls on the previous day in
     * a zone more than two hours behind UTC. Returns null when unparseable.
     */
    fun utcDate(raw: String?, appointmentId: Long? = null): LocalDate? =
        raw?.let { parseUtcInstant(it) }?.atZone(displayZoneForAppointment(appointmentId).zoneId)?.toLocalDate()

    /** A single cached visit by id, or null if never downloaded. */
    fun visit(appointmentId: Long): Visit? {
        val cursor = db.readableDatabase.query(
            "visits", arrayOf("payload_enc"), "appointment_id = ?",
            arrayOf(appointmentId.toString()), null, null, null
        )
        // A missing row, an undecryptable payload and unparseable JSON all return null.
        cursor.use {
            if (!it.moveToFirst()) return null
            return try {
                parse(JSONObject(KeyStoreCrypto.decrypt(it.getString(0))))
            } catch (e: Throwable) {
                null
            }
        }
    }

    /** Same list as [week]. */
    fun today(shifts: ShiftRepository): List<Visit> {
        return week(shifts)
    }

    /** Counts and recent visits shown on the dashboard — all derived from the cached schedule. */
    data class DashboardSnapshot(
        val recentAppointments: List<Visit>,
        /** All cached visits scheduled for today (any status). */
        val todayVisits: Int,
        /** Today's visits that the server has marked Completed. */
        val completedToday: Int,
        /** Visits scheduled this calendar week (MON–SUN), except cancelled ones. */
        val thisWeek: Int
    )

    /**
     * One coherent snapshot of everything the dashboard renders from the cache: the today /
     * week / completed counts AND the recent-visits window (two days ago through today, newest
     * first). A visit whose `scheduled_date` is missing or malformed shows on no dashboard date.
     */
    fun dashboardSnapshot(): DashboardSnapshot {
        val all = allCachedVisits()
        val recent = all.filter { v ->
            val today = LocalDate.now(displayZone(v).zoneId)
            val date = runCatching { LocalDate.parse(v.scheduledDate) }.getOrNull() ?: return@filter false
            // Inclusive range of three calendar days: today-2, today-1 and today.
            !date.isBefore(today.minusDays(2)) && !date.isAfter(today)
        }.sortedWith(compareByDescending<Visit> { it.scheduledDate }.thenBy { it.scheduledStartTime ?: "" })
        // Visits scheduled today (any status).
        val todayVisits = all.count { isToday(it) }
        // Today's VISITS THAT ARE COMPLETED.
        val completedToday = all.count { isToday(it) && it.status.equals("completed", ignoreCase = true) }
        // Visits scheduled within the current calendar week (Monday–Sunday in the office zone),
        // except cancelled ones.
        val weekVisits = all.count { v ->
            val today = LocalDate.now(displayZone(v).zoneId)
            // dayOfWeek runs Monday=1 … Sunday=7. On a Wednesday (3) this subtracts 2 days.
            val weekStart = today.minusDays(today.dayOfWeek.value.toLong() - 1)
            // WEEK_DAYS - 1 = 6 days after Monday, so the range is inclusive Monday through
            // Sunday.
            val weekEnd = weekStart.plusDays(WEEK_DAYS - 1L)
            val date = runCatching { LocalDate.parse(v.scheduledDate) }.getOrNull() ?: return@count false
            // A null status is not "cancelled", so it is counted.
            !date.isBefore(weekStart) && !date.isAfter(weekEnd) && !v.status.equals("cancelled", ignoreCase = true)
        }
        return DashboardSnapshot(recent, todayVisits, completedToday, weekVisits)
    }

    /** Visits to show in the caregiver's list: those scheduled to start or end from today through
     * the next six days (office zone), PLUS any visit still in progress or on transport, sorted by
     * date and start time. */
    fun week(shifts: ShiftRepository): List<Visit> {
        val cached = allCachedVisits()
        return cached.filter { v ->
            val localState = shifts.localState(v.id)
            val inProgress = localState.transport.onTransport
                || (!localState.clockedOut && (localState.clockedIn || (v.isClockedIn && !v.isClockedOut)))
            val today = officeToday(v)
            // Text comparison on yyyy-MM-dd, today through today+6 inclusive. A missing date sorts
            // below today and is excluded.
            val inWeek = v.scheduledDate >= today && v.scheduledDate <= officeDatePlusDays(WEEK_DAYS - 1, v)
            // Lets a multi-day visit that started before today appear while its end date is within
            // the seven days.
            val endsThisWeek = v.scheduledEndDate?.let { it >= today && it <= officeDatePlusDays(WEEK_DAYS - 1, v) } == true
            inProgress || inWeek || endsThisWeek
        }.sortedWith(compareBy({ it.scheduledDate }, { it.scheduledStartTime ?: "" }))
    }

    private fun allCachedVisits(): List<Visit> {
        val out = mutableListOf<Visit>()
        db.readableDatabase.query("visits", arrayOf("payload_enc"), null, null, null, null, null).use { c ->
            while (c.moveToNext()) {
                // Rows that fail to decrypt or parse are skipped, not reported.
                runCatching { parse(JSONObject(KeyStoreCrypto.decrypt(c.getString(0)))) }
                    .getOrNull()?.let(out::add)
            }
        }
        return out
    }

    /** "Is there a visit currently in progress?" — a clock-in without a matching clock-out, or
     *  a visit on transport. Local state is matched by appointment id. */
    fun hasVisitInProgress(shifts: ShiftRepository): Boolean {
        // Reads the plain flag columns, so no payload is decrypted for this check.
        val cursor = db.readableDatabase.query(
            "visits", arrayOf("appointment_id", "clocked_in", "clocked_out"), null, null, null, null, null
        )
        cursor.use {
            while (it.moveToNext()) {
                val appointmentId = it.getLong(0)
                val visitClockedIn = it.getInt(1) != 0
                val visitClockedOut = it.getInt(2) != 0
                val localState = shifts.localState(appointmentId)
                if (localState.transport.onTransport) return true
                // A local clock-out always wins. The server's clock-out counts only when there is
                // no local clock-in.
                val localClockedOut = localState.clockedOut || (!localState.clockedIn && visitClockedOut)
                val localClockedIn = localState.clockedIn || visitClockedIn
                if (localClockedIn && !localClockedOut) return true
            }
            return false
        }
    }

    fun officeDatePlusDays(n: Int, visit: Visit? = null): String =
        LocalDate.now(displayZone(visit).zoneId).plusDays(n.toLong()).toString()

    fun dayLabel(visit: Visit): String {
        val today = officeToday(visit)
        return when (visit.scheduledDate) {
            today -> "Today"
            // Both branches compare yyyy-MM-dd strings in the visit's display zone.
            officeDatePlusDays(1, visit) -> "Tomorrow"
            else -> try {
                LocalDate.parse(visit.scheduledDate)
                    .format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.getDefault()))
            } catch (e: Throwable) {
                // An unparseable date is shown as stored.
                visit.scheduledDate
            }
        }
    }

    fun isToday(visit: Visit): Boolean = visit.scheduledDate == officeToday(visit)

    /**
     * True when the last live refresh was recorded as failed; a successful [store] resets it.
     * Read with [lastFetchedAtMs] to tell "fresh" from "live refresh attempted but failed".
     */
    fun lastDownloadFailed(): Boolean = db.metaGet("schedule_download_failed") == "1"

    fun recordDownloadFailed(failed: Boolean) {
        db.metaPut("schedule_download_failed", if (failed) "1" else "0")
    }

    /** When the local schedule was last downloaded from the server, or null if it never has been. */
    fun lastFetchedAtMs(): Long? = db.metaGet(META_FETCHED_AT)?.toLongOrNull()

    /** Outcome of reading a cached visit's care plan — Unreadable carries the reason it
     * can't be read. */
    sealed class Tasks {
        data class Known(val list: List<VisitTask>) : Tasks()
        data class Unreadable(val why: String) : Tasks()
    }

    /** The client's care plan for one visit, from the LOCAL copy only — no network.
     * Never throws; problems come back as [Tasks.Unreadable]. */
    fun tasksOrProblem(appointmentId: Long): Tasks {
        val visit = visit(appointmentId)
            ?: return Tasks.Unreadable("this phone has not downloaded this visit")
        // A schedule entry with no `tasks` array simply means no care plan is attached —
        // NOT that downloaded data is damaged. Only malformed JSON or entries falls through
        // to `Unreadable`.
        val json = visit.tasksJson ?: return Tasks.Known(emptyList())
        return try {
            Tasks.Known(parseTasks(JSONArray(json)))
        } catch (e: Throwable) {
            Tasks.Unreadable("the downloaded care plan for this visit is damaged")
        }
    }

    private fun parseTasks(arr: JSONArray): List<VisitTask> {
        val out = mutableListOf<VisitTask>()
        for (i in 0 until arr.length()) {
            // Non-object entries and entries without a name are skipped rather than making the
            // plan Unreadable.
            val t = arr.optJSONObject(i) ?: continue
            val name = t.str("name") ?: continue
            // `assignment_id` defaults to 0 if absent; `task_id` is nullable: 0/absent → null.
            val assignmentId = t.optLong("assignment_id")
            // An explicit null, 0 or a negative task_id all become null.
            val taskId = if (t.isNull("task_id")) null else t.optLong("task_id").takeIf { it > 0 }
            out.add(VisitTask(
                assignmentId = assignmentId,
                taskId = taskId,
                name = name,
                description = t.str("description"),
                category = t.str("category") ?: "Tasks",
                requiredForEvv = t.optBoolean("required_for_evv", false),
                completedOnServer = t.optBoolean("is_completed", false)
            ))
        }
        return out
    }

    /**
     * isNull is true for both a missing key and JSON null. Blank strings and the literal text
     * "null" are also treated as absent.
     */
    private fun JSONObject.str(key: String): String? =
        if (isNull(key)) null else optString(key, "").takeIf { it.isNotBlank() && it != "null" }

    /**
     * optDouble gives NaN for a missing or non-numeric value, which becomes null here.
     */
    private fun JSONObject.dbl(key: String): Double? =
        if (isNull(key)) null else optDouble(key).takeIf { !it.isNaN() }

    private fun parse(a: JSONObject): Visit {
        val client = a.optJSONObject("client")
        val contact = client?.optJSONObject("contact")
        val address = client?.optJSONObject("service_address")
        return Visit(
            id = a.optLong("id"),
            appointmentNumber = a.str("appointment_number"),
            status = a.str("status"),
            timezone = a.str("timezone"),
            scheduledDate = a.str("scheduled_date") ?: "",
            scheduledStartTime = a.str("scheduled_start_time"),
            scheduledEndTime = a.str("scheduled_end_time"),
            scheduledEndDate = a.str("scheduled_end_date"),
            isOvernight = a.optBoolean("is_overnight", false),
            checkInTime = a.str("check_in_time"),
            checkOutTime = a.str("check_out_time"),
            requiresEvv = a.optBoolean("requires_evv", true),
            evvSignatureMode = client?.str("evv_signature_mode"),
            clientName = client?.str("name"),
            clientPreferredName = client?.str("preferred_name"),
            clientPhone = contact?.str("phone"),
            clientAllergies = client?.str("allergies"),
            emergencyName = contact?.str("emergency_name"),
            emergencyPhone = contact?.str("emergency_phone"),
            emergencyRelationship = contact?.str("emergency_relationship"),
            addressLine = address?.let { it.str("address") ?: it.str("address_line1") },
            city = address?.str("city"),
            state = address?.str("state"),
            zipCode = address?.str("zip_code"),
            latitude = address?.dbl("latitude"),
            longitude = address?.dbl("longitude"),
            visitInstructions = a.str("visit_instructions"),
            careInstructions = client?.str("care_instructions"),
            accessInstructions = a.str("access_instructions"),
            gateCode = a.str("gate_code"),
            tasksJson = a.optJSONArray("tasks")?.toString(),
            serviceName = a.optJSONObject("service")?.str("name"),
            transport = a.optJSONObject("transport")?.let { ShiftRepository.parseVisitTransport(it) }
        )
    }

    private companion object {
        const val META_FETCHED_AT = "schedule_fetched_at"
        const val META_TIMEZONE = "office_timezone"
        const val WEEK_DAYS = 7

        /** Parse a zone id, or null for blank/invalid input instead of throwing. */
        fun validZone(raw: String?): ZoneId? {
            // Blank or whitespace-only input gives null without calling ZoneId.of. ZoneId.of
            // throws on an unknown id, which also becomes null.
            val id = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            return runCatching { ZoneId.of(id) }.getOrNull()
        }

        /**
         * Parse a SERVER wall-clock time into a [LocalTime], handling BOTH a bare clock ("10:00" /
         * "10:00:00") and a server timestamp ("2026-05-27 10:00:00" / ISO "2026-05-27T10:00:00"). A
         * zone-less timestamp's date part is stripped, so the wall-clock time is read EXACTLY as the
         * server wrote it — no offset, no conversion. Returns null when unparseable.
         */
        fun parseLocalTime(raw: String): LocalTime? {
            val s = raw.trim()
            // Take the trailing "HH:mm:ss" (or "HH:mm") regardless of any leading date / 'T' / space.
            runCatching { LocalTime.parse(s.takeLast(8)) }.getOrNull()?.let { return it }
            // Reached for a timestamp without seconds ("yyyy-MM-dd HH:mm"), whose last 8
            // characters are not a time.
            runCatching { LocalTime.parse(s.takeLast(5)) }.getOrNull()?.let { return it }
            return null
        }

        fun parseUtcInstant(raw: String): Instant? {
            val s = raw.trim()
            // Instant.parse takes the 'Z' form; the OffsetDateTime attempt then takes explicit
            // offsets.
            return runCatching { Instant.parse(s) }.getOrNull()
                ?: runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()
                ?: runCatching { LocalDateTime.parse(s.replace(' ', 'T').take(19)).toInstant(ZoneOffset.UTC) }.getOrNull()
        }

        /** `meta` key marking an appointment's clock-out as delivered. */
        fun clockOutReceiptKey(appointmentId: Long): String = "clock_out_delivered_$appointmentId"
    }
}
