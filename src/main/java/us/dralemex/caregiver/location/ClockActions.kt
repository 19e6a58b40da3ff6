/*
 * Turns a caregiver's clock request into a saved shift event. start writes the request, encrypted,
 * under a pending key. launch then captures a location fix while a guard watches identity and
 * location access, and save enqueues the event and removes the pending key in one database
 * transaction. Each finished job leaves an Outcome in results, while active and committing show
 * which visits are running or being committed. Cancellations and failures go through keepForm,
 * which keeps a clock-out request as its owner's draft. start, resumePending and save synchronize
 * on CaptureIdentity.lock, and identityChanged bumps identityEpoch so running jobs stop.
 */
package us.dralemex.caregiver.location

import android.widget.Toast
import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import us.dralemex.caregiver.App
import us.dralemex.caregiver.data.CareConnectDb
import us.dralemex.caregiver.data.SignaturePhotoStore
import us.dralemex.caregiver.data.TransportStateFold
import us.dralemex.caregiver.security.KeyStoreCrypto

/** Runs clock actions in its own scope and keeps each request encrypted until it is saved. */
class ClockActions(private val app: App) {
    /**
     * Message shown for one visit, tagged with the owner and action it belongs to so a screen can
     * ignore another caregiver's result.
     */
    data class Outcome(val owner: GpsOwner, val action: String, val message: String)

    /**
     * SupervisorJob keeps one failed clock job from cancelling the others; Main.immediate means
     * flow updates happen on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Snapshot by launch and compared again in the guard loop and in save; any bump makes a
     * running capture or commit give up.
     */
    @Volatile private var identityEpoch = 0L
    /**
     * Running job per visit id, used only by cancel; entries are removed in the job's finally
     * block.
     */
    private val jobs = mutableMapOf<Long, Job>()
    /**
     * Visit id to the action currently running; start and resumePending skip ids already here.
     */
    val active = MutableStateFlow<Map<Long, String>>(emptyMap())
    val results = MutableStateFlow<Map<Long, Outcome>>(emptyMap())
    /**
     * Ids whose save has begun; cancel leaves these alone.
     */
    val committing = MutableStateFlow<Set<Long>>(emptySet())
    private val db get() = CareConnectDb.get(app)
    private fun key(id: Long) = "pending_clock_$id"

    /**
     * Throws JSONException when any of the three capture fields is missing, which is how decode
     * rejects a record without an owner.
     */
    private fun owner(r: JSONObject) = GpsOwner(
        r.getString("capture_agency"), r.getLong("capture_user"),
        r.getLong("captured_by_caregiver_id")
    )
    /**
     * Drafts are keyed per agency, user and caregiver, so each signed-in owner sees only their own
     * draft for a visit.
     */
    private fun draftKey(id: Long, owner: GpsOwner) =
        "clock_form_${owner.agency}_${owner.user}_${owner.caregiver}_$id"

    /**
     * Every required field is read once so a damaged or incomplete record throws here instead of
     * later inside a running job.
     */
    private fun decode(encrypted: String): JSONObject {
        val record = JSONObject(KeyStoreCrypto.decrypt(encrypted))
        owner(record)
        record.getString("action")
        Instant.parse(record.getString("time"))
        record.getJSONObject("payload")
        return record
    }

    /**
     * A missing or blank meta value gives null; a value that fails to decrypt or parse throws.
     */
    private fun read(key: String): JSONObject? =
        db.metaGet(key)?.ifBlank { null }?.let(::decode)

    /**
     * INSERT OR REPLACE makes this an upsert, so rewriting a draft or pending request replaces the
     * earlier copy.
     */
    private fun putRecord(key: String, record: JSONObject) {
        db.writableDatabase.execSQL(
            "INSERT OR REPLACE INTO meta (k,v) VALUES (?,?)",
            arrayOf(key, KeyStoreCrypto.encrypt(record.toString()))
        )
    }

    private fun write(id: Long, request: JSONObject) = putRecord(key(id), request)

    /** The current owner's pending request, else that owner's draft; null when unreadable. */
    fun request(id: Long): JSONObject? = runCatching {
        // A pending request is returned only when it belongs to the signed-in owner; otherwise the
        // lookup falls back to that owner's draft, and any decode exception becomes null through
        // runCatching.
        read(key(id))?.takeIf {
            app.gps.owner()?.matches(it) == true
        } ?: app.gps.owner()?.let { read(draftKey(id, it)) }
    }.getOrNull()

