/*
 * Caches one caregiver's reference payload in two SQLite tables, encrypting each JSON value with
 * KeyStoreCrypto before writing it and decrypting it on read. store replaces the whole cache in
 * one transaction. The four categories are stored one row per item, keyed by category and item id.
 * Every other section is stored as one encrypted blob, and the owner id and fetch time go into the
 * meta store. Every public reader first checks belongsTo against the stored owner id, so a null or
 * different id gets an empty result. Rows that fail to decrypt or parse are skipped or read as
 * empty.
 */
package us.dralemex.caregiver.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import org.json.JSONArray
import org.json.JSONObject

import us.dralemex.caregiver.security.KeyStoreCrypto

class ReferenceRepository(context: Context) {
    private val db = CareConnectDb.get(context)

    fun store(reference: JSONObject) {
        val caregiverId = reference.optLong("caregiver_id")
        // optLong returns 0 when the key is absent or not numeric, so a payload without an owner
        // fails here before anything is deleted.
        require(caregiverId > 0) { "Reference payload has no caregiver owner" }
        // All four categories are checked before the transaction starts, so a missing one throws
        // and leaves the existing cache untouched.
        val categories = CATEGORIES.associateWith { key ->
            reference.optJSONArray(key) ?: throw IllegalArgumentException("Reference payload is missing $key")
        }
        // The other sections are optional. An absent one is stored as an empty array or object, so
        // readers return empty rather than keep data from an earlier fetch.
        val sections = mapOf(
            COMPLETED_VISITS to (reference.optJSONArray(COMPLETED_VISITS) ?: JSONArray()),
            NOTES_HISTORY to (reference.optJSONObject(NOTES_HISTORY) ?: JSONObject()),
            TIMESHEETS to (reference.optJSONObject(TIMESHEETS) ?: JSONObject()),
            PAY to (reference.optJSONObject(PAY) ?: JSONObject()),
            PROFILE to (reference.optJSONObject(PROFILE) ?: JSONObject()),
            CALENDAR to (reference.optJSONObject(CALENDAR) ?: JSONObject()),
            MESSAGES to (reference.optJSONArray(MESSAGES) ?: JSONArray()),
            VIDEO_MEETINGS to (reference.optJSONArray(VIDEO_MEETINGS) ?: JSONArray()),
        )
        val now = System.currentTimeMillis()
        db.writableDatabase.beginTransaction()
        try {
            // Both tables are wiped inside the transaction, so a failure rolls back to the old
            // cache instead of leaving old and new rows mixed.
            db.writableDatabase.delete("caregiver_reference", null, null)
            db.writableDatabase.delete("caregiver_reference_sections", null, null)
            categories.forEach { (category, array) ->
                for (i in 0 until array.length()) {
                    // Entries that are not objects, and items without a positive id, are dropped.
                    // sort_order still uses i, so if index 1 is skipped the stored orders are 0,
                    // 2, 3, and list still returns the payload order.
                    val item = array.optJSONObject(i) ?: continue
                    val itemId = item.optLong("id")
                    if (itemId <= 0) continue
                    db.writableDatabase.insertWithOnConflict(
                        "caregiver_reference",
                        null,
                        ContentValues().apply {
                            put("category", category)
                            put("item_id", itemId)
                            put("sort_order", i)
                            put("payload_enc", KeyStoreCrypto.encrypt(item.toString()))
                            put("updated_at", now)
                        },
                        SQLiteDatabase.CONFLICT_REPLACE
                    )
                }
            }
            sections.forEach { (section, payload) ->
                db.writableDatabase.insertWithOnConflict("caregiver_reference_sections", null, ContentValues().apply {
                    put("section", section)
                    put("payload_enc", KeyStoreCrypto.encrypt(payload.toString()))
                    put("updated_at", now)
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
            // The owner id is written in the same transaction as the rows, so belongsTo never
            // pairs one caregiver's rows with another caregiver's id.
            db.metaPut(META_CAREGIVER_ID, caregiverId.toString())
            db.metaPut(META_FETCHED_AT, now.toString())
            db.writableDatabase.setTransactionSuccessful()
        } finally {
            db.writableDatabase.endTransaction()
        }
        // This is reached only when no exception escaped the try block. A failed write propagates
        // its exception and skips the notification.
        CacheChanges.reference.stored()
    }

    fun clients(caregiverId: Long?) = ownedList(CLIENTS, caregiverId)
    fun carePlans(caregiverId: Long?) = ownedList(CARE_PLANS, caregiverId)
    fun medications(caregiverId: Long?) = ownedList(MEDICATIONS, caregiverId)
    fun assessments(caregiverId: Long?) = ownedList(ASSESSMENTS, caregiverId)
    fun completedVisits(caregiverId: Long?): List<JSONObject> = if (belongsTo(caregiverId)) sectionArray(COMPLETED_VISITS) else emptyList()
    fun notesHistory(caregiverId: Long?): JSONObject = if (belongsTo(caregiverId)) sectionObject(NOTES_HISTORY) else JSONObject()
    fun timesheets(caregiverId: Long?): JSONObject = if (belongsTo(caregiverId)) sectionObject(TIMESHEETS) else JSONObject()
    fun pay(caregiverId: Long?): JSONObject = if (belongsTo(caregiverId)) sectionObject(PAY) else JSONObject()
    fun profile(caregiverId: Long?): JSONObject = if (belongsTo(caregiverId)) sectionObject(PROFILE) else JSONObject()
    fun calendar(caregiverId: Long?): JSONObject = if (belongsTo(caregiverId)) sectionObject(CALENDAR) else JSONObject()
    fun messages(caregiverId: Long?): List<JSONObject> = if (belongsTo(caregiverId)) sectionArray(MESSAGES) else emptyList()
    fun videoMeetings(caregiverId: Long?): List<JSONObject> = if (belongsTo(caregiverId)) sectionArray(VIDEO_MEETINGS) else emptyList()

    /**
     * Scans the "notes" array inside the notes_history section. A wrong owner yields an empty
     * object, so the result is null.
     */
    fun historyNote(noteId: Long, caregiverId: Long?): JSONObject? =
        notesHistory(caregiverId).items("notes").firstOrNull { it.optLong("id") == noteId }

    fun client(clientId: Long, caregiverId: Long?): JSONObject? =
        if (!belongsTo(caregiverId)) null else encrypted(CLIENTS, clientId)?.let(::decrypt)

    /**
     * Unlike store, this runs outside a transaction. Blanking the owner id makes belongsTo false
     * from then on, because "" parses to null.
     */
    fun forgetAll() {
        db.writableDatabase.delete("caregiver_reference", null, null)
        db.writableDatabase.delete("caregiver_reference_sections", null, null)
        db.metaPut(META_CAREGIVER_ID, "")
        db.metaPut(META_FETCHED_AT, "")
    }

    /**
     * Null before the first store and after forgetAll, since "" does not parse as a number.
     */
    fun lastFetchedAtMs(): Long? = db.metaGet(META_FETCHED_AT)?.toLongOrNull()

    private fun ownedList(category: String, caregiverId: Long?) =
        if (belongsTo(caregiverId)) list(category) else emptyList()

    /**
     * Zero and negative ids are rejected outright, matching the require in store, so a blank or
     * missing meta value can never match.
     */
    private fun belongsTo(caregiverId: Long?): Boolean =
        caregiverId != null && caregiverId > 0 && db.metaGet(META_CAREGIVER_ID)?.toLongOrNull() == caregiverId

    private fun list(category: String): List<JSONObject> {
        val out = mutableListOf<JSONObject>()
        // Ordering by sort_order ascending restores the order the items had in the payload array.
        db.readableDatabase.query("caregiver_reference", arrayOf("payload_enc"), "category = ?", arrayOf(category), null, null, "sort_order ASC").use { c ->
            while (c.moveToNext()) c.getString(0).let(::decrypt)?.let(out::add)
        }
        return out
    }

    private fun encrypted(category: String, itemId: Long): String? =
        db.readableDatabase.query("caregiver_reference", arrayOf("payload_enc"), "category = ? AND item_id = ?", arrayOf(category, itemId.toString()), null, null, null).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }

    /**
     * Decryption errors and JSON errors are both swallowed, so one unreadable row is left out of
     * list instead of failing the whole read.
     */
    private fun decrypt(encrypted: String): JSONObject? = runCatching {
        JSONObject(KeyStoreCrypto.decrypt(encrypted))
    }.getOrNull()

    private fun sectionText(section: String): String? =
        db.readableDatabase.query("caregiver_reference_sections", arrayOf("payload_enc"), "section = ?", arrayOf(section), null, null, null).use { c ->
            if (!c.moveToFirst()) null else runCatching { KeyStoreCrypto.decrypt(c.getString(0)) }.getOrNull()
        }

    private fun sectionObject(section: String): JSONObject =
        sectionText(section)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()

    /**
     * Elements of the stored array that are not JSON objects are dropped. A missing or unparsable
     * section gives an empty list.
     */
    private fun sectionArray(section: String): List<JSONObject> =
        sectionText(section)?.let { runCatching { JSONArray(it) }.getOrNull() }
            ?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it) } }
            ?: emptyList()

    companion object {
        const val CLIENTS = "clients"
        const val CARE_PLANS = "care_plans"
        const val MEDICATIONS = "medications"
        const val ASSESSMENTS = "assessments"
        const val COMPLETED_VISITS = "completed_visits"
        const val NOTES_HISTORY = "notes_history"
        const val TIMESHEETS = "timesheets"
        const val PAY = "pay"
        const val PROFILE = "profile"
        const val CALENDAR = "calendar"
        const val MESSAGES = "messages"
        const val VIDEO_MEETINGS = "video_meetings"
        private const val META_FETCHED_AT = "reference_fetched_at"
        private const val META_CAREGIVER_ID = "reference_caregiver_id"

        // Categories stored item by item; each one must be present in the payload.
        private val CATEGORIES = listOf(CLIENTS, CARE_PLANS, MEDICATIONS, ASSESSMENTS)

        // Blank values and the literal text "null" both count as absent, because optString renders
        // a JSON null as "null".
        fun JSONObject.text(key: String): String? = optString(key).trim().takeIf { it.isNotEmpty() && it != "null" }
        fun JSONObject.items(key: String): List<JSONObject> {
            val array = optJSONArray(key) ?: return emptyList()
            return (0 until array.length()).mapNotNull(array::optJSONObject)
        }
        // These are plain-function forms of the extensions above. They need distinct JVM names
        // because they compile to the same signatures as the extensions.
        @JvmName("textOf") fun text(item: JSONObject, key: String): String? = item.text(key)
        @JvmName("itemsOf") fun items(item: JSONObject, key: String): List<JSONObject> = item.items(key)
    }
}
