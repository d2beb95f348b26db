/*
 * Keeps the user's favorites and search or navigation history in a SQLite file, through a single
 * connection from the bundled driver. The companion's open creates that connection and both tables
 * before any instance is handed out. Every public method takes the same lock, so statements from
 * different threads never overlap on the connection. Writes run through mutate, which turns an
 * exception into a fallback value and drops writable to false, while reads let exceptions
 * propagate to the caller. Each row stores its own name and coordinates, so entries stay readable
 * when the matching package record changes.
 */
package com.dalvevel.core.database

import android.util.Log
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.driver.bundled.SQLITE_OPEN_CREATE
import androidx.sqlite.driver.bundled.SQLITE_OPEN_READWRITE
import com.dalvevel.core.model.GeoPoint

/**
 * Dane uzytkownika: ulubione, historia wyszukiwan/nawigacji.
 */
class UserDatabase private constructor(private val connection: SQLiteConnection) : AutoCloseable {

    /**
     * Guards the one connection: createSchema and every public method synchronize on it, including
     * close.
     */
    private val lock = Any()

    /**
     * Starts true and becomes false on the first failed write; nothing in this class sets it back.
     * Volatile lets callers read it without taking the lock.
     */
    @Volatile
    var writable: Boolean = true
        private set

    /**
     * Runs block and returns its result; on any Exception it returns fallback instead, so callers
     * see -1 or Unit and must read writable to tell a failure apart.
     */
    private fun <T> mutate(fallback: T, block: () -> T): T = try {
        block()
    } catch (e: Exception) {
        writable = false
        Log.w(TAG, "Zapis do user.db nieudany: ${e.message}")
        fallback
    }

    /**
     * IF NOT EXISTS makes this harmless on an existing file, but a table that already exists with
     * other columns is left unchanged.
     */
    private fun createSchema() {
        synchronized(lock) {
            connection.execSQL("""
                CREATE TABLE IF NOT EXISTS favorites (
                  id INTEGER PRIMARY KEY AUTOINCREMENT,
                  poi_id INTEGER,                -- id z bazy pakietu; moze byc NULL (punkt wlasny)
                  name TEXT NOT NULL,            -- snapshot nazwy (przetrwa aktualizacje map)
                  lat REAL NOT NULL,
                  lon REAL NOT NULL,
                  folder TEXT NOT NULL DEFAULT 'Ulubione',
                  note TEXT,
                  created_at INTEGER NOT NULL    -- epoch millis
                )
            """.trimIndent())
            // Apart from kind and created_at every column is nullable, because which fields a row
            // carries depends on its kind.
            connection.execSQL("""
                CREATE TABLE IF NOT EXISTS history (
                  id INTEGER PRIMARY KEY AUTOINCREMENT,
                  kind INTEGER NOT NULL,         -- 0=wyszukiwanie 1=miejsce 2=trasa
                  text TEXT,                     -- fraza wyszukiwania
                  poi_id INTEGER,
                  name TEXT,
                  lat REAL, lon REAL,
                  created_at INTEGER NOT NULL
                )
            """.trimIndent())
        }
    }

    /** @return id dodanego wpisu (-1 gdy zapis niemozliwy). */
    fun addFavorite(
        poiId: Long?,
        name: String,
        position: GeoPoint,
        folder: String = "Ulubione",
        note: String? = null,
        now: Long = System.currentTimeMillis(),
    ): Long = synchronized(lock) {
        // The insert and the rowid query run under one hold of the lock, so no other insert can
        // come between them; if either step throws, the result is -1.
        mutate(-1L) {
            connection.prepare(
                "INSERT INTO favorites (poi_id, name, lat, lon, folder, note, created_at) " +
                    "VALUES (?,?,?,?,?,?,?)"
            ).use { st ->
                if (poiId == null) st.bindNull(1) else st.bindLong(1, poiId)
                st.bindText(2, name)
                st.bindDouble(3, position.lat)
                st.bindDouble(4, position.lon)
                st.bindText(5, folder)
                if (note == null) st.bindNull(6) else st.bindText(6, note)
                st.bindLong(7, now)
                st.step()
            }
            // Returns the rowid of this connection's latest insert, which is the new id because
            // INTEGER PRIMARY KEY is the rowid.
            connection.prepare("SELECT last_insert_rowid()").use { st ->
                st.step()
                st.getLong(0)
            }
        }
    }

    /**
     * Deleting an id that does not exist changes nothing and is not reported.
     */
    fun removeFavorite(id: Long): Unit = synchronized(lock) {
        mutate(Unit) {
            connection.prepare("DELETE FROM favorites WHERE id = ?").use { st ->
                st.bindLong(1, id)
                st.step()
            }
        }
    }