    /** The current owner's pending clock-out, else that owner's draft; null when unreadable. */
    fun form(id: Long): JSONObject? = runCatching {
        // Same lookup as request, except a pending request counts only when it is a clock-out.
        read(key(id))?.takeIf {
            it.optString("action") == "clock_out" &&
                app.gps.owner()?.matches(it) == true
        } ?: app.gps.owner()?.let { read(draftKey(id, it)) }
    }.getOrNull()

    /** True while a pending request or any owner's clock-out draft exists for this visit. */
    fun retainsForm(id: Long): Boolean =
        db.metaGet(key(id)) != null ||
            db.readableDatabase.rawQuery(
                "SELECT 1 FROM meta WHERE k GLOB ? LIMIT 1",
                arrayOf("clock_form_*_$id")
            ).use { it.moveToFirst() }

    /** Persist an owner draft only while it is editable, under that owner's exact key. */
    fun updateForm(id: Long, update: (JSONObject) -> Unit) {
        // During a running clock-out, edits would be overwritten by keepForm on failure or deleted
        // by save on success, so they are dropped.
        if (active.value[id] == "clock_out") return
        val currentOwner = app.gps.owner() ?: return
        val k = draftKey(id, currentOwner)
        // Only an existing draft is updated; with no draft this is a no-op, and an unreadable
        // draft throws to the caller.
        val current = read(k) ?: return
        update(current)
        putRecord(k, current)
    }

    /**
     * Callers remove a result once shown so the same message is not delivered again.
     */
    fun consumeResult(id: Long) { results.value = results.value - id }

    /**
     * Runs in one transaction so the draft is written and the pending key deleted together, or
     * neither.
     */
    private fun keepForm(id: Long, request: JSONObject) = db.writableDatabase.run {
        beginTransaction()
        try {
            // A clock-out request is kept as its owner's draft; the pending key is removed.
            if (request.getString("action") == "clock_out") {
                putRecord(draftKey(id, owner(request)), request)
            }
            // Non-clock-out requests leave no draft and are simply removed.
            delete("meta", "k=?", arrayOf(key(id)))
            setTransactionSuccessful()
        } finally { endTransaction() }
    }

    /**
     * Throws IllegalStateException when an older request is still stored, no one is signed in, or
     * location access is missing; a call for a visit already running returns silently.
     */
    fun start(
        id: Long,
        action: String,
        occurredAt: String,
        payload: JSONObject = JSONObject(),
        extras: JSONObject = JSONObject()
    ) {
        synchronized(CaptureIdentity.lock) {
            if (active.value.containsKey(id)) return
            if (db.metaGet(key(id)) != null) error("A previous clock request must be recovered first")
            val owner = app.gps.owner() ?: error("Sign in before saving")
            if (!LocationGate.allowed(app)) error("Location is required before saving")
            // The object returned by owner.put(extras) becomes the request, and status "waiting"
            // is what resumePending looks for.
            val request = owner.put(extras).put("action", action).put("time", occurredAt)
                .put("payload", payload).put("status", "waiting")
            // The encrypted request is stored before the job starts so an interrupted process can
            // find it again.
            write(id, request)
            launch(id, request)
        }
    }

    /**
     * Restarts pending requests found in meta after the app restarts; records of a different owner
     * stay untouched.
     */
    fun resumePending() {
        synchronized(CaptureIdentity.lock) {
        val ids = db.readableDatabase.rawQuery(
            "SELECT k FROM meta WHERE k LIKE 'pending_clock_%'", null
        ).use { c -> buildList {
            // Keys whose suffix is not a number are skipped by toLongOrNull.
            while (c.moveToNext()) c.getString(0).removePrefix("pending_clock_")
                .toLongOrNull()?.let(::add)
        } }
        ids.filter { it !in active.value }.forEach { id ->
            val request = try {
                read(key(id)) ?: return@forEach
            } catch (_: Exception) {
                Toast.makeText(
                    app,
                    "A saved clock request cannot be read. Nothing was removed. Please contact the office.",
                    Toast.LENGTH_LONG
                ).show()
                return@forEach
            }
            val currentOwner = app.gps.owner()
            if (currentOwner != null && currentOwner.matches(request)) {
                // A stored capture is only resumed within its original
                // 60-second window; the window is not reset on resume.
                val remaining = 60_000L -
                    (System.currentTimeMillis() - Instant.parse(request.getString("time")).toEpochMilli())
                if (remaining > 0 && request.optString("status") == "waiting") launch(id, request, remaining)
                else {
                    keepForm(id, request)
                    results.value = results.value + (id to Outcome(
                        owner(request), request.getString("action"),
                        "The interrupted clock action was not saved. Your note and signatures are kept. Please contact the office to record the original time."
                    ))
                }
            }
        }
        }
    }

