/*
 * Stores traffic events in one SQLite connection, which open creates and then gives a schema
 * before returning the instance. put writes a batch in one transaction. fresh and stale read back
 * events whose bounding box overlaps an area, split by expiry against a caller-supplied time.
 * purge, clear and dropMatchesForOtherGraphs delete rows or reset them. Every database call holds
 * the single lock, so threads take turns on the connection, and write methods go through mutate,
 * which turns an exception into a fallback result and sets writable to false.
 */
package com.dalvevel.data.traffic

import android.util.Log
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.driver.bundled.SQLITE_OPEN_CREATE
import androidx.sqlite.driver.bundled.SQLITE_OPEN_READWRITE
import androidx.sqlite.execSQL
import com.dalvevel.core.model.BoundingBox
import com.dalvevel.core.model.GeoPoint

/**
 * Lokalny cache korków w osobnej bazie SQLite.
 *
 * Schemat prosty i denormalizowany: geometria trzymana w kolumnie jako tekst, ścieżka trafienia w
 * drogi jako lista id krawędzi. Nieudany zapis nie przerywa pracy — ustawia [writable] na `false`.
 */
class TrafficCache private constructor(private val connection: SQLiteConnection) : TrafficStore, AutoCloseable {

    /**
     * Single monitor for the connection; changes() depends on being called while it is held, so no
     * other statement can run between a write and its row count.
     */
    private val lock = Any()

    /**
     * Flaga „cache używalny" — kładziona na `false` przy nieudanym zapisie.
     */
    @Volatile
    var writable = true
        /**
         * Only mutate assigns it, and only to false, so after one failed write it stays false for
         * this instance; the read methods never check it.
         */
        private set

    /** Wykonuje zapis; przy wyjątku ustawia [writable] na `false`, loguje błąd i zwraca [fallback]. */
    private inline fun <T> mutate(fallback: T, action: () -> T): T =
        try {
            action()
        } catch (e: Exception) {
            // Only Exception subclasses are caught here, and the write's own transaction handling
            // has already run before control reaches this point.
            writable = false
            Log.w(TAG, "Zapis do traffic.sqlite nieudany: ${e.message}")
            fallback
        }