    /** Id ulubionego dla danego poi_id, lub null, gdy go nie ma. */
    fun favoriteIdForPoi(poiId: Long): Long? = synchronized(lock) {
        // With several favorites on one poi_id, any one of them may be returned. Favorites without
        // a poi_id never match, since comparing with NULL is never true.
        connection.prepare("SELECT id FROM favorites WHERE poi_id = ? LIMIT 1").use { st ->
            st.bindLong(1, poiId)
            if (st.step()) st.getLong(0) else null
        }
    }

    /**
     * Newest first, e.g. rows created at 300 and 100 come back as 300 then 100; rows with the same
     * created_at have no fixed order.
     */
    fun listFavorites(): List<FavoriteRow> = synchronized(lock) {
        connection.prepare(
            "SELECT id, poi_id, name, lat, lon, folder, note, created_at FROM favorites ORDER BY created_at DESC"
        ).use { st ->
            buildList {
                while (st.step()) {
                    add(FavoriteRow(
                        id = st.getLong(0),
                        poiId = if (st.isNull(1)) null else st.getLong(1),
                        name = st.getText(2),
                        position = GeoPoint(st.getDouble(3), st.getDouble(4)),
                        folder = st.getText(5),
                        note = if (st.isNull(6)) null else st.getText(6),
                        createdAt = st.getLong(7),
                    ))
                }
            }
        }
    }

    /**
     * Not every field is needed: a search entry may carry only text, a place entry poi_id, name
     * and position.
     */
    fun addHistory(
        kind: Int,
        text: String?,
        poiId: Long?,
        name: String?,
        position: GeoPoint?,
        now: Long = System.currentTimeMillis(),
    ): Unit = synchronized(lock) {
        mutate(Unit) {
            connection.prepare(
                "INSERT INTO history (kind, text, poi_id, name, lat, lon, created_at) VALUES (?,?,?,?,?,?,?)"
            ).use { st ->
                st.bindLong(1, kind.toLong())
                if (text == null) st.bindNull(2) else st.bindText(2, text)
                if (poiId == null) st.bindNull(3) else st.bindLong(3, poiId)
                if (name == null) st.bindNull(4) else st.bindText(4, name)
                // Latitude and longitude are both bound or both NULL, so listHistory can look at
                // lat alone.
                if (position == null) { st.bindNull(5); st.bindNull(6) } else {
                    st.bindDouble(5, position.lat)
                    st.bindDouble(6, position.lon)
                }
                st.bindLong(7, now)
                st.step()
            }
        }
    }

    /**
     * Empties the whole table; with AUTOINCREMENT later ids keep rising instead of restarting.
     */
    fun clearHistory() = synchronized(lock) {
        mutate(Unit) { connection.execSQL("DELETE FROM history") }
    }

    fun removeHistoryEntry(id: Long): Unit = synchronized(lock) {
        mutate(Unit) {
            connection.prepare("DELETE FROM history WHERE id = ?").use { st ->
                st.bindLong(1, id)
                st.step()
            }
        }
    }

    /**
     * Returns the newest limit rows; in SQLite a negative LIMIT means no limit, so -1 returns
     * every row.
     */
    fun listHistory(limit: Int = 100): List<HistoryRow> = synchronized(lock) {
        connection.prepare(
            "SELECT id, kind, text, poi_id, name, lat, lon, created_at FROM history ORDER BY created_at DESC LIMIT ?"
        ).use { st ->
            st.bindLong(1, limit.toLong())
            buildList {
                while (st.step()) {
                    add(HistoryRow(
                        id = st.getLong(0),
                        kind = st.getLong(1).toInt(),
                        text = if (st.isNull(2)) null else st.getText(2),
                        poiId = if (st.isNull(3)) null else st.getLong(3),
                        name = if (st.isNull(4)) null else st.getText(4),
                        position = if (st.isNull(5)) null else GeoPoint(st.getDouble(5), st.getDouble(6)),
                        createdAt = st.getLong(7),
                    ))
                }
            }
        }
    }

    /**
     * Taking the lock makes close wait for a statement that is still running on another thread.
     */
    override fun close() = synchronized(lock) { connection.close() }

    companion object {
        private const val TAG = "WhereUserDb"

        /**
         * The flags open an existing file for writing or create a new one when none exists at
         * path.
         */
        fun open(path: String): UserDatabase {
            val conn = BundledSQLiteDriver().open(path, SQLITE_OPEN_READWRITE or SQLITE_OPEN_CREATE)
            // The schema exists before the instance is returned to the caller; when it cannot be
            // made, the connection is closed and the failure thrown.
            return UserDatabase(conn).also {
                try { it.createSchema() } catch (e: Exception) { conn.close(); throw e }
            }
        }
    }
}