    /** Cancels the action unless it is already being committed. */
    fun cancel(id: Long) {
        // Once the id is in committing the save runs under NonCancellable, so cancelling would
        // only mislabel a commit that still finishes.
        if (id !in committing.value) jobs[id]?.cancel(CancellationException("Cancelled before saving"))
    }

    /**
     * Ends pending requests after an identity change: readable ones are kept as drafts,
     * unreadable ones are moved aside under a new key.
     */
    fun identityChanged() {
        // Running guards see the new epoch within about 100 ms and cancel their capture; a save
        // already waiting for the lock throws on the epoch check.
        identityEpoch += 1
        val rows = db.readableDatabase.rawQuery("SELECT k,v FROM meta WHERE k LIKE 'pending_clock_%'", null)
            .use { c ->
                buildList {
                    while (c.moveToNext()) add(c.getString(0) to c.getString(1))
                }
            }
        rows.forEach { (entryKey, encrypted) ->
            val id = entryKey.removePrefix("pending_clock_").toLong()
            // A record that cannot be decoded gets a random unreadable_clock_ key so resumePending
            // no longer picks it up while the data is kept.
            val request = runCatching { decode(encrypted) }.getOrNull()
            if (request != null) keepForm(id, request)
            else db.writableDatabase.execSQL(
                "UPDATE meta SET k=? WHERE k=?",
                arrayOf("unreadable_clock_${UUID.randomUUID()}", entryKey)
            )
        }
    }