    private fun createSchema() {
        synchronized(lock) {
            // Geometria: "lat,lon;lat,lon;…"; matched_edges: "12,34,56".
            connection.execSQL(
                """
                CREATE TABLE IF NOT EXISTS traffic_events (
                  id TEXT PRIMARY KEY,
                  provider TEXT NOT NULL,
                  type TEXT NOT NULL,
                  severity TEXT NOT NULL,
                  geometry TEXT NOT NULL,       -- "lat,lon;lat,lon;..."
                  road_name TEXT,
                  road_ref TEXT,
                  direction REAL,
                  start_time INTEGER,
                  end_time INTEGER,
                  updated_at INTEGER NOT NULL,
                  expires_at INTEGER NOT NULL,
                  delay_seconds INTEGER,
                  description TEXT,
                  matched_edges TEXT,           -- "12,34,56"
                  graph_build_id TEXT,
                  min_lat REAL NOT NULL, max_lat REAL NOT NULL,
                  min_lon REAL NOT NULL, max_lon REAL NOT NULL
                )
                """.trimIndent(),
            )
            // The expiry index serves the expires_at comparisons in query and purge; the box index
            // covers latitude only, so the longitude conditions filter the rows it returns.
            connection.execSQL("CREATE INDEX IF NOT EXISTS idx_events_expiry ON traffic_events (expires_at)")
            connection.execSQL("CREATE INDEX IF NOT EXISTS idx_events_bbox ON traffic_events (min_lat, max_lat)")
            connection.execSQL("CREATE TABLE IF NOT EXISTS traffic_meta (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        }
    }

    override fun put(events: List<TrafficEvent>): Boolean = mutate(false) {
        synchronized(lock) {
            // One explicit transaction for the whole batch: either every event is stored or the
            // rollback below discards them all; an empty list commits nothing and still returns
            // true.
            connection.execSQL("BEGIN")
            try {
                for (e in events) {
                    val st = connection.prepare(
                        "INSERT OR REPLACE INTO traffic_events (id, provider, type, severity, geometry, road_name, " +
                            "road_ref, direction, start_time, end_time, updated_at, expires_at, delay_seconds, " +
                            "description, matched_edges, graph_build_id, min_lat, max_lat, min_lon, max_lon) " +
                            "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    )
                    try {
                        st.bindText(1, e.id)
                        st.bindText(2, e.provider)
                        st.bindText(3, e.type.name)
                        st.bindText(4, e.severity.name)
                        st.bindText(5, encodeGeometry(e.geometry))
                        st.bindNullableText(6, e.roadName)
                        st.bindNullableText(7, e.roadRef)
                        // bindDouble returns Unit, which is non-null, so the elvis branch binds
                        // NULL only when the value itself is null; the same pattern holds for the
                        // Long columns.
                        e.directionDegrees?.let { st.bindDouble(8, it) } ?: st.bindNull(8)
                        e.startTime?.let { st.bindLong(9, it) } ?: st.bindNull(9)
                        e.endTime?.let { st.bindLong(10, it) } ?: st.bindNull(10)
                        st.bindLong(11, e.updatedAt)
                        st.bindLong(12, e.expiresAt)
                        e.delaySeconds?.let { st.bindLong(13, it.toLong()) } ?: st.bindNull(13)
                        st.bindNullableText(14, e.description)
                        // An empty edge list is stored as "", the value dropMatchesForOtherGraphs
                        // tests with <> '' and readEvent turns back into an empty list.
                        st.bindText(15, e.matchedEdgeIds.joinToString(","))
                        st.bindNullableText(16, e.graphBuildId)
                        val lats = e.geometry.map { it.lat }
                        val lons = e.geometry.map { it.lon }
                        // The box comes from the geometry: points (52.1, 21.0) and (52.3, 20.9)
                        // give min_lat 52.1, max_lat 52.3, min_lon 20.9, max_lon 21.0; with no
                        // points all four are 0.0.
                        st.bindDouble(17, lats.minOrNull() ?: 0.0)
                        st.bindDouble(18, lats.maxOrNull() ?: 0.0)
                        st.bindDouble(19, lons.minOrNull() ?: 0.0)
                        st.bindDouble(20, lons.maxOrNull() ?: 0.0)
                        st.step()
                    } finally {
                        st.close()
                    }
                }
                connection.execSQL("COMMIT")
            } catch (e: Exception) {
                // Rollback failures are swallowed so that the original exception is the one
                // rethrown, which mutate then turns into false.
                runCatching { connection.execSQL("ROLLBACK") }
                throw e
            }
            true
        }
    }

    override fun fresh(area: BoundingBox, now: Long): List<TrafficEvent> = query(area, now, expired = false)

    override fun stale(area: BoundingBox, now: Long): List<TrafficEvent> = query(area, now, expired = true)

    private fun query(area: BoundingBox, now: Long, expired: Boolean): List<TrafficEvent> {
        val result = mutableListOf<TrafficEvent>()
        synchronized(lock) {
            // The two predicates are complementary: a row with expires_at equal to now counts as
            // stale, so each row falls into exactly one of fresh or stale.
            val expiryPredicate = if (expired) "expires_at <= ?" else "expires_at > ?"
            // Overlap test with inclusive edges: a row spanning latitude 52.1–52.3 matches an area
            // spanning 52.0–52.2 because 52.3 >= 52.0 and 52.1 <= 52.2, and a row that only
            // touches the area's border also matches.
            val st = connection.prepare(
                "SELECT id, provider, type, severity, geometry, road_name, road_ref, direction, start_time, " +
                    "end_time, updated_at, expires_at, delay_seconds, description, matched_edges, graph_build_id " +
                    "FROM traffic_events WHERE $expiryPredicate AND max_lat >= ? AND min_lat <= ? " +
                    "AND max_lon >= ? AND min_lon <= ?",
            )
            try {
                st.bindLong(1, now)
                st.bindDouble(2, area.minLat)
                st.bindDouble(3, area.maxLat)
                st.bindDouble(4, area.minLon)
                st.bindDouble(5, area.maxLon)
                while (st.step()) {
                    result.add(readEvent(st))
                }
            } finally {
                st.close()
            }
        }
        return result
    }

    /**
     * Czyści dopasowania (`matched_edges`) zapisane dla innego builda grafu. Same zdarzenia
     * zostają. Zwraca liczbę zmienionych wierszy.
     */
    fun dropMatchesForOtherGraphs(graphBuildId: String): Int = mutate(0) {
        synchronized(lock) {
            // IS NOT treats NULL as a value, so for id "b2" rows tagged "b1" or NULL with edges
            // get cleared, while rows tagged "b2" or already empty stay untouched and are not
            // counted.
            val st = connection.prepare(
                "UPDATE traffic_events SET matched_edges = '', graph_build_id = NULL " +
                    "WHERE graph_build_id IS NOT ? AND matched_edges <> ''",
            )
            try {
                st.bindText(1, graphBuildId)
                st.step()
            } finally {
                st.close()
            }
            // Runs under the same lock right after the UPDATE, so it reports that statement's rows
            // and none from another thread.
            changes()
        }
    }

    override fun purge(now: Long, keepMillis: Long): Int = mutate(0) {
        synchronized(lock) {
            val st = connection.prepare("DELETE FROM traffic_events WHERE expires_at < ?")
            try {
                // Deletes strictly older rows: with now 10000 and keepMillis 3000 the cutoff is
                // 7000, so a row expiring at 6999 goes and one at 7000 stays.
                st.bindLong(1, now - keepMillis)
                st.step()
            } finally {
                st.close()
            }
            changes()
        }
    }

    /** Usuwa wszystkie zdarzenia. */
    fun clear(): Boolean = mutate(false) {
        synchronized(lock) { connection.execSQL("DELETE FROM traffic_events") }
        true
    }

    /**
     * Not wrapped in mutate, so a failure here propagates to the caller and leaves writable
     * unchanged.
     */
    fun count(): Int = synchronized(lock) {
        val st = connection.prepare("SELECT COUNT(*) FROM traffic_events")
        try {
            if (st.step()) st.getLong(0).toInt() else 0
        } finally {
            st.close()
        }
    }

    /**
     * SQLite's changes() gives the rows modified by the most recent INSERT, UPDATE or DELETE on
     * this connection; callers must already hold the lock.
     */
    private fun changes(): Int {
        val st = connection.prepare("SELECT changes()")
        try {
            return if (st.step()) st.getLong(0).toInt() else 0
        } finally {
            st.close()
        }
    }

    private fun SQLiteStatement.bindNullableText(index: Int, value: String?) {
        if (value == null) bindNull(index) else bindText(index, value)
    }

    /**
     * Column indexes follow the SELECT list in query, not the table order; unknown enum names fall
     * back to OTHER or UNKNOWN instead of failing the read, and "" in matched_edges splits to one
     * empty part that toLongOrNull drops.
     */
    @Suppress("CyclomaticComplexMethod")
    private fun readEvent(st: SQLiteStatement): TrafficEvent = TrafficEvent(
        id = st.getText(0),
        provider = st.getText(1),
        type = runCatching { TrafficEventType.valueOf(st.getText(2)) }.getOrDefault(TrafficEventType.OTHER),
        severity = runCatching { TrafficSeverity.valueOf(st.getText(3)) }.getOrDefault(TrafficSeverity.UNKNOWN),
        geometry = decodeGeometry(st.getText(4)),
        roadName = if (st.isNull(5)) null else st.getText(5),
        roadRef = if (st.isNull(6)) null else st.getText(6),
        directionDegrees = if (st.isNull(7)) null else st.getDouble(7),
        startTime = if (st.isNull(8)) null else st.getLong(8),
        endTime = if (st.isNull(9)) null else st.getLong(9),
        updatedAt = st.getLong(10),
        expiresAt = st.getLong(11),
        delaySeconds = if (st.isNull(12)) null else st.getLong(12).toInt(),
        description = if (st.isNull(13)) null else st.getText(13),
        matchedEdgeIds = st.getText(14).split(",").mapNotNull { it.toLongOrNull() },
        graphBuildId = if (st.isNull(15)) null else st.getText(15),
    )

    /**
     * Taking the lock makes close wait for any statement that is still running.
     */
    override fun close() = synchronized(lock) { connection.close() }

    companion object {
        private const val TAG = "WhereTrafficCache"

        /**
         * The flags create the database file when it is missing; a schema failure closes the
         * connection before rethrowing, so no open handle escapes.
         */
        fun open(path: String): TrafficCache {
            val connection = BundledSQLiteDriver().open(path, SQLITE_OPEN_READWRITE or SQLITE_OPEN_CREATE)
            // createSchema is not wrapped in mutate, so a schema failure throws out of open, after
            // the connection is closed.
            return TrafficCache(connection).also {
                try { it.createSchema() } catch (e: Exception) { connection.close(); throw e }
            }
        }
    }
}

/** "lat,lon;lat,lon;…" ⇄ listy punktów. */
fun encodeGeometry(points: List<GeoPoint>): String =
    points.joinToString(";") { "${it.lat},${it.lon}" }

/**
 * Pieces without a usable comma or with non-numeric halves are dropped: "52.1,21.0;x,1;;52.3,20.9"
 * yields two points, "" yields an empty list, and "1,2,3" is dropped because its longitude text
 * "2,3" does not parse.
 */
fun decodeGeometry(text: String): List<GeoPoint> =
    text.split(";").mapNotNull { part ->
        val comma = part.indexOf(',')
        // A comma index of -1 means no comma and 0 means an empty latitude; both cases skip the
        // piece.
        if (comma <= 0) null
        else {
            val lat = part.substring(0, comma).toDoubleOrNull() ?: return@mapNotNull null
            val lon = part.substring(comma + 1).toDoubleOrNull() ?: return@mapNotNull null
            GeoPoint(lat, lon)
        }
    }
