/*
 * Keeps measurements waiting for upload in a local SQLite table so they survive restarts. enqueue
 * stores a MeasurementData under a fresh UUID with zero attempts. oldest reads rows back oldest
 * first as PendingUpload objects. markAttempt bumps a row's counter, remove deletes the row, and
 * callers address both with the id that enqueue returned.
 */
package com.tordaren.hopperbagexhibit

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID

class PendingUploadStore(context: Context) :
    SQLiteOpenHelper(context, "exhibit_pending_uploads.db", null, 1) {

    init {
        // Write-ahead logging lets reads go on while a write is in progress on another connection.
        setWriteAheadLoggingEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE pending_uploads (
                id TEXT PRIMARY KEY,
                btn_key INTEGER NOT NULL,
                btn_long INTEGER NOT NULL,
                sleep_timer INTEGER NOT NULL,
                hx711 INTEGER NOT NULL,
                ble_number TEXT NOT NULL,
                phone_id TEXT NOT NULL,
                raw_data TEXT NOT NULL,
                received_at INTEGER NOT NULL,
                attempt_count INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )
        // This index serves the received_at ordering used by oldest.
        db.execSQL("CREATE INDEX pending_uploads_received_at ON pending_uploads(received_at)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change throws IllegalStateException, so stored rows are never migrated.
        error("지원하지 않는 대기함 업그레이드: $oldVersion -> $newVersion")
    }

    /**
     * The item is built first so that the id and fields stored are the same ones returned.
     * attempt_count is not written and takes its column default of 0, which matches the item.
     */
    fun enqueue(data: MeasurementData, receivedAtMillis: Long): PendingUpload {
        val item = PendingUpload(
            id = UUID.randomUUID().toString(),
            btnKey = data.btnKey,
            btnLong = data.btnLong,
            sleepTimer = data.sleepTimer,
            hx711 = data.hx711,
            bleNumber = data.bleNumber,
            phoneId = data.phoneId,
            rawData = data.rawData,
            receivedAtMillis = receivedAtMillis,
            attemptCount = 0
        )
        val values = ContentValues().apply {
            put("id", item.id)
            put("btn_key", item.btnKey)
            put("btn_long", item.btnLong)
            put("sleep_timer", item.sleepTimer)
            put("hx711", item.hx711)
            put("ble_number", item.bleNumber)
            put("phone_id", item.phoneId)
            put("raw_data", item.rawData)
            put("received_at", item.receivedAtMillis)
        }
        // insertOrThrow raises SQLException on failure instead of returning -1, so a returned item
        // has been written.
        writableDatabase.insertOrThrow("pending_uploads", null, values)
        return item
    }

    /**
     * Returns up to limit rows, oldest received first, with rowid breaking ties in insertion
     * order. The limit is clamped to 1..1000, so 0 reads one row and 5000 reads 1000.
     */
    fun oldest(limit: Int = 100): List<PendingUpload> {
        val result = mutableListOf<PendingUpload>()
        readableDatabase.query(
            "pending_uploads",
            null,
            null,
            null,
            null,
            null,
            "received_at ASC, rowid ASC",
            limit.coerceIn(1, 1000).toString()
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Columns are looked up by name, so a missing column throws
                // IllegalArgumentException.
                result += PendingUpload(
                    id = cursor.getString(cursor.getColumnIndexOrThrow("id")),
                    btnKey = cursor.getInt(cursor.getColumnIndexOrThrow("btn_key")),
                    btnLong = cursor.getInt(cursor.getColumnIndexOrThrow("btn_long")),
                    sleepTimer = cursor.getInt(cursor.getColumnIndexOrThrow("sleep_timer")),
                    hx711 = cursor.getLong(cursor.getColumnIndexOrThrow("hx711")),
                    bleNumber = cursor.getString(cursor.getColumnIndexOrThrow("ble_number")),
                    phoneId = cursor.getString(cursor.getColumnIndexOrThrow("phone_id")),
                    rawData = cursor.getString(cursor.getColumnIndexOrThrow("raw_data")),
                    receivedAtMillis = cursor.getLong(cursor.getColumnIndexOrThrow("received_at")),
                    attemptCount = cursor.getInt(cursor.getColumnIndexOrThrow("attempt_count"))
                )
            }
        }
        return result
    }

    /**
     * Increments inside SQL, so the row is not read first. An unknown id updates nothing.
     */
    fun markAttempt(id: String) {
        writableDatabase.execSQL(
            "UPDATE pending_uploads SET attempt_count = attempt_count + 1 WHERE id = ?",
            arrayOf(id)
        )
    }

    /**
     * Deleting an id that is not present changes nothing.
     */
    fun remove(id: String) {
        writableDatabase.delete("pending_uploads", "id = ?", arrayOf(id))
    }

    /**
     * The compiled statement is closed after its single value is read.
     */
    fun count(): Long {
        return readableDatabase.compileStatement("SELECT COUNT(*) FROM pending_uploads")
            .use { it.simpleQueryForLong() }
    }
}