    private fun launch(id: Long, r: JSONObject, resumeWindowMs: Long? = null) {
        // Captured before the job starts so later identity changes are detected against this
        // value.
        val epoch = identityEpoch
        val requestOwner = owner(r)
        // Marks the visit as running and clears any old result before the job exists, so the
        // screen sees the new state at once.
        active.value += id to r.getString("action"); results.value -= id
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                // coroutineScope waits for both capture and guard, which is why the guard is
                // cancelled in the finally below.
                val fix = coroutineScope {
                    val capture = async {
                        if (resumeWindowMs == null) {
                            val settings = app.gps.settings()
                            app.location.forClock(settings.lastKnownMaxMinutes)
                        } else withTimeout(resumeWindowMs) {
                            val settings = app.gps.settings()
                            app.location.forClock(settings.lastKnownMaxMinutes)
                        }
                    }
                    // Polls identity and location access while the capture runs and
                    // cancels the capture once either changes.
                    val guard = launch {
                        while (isActive) {
                            // The capture continues only while the epoch, owner and location
                            // access are all unchanged.
                            if (epoch == identityEpoch &&
                                app.gps.owner()?.matches(r) == true && LocationGate.allowed(app)) {
                                delay(100)
                                continue
                            }
                            capture.cancel(CancellationException("Caregiver or location changed"))
                            break
                        }
                    }
                    try { capture.await() } finally { guard.cancel() }
                }
                // A cancel that arrives after the fix but before this point still ends as "Not
                // saved"; after it, cancel is ignored.
                ensureActive(); committing.value += id
                // NonCancellable lets the database commit run to the end even if the scope is
                // cancelled meanwhile.
                val message = withContext(Dispatchers.IO + NonCancellable) { save(id, r, fix, epoch) }
                results.value = results.value + (id to Outcome(requestOwner, r.getString("action"), message))
                // Sync is started separately and its errors are discarded, so a failed upload
                // never changes the saved result.
                scope.launch { runCatching { app.sync.syncNow() } }
            } catch (_: CancellationException) {
                keepForm(id, r)
                results.value = results.value + (id to Outcome(
                    requestOwner, r.getString("action"),
                    "Not saved. Your note and signatures are kept. Tap again when ready."))
            } catch (_: Exception) {
                keepForm(id, r)
                results.value = results.value + (id to Outcome(
                    requestOwner, r.getString("action"),
                    "Could not save. Your note and signatures are kept. Please try again."))
            } finally { committing.value -= id; jobs.remove(id); active.value -= id }
        }
        job.start(); jobs[id] = job
    }

    /**
     * Re-checks the epoch, owner and location access under the lock and throws
     * CancellationException when any changed during capture.
     */
    private fun save(id: Long, r: JSONObject, fix: LocationCapture.Fix, epoch: Long): String {
        return synchronized(CaptureIdentity.lock) {
            val liveOwner = app.gps.owner()
            if (epoch != identityEpoch || liveOwner?.matches(r) != true ||
                !LocationGate.allowed(app)) throw CancellationException()
            // The stored payload is copied via its string form so r stays unchanged for keepForm
            // if this save fails.
            val payload = JSONObject(r.getJSONObject("payload").toString())
            liveOwner.put(payload)
            payload.put("latitude", fix.latitude).put("longitude", fix.longitude)
                .put("accuracy", fix.accuracyMeters)
            // Time and last-known flag are added only when the fix reports an observation time
            // above zero.
            if (fix.observedAtMs > 0) payload.put("location_observed_at",
                Instant.ofEpochMilli(fix.observedAtMs).toString())
                .put("location_is_last_known", fix.isLastKnown)

            val action = r.getString("action")
            var savedMessage = "Saved on this phone — not yet sent to the office."
            // Photo copies made inside the transaction are tracked in outbox and their originals
            // in source so either set can be removed depending on the outcome.
            val store = SignaturePhotoStore(app)
            val outbox = mutableListOf<File>()
            val source = mutableListOf<File>()
            val writable = db.writableDatabase
            writable.beginTransaction()
            try {
                if (action == "clock_out") {
                    // Each signature photo is embedded in the payload and copied into the outbox.
                    listOf(
                        "client" to "local_client_signature_photo_path",
                        "caregiver" to "local_caregiver_signature_photo_path"
                    ).forEach { (role, path) ->
                        val photo = r.optString("${role}_photo")
                        if (photo.isNotBlank()) {
                            val file = File(photo)
                            payload.put("${role}_signature_data", store.dataUri(file))
                            val outboxEntry = store.copyForOutbox(file)
                            outbox += outboxEntry
                            source += file
                            payload.put(path, outboxEntry.absolutePath)
                        }
                    }
                    // A clock-out requires a draft_key field in the request; without it getString
                    // throws and the transaction rolls back.
                    app.shifts.enqueueWithNoteDraft(
                        id, action, payload, r.getString("time"), r.optString("notes"),
                        liveOwner.caregiver, r.getString("draft_key")
                    )
                app.shifts.clearTransportNotice(id)
                } else if (action == "still_working") {
                    // A false answer only changes the message; the pending key is still deleted
                    // and the transaction commits.
                    if (!app.gps.answer(id, fix, liveOwner, r.getString("time"))) {
                        savedMessage = "This answer is already saved, or the visit is no longer open."
                    }
                } else if (TransportStateFold.isTransport(action)) {
                    // Transport actions carry their start event id when one is set.
                    app.shifts.enqueueTransport(
                        id, action, payload, r.getString("time"),
                        r.optString("start_event_id").ifBlank { null }
                    )
                } else {
                    app.shifts.enqueue(id, action, payload, r.getString("time"))
                }
                // Pending key and clock-out draft are removed in the same transaction as the
                // enqueue, so a committed event never leaves a request behind.
                writable.delete("meta", "k=?", arrayOf(key(id)))
                if (action == "clock_out") writable.delete("meta", "k=?", arrayOf(draftKey(id, liveOwner)))
                writable.setTransactionSuccessful()
            } catch (e: Throwable) {
                // On any failure the outbox copies are removed and the originals stay, so a retry
                // can use them again.
                outbox.forEach(store::delete); throw e
            }
            finally { writable.endTransaction() }
            // Committed: the outbox copies replace the original photos.
            source.forEach(store::delete); savedMessage
        }
    }
}
