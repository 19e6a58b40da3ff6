/*
 * Single shared SQLite helper that builds and migrates the app's tables, keeps key-value settings
 * in meta, issues increasing device sequence numbers, counts outbox rows by state and wipes all
 * local data. Callers reach the one instance through get. onCreate builds the full schema, while
 * onUpgrade adds newer tables through the same create helpers. The sequence counter lives in meta,
 * so clearing meta restarts numbering.
 */
package us.dralemex.caregiver.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import us.dralemex.caregiver.App
import us.dralemex.caregiver.location.CaptureIdentity
import us.dralemex.caregiver.security.KeyStoreCrypto

/**
 * Local SQLite store for the outbox ([table][T_OUTBOX]), visits, location pings ([table][T_PINGS]),
 * caregiver reference data, vault users and meta values. Row payloads are kept in encrypted
 * `payload_enc` columns.
 */
class CareConnectDb private constructor(private val context: Context) :
    SQLiteOpenHelper(context.applicationContext, NAME, null, VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE outbox (
                id               INTEGER PRIMARY KEY AUTOINCREMENT,
                operation_uuid   TEXT NOT NULL,
                device_sequence  INTEGER NOT NULL,
                appointment_id   INTEGER NOT NULL,
                action           TEXT NOT NULL,
                occurred_at_utc  TEXT NOT NULL,
                payload_enc      TEXT NOT NULL,
                state            TEXT NOT NULL DEFAULT 'pending',
                attempts         INTEGER NOT NULL DEFAULT 0,
                last_error       TEXT,
                created_at       INTEGER NOT NULL
            )""".trimIndent(),
        )
        // The unique index makes a second insert with the same operation_uuid fail, so an
        // operation is queued at most once; the next index lets rows be read in device_sequence
        // order without a full sort.
        db.execSQL("CREATE UNIQUE INDEX idx_outbox_uuid ON outbox(operation_uuid)")
        db.execSQL("CREATE INDEX idx_outbox_order ON outbox(device_sequence)")
        db.execSQL(
            """
            CREATE TABLE visits (
                appointment_id INTEGER PRIMARY KEY,
                scheduled_date TEXT NOT NULL,
                end_date       TEXT,
                clocked_in     INTEGER NOT NULL DEFAULT 0,
                clocked_out    INTEGER NOT NULL DEFAULT 0,
                payload_enc    TEXT NOT NULL,
                updated_at     INTEGER NOT NULL
            )""".trimIndent(),
        )
        db.execSQL(
            """
            CREATE TABLE vault_users (
                user_id      INTEGER PRIMARY KEY,
                username     TEXT NOT NULL,
                payload_enc  TEXT NOT NULL,
                updated_at   INTEGER NOT NULL
            )""".trimIndent(),
        )
        // A second row with a different user_id but an existing username is rejected.
        db.execSQL("CREATE UNIQUE INDEX idx_vault_username ON vault_users(username)")
        createPings(db)
        createReferenceTable(db)
        createReferenceSectionsTable(db)
        db.execSQL("CREATE TABLE meta (k TEXT PRIMARY KEY, v TEXT NOT NULL)")
    }

    /**
     * Each step runs when the stored version predates its table: 1 to 4 creates all three tables,
     * 3 to 4 only the pings table. IF NOT EXISTS in the helpers leaves an existing table alone.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) createReferenceTable(db)
        if (oldVersion < 3) createReferenceSectionsTable(db)
        if (oldVersion < 4) createPings(db)
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Never drop on a version downgrade: this database may hold unsynced records. Refuse.
        throw IllegalStateException(
            "This phone holds records written by a newer version of the app. Install the " +
                "current version rather than an older one, or those records will be lost.",
        )
    }

    // --- meta ------------------------------------------------------------
    fun metaGet(key: String): String? = readableDatabase.query(
        T_META, arrayOf("v"), "k = ?", arrayOf(key), null, null, null,
    ).use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * CONFLICT_REPLACE on the primary key k makes this an upsert, overwriting an existing value
     * instead of failing.
     */
    fun metaPut(key: String, value: String) {
        val cv = ContentValues().apply {
            put("k", key)
            put("v", value)
        }
        writableDatabase.insertWithOnConflict(T_META, null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Locked on this instance, and get hands out one instance, so two callers cannot read the same
     * stored value; a stored 41 returns and saves 42, and a missing key starts at 1.
     */
    @Synchronized
    fun nextDeviceSequence(): Long {
        val next = (metaGet("device_sequence")?.toLongOrNull() ?: 0L) + 1L
        metaPut("device_sequence", next.toString())
        return next
    }

    /** Counts pending and needs-review outbox items. Throws rather than reporting zero when the
     * count cannot be read. */
    fun pendingCountStrict(): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM $T_OUTBOX WHERE state IN (?, ?)", arrayOf("pending", "needs_review"),
    ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0)
        else throw IllegalStateException("the outbox could not be counted")
    }

    /**
     * Unlike pendingCountStrict this leaves needs_review rows out, and it throws the same way when
     * no count row comes back.
     */
    fun pendingOnlyCount(): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM $T_OUTBOX WHERE state = ?",
        arrayOf("pending"),
    ).use { if (it.moveToFirst()) it.getInt(0) else throw IllegalStateException("the pending outbox could not be counted") }

    /**
     * Pending items with no delivery attempt, excluding appointments that already have a pending
     * item that was tried.
     */
    fun pendingUntriedCount(): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM $T_OUTBOX WHERE state = ? AND attempts = 0 AND appointment_id NOT IN " +
            "(SELECT appointment_id FROM $T_OUTBOX WHERE state = ? AND attempts > 0)",
        arrayOf("pending", "pending"),
    ).use { if (it.moveToFirst()) it.getInt(0) else throw IllegalStateException("the pending outbox could not be counted") }

    /** Removes every local record and the encryption key; refuses while outbox work is pending. */
    fun wipeEverything() {
        // Both locks are held, network lock outermost, across the check, identity change and
        // deletes; the check throws before anything is removed.
        synchronized(CaptureIdentity.networkLock) {
            synchronized(CaptureIdentity.lock) {
                check(pendingCountStrict() == 0) { "Saved work must reach the office before removing phone data" }
                (context.applicationContext as App).gps.identityChanged(true, true)
            // Every table onCreate makes is emptied but kept, and clearing meta resets the device
            // sequence to 1.
            val db = writableDatabase
            db.delete(T_PINGS, null, null)
            db.delete(T_OUTBOX, null, null)
            db.delete(T_VISITS, null, null)
            db.delete(T_REFERENCE, null, null)
            db.delete(T_REFERENCE_SECTIONS, null, null)
            db.delete(T_VAULT, null, null)
            db.delete(T_META, null, null)
                // The key is destroyed last, after every row is gone, still inside both locks.
                KeyStoreCrypto.destroyKeyForFullWipe()
            }
        }
    }

    /**
     * IF NOT EXISTS lets both onCreate and the version 4 upgrade step call this.
     */
    private fun createPings(db: SQLiteDatabase) {
        // One encrypted payload per request id.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS $T_PINGS (" +
                "request_id TEXT PRIMARY KEY, created_at INTEGER NOT NULL, payload_enc TEXT NOT NULL)",
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_pings_created ON $T_PINGS(created_at)")
    }

    /**
     * The (category, item_id) key keeps one row per item within a category; the index reads a
     * category in sort_order.
     */
    private fun createReferenceTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $T_REFERENCE (
                category       TEXT NOT NULL,
                item_id        INTEGER NOT NULL,
                sort_order     INTEGER NOT NULL,
                payload_enc    TEXT NOT NULL,
                updated_at     INTEGER NOT NULL,
                PRIMARY KEY (category, item_id)
            )""".trimIndent(),
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_reference_order ON $T_REFERENCE(category, sort_order)")
    }

    private fun createReferenceSectionsTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $T_REFERENCE_SECTIONS (
                section       TEXT PRIMARY KEY,
                payload_enc   TEXT NOT NULL,
                updated_at    INTEGER NOT NULL
            )""".trimIndent(),
        )
    }

    companion object {
        @Volatile private var instance: CareConnectDb? = null
        private const val NAME = "careconnect.db"
        /**
         * Raising this needs a matching onUpgrade step; an installed database with a higher
         * version hits onDowngrade and throws.
         */
        private const val VERSION = 4

        const val T_META = "meta"
        const val T_OUTBOX = "outbox"
        const val T_VISITS = "visits"
        const val T_VAULT = "vault_users"
        const val T_PINGS = "location_pings"
        const val T_REFERENCE = "caregiver_reference"
        const val T_REFERENCE_SECTIONS = "caregiver_reference_sections"

        fun get(context: Context): CareConnectDb = instance ?: synchronized(this) {
            instance ?: CareConnectDb(context).also { instance = it }
        }
    }
}
