/*
 * Serves trail and contour segments from a read-only SQLite file through one shared connection, so
 * every query and close run under the same monitor. Each bounding-box query joins a spatial table
 * of per-row min/max extents to its data table, keeps rows whose extent overlaps the box, and may
 * narrow the results by activity or by the major flag. It caps the rows with LIMIT and decodes
 * each geometry blob with GeometryCodec.
 */
package com.dalvevel.core.database

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.driver.bundled.SQLITE_OPEN_READONLY

import com.dalvevel.core.common.GeometryCodec
import com.dalvevel.core.model.BoundingBox

/**
 * Warstwa liniowa (szlaki, poziomice) w bazie SQLite otwieranej tylko do odczytu.
 */
class LineLayerDatabase private constructor(
    private val connection: SQLiteConnection,
    val path: String,
) : AutoCloseable {

    // Jedno połączenie: wszystkie użycia są synchronizowane na tym monitorze.
    private val lock = Any()

    /** Wartość z tabeli `meta`; null, gdy brak klucza lub zapytanie się nie powiodło. */
    fun metaValue(key: String): String? = synchronized(lock) {
        runCatching {
            connection.prepare("SELECT value FROM meta WHERE key = ?").use { st ->
                st.bindText(1, key)
                // Only the first returned row is read, so a key stored more than once yields
                // whichever row SQLite returns first.
                if (st.step()) st.getText(0) else null
            }
        }.getOrNull()
    }

    /** Szlaki przecinające bbox. [activities] puste = wszystkie rodzaje. */
    fun trailsInBoundingBox(
        bbox: BoundingBox,
        activities: List<TrailActivity> = emptyList(),
        limit: Int = 1500,
    ): List<TrailSegment> = synchronized(lock) {
        // Tylko liczbowe identyfikatory - bez wstrzykiwania tekstu zapytania.
        val actFilter = if (activities.isEmpty()) ""
            else " AND t.activity IN (${activities.joinToString(",") { it.id.toString() }})"
        // The overlap test pairs each row minimum with the box maximum and each row maximum with
        // the box minimum, so maxLat binds first; for a box with lat 50..51, a segment spanning
        // 50.9..52 passes, since 50.9 <= 51 and 52 >= 50.
        connection.prepare(
            """
            SELECT t.id, t.name, t.ref, t.network, t.activity, t.colour, t.geometry
            FROM trails_spatial s JOIN trails t ON t.id = s.id
            WHERE s.minLat <= ? AND s.maxLat >= ? AND s.minLon <= ? AND s.maxLon >= ?
            $actFilter
            LIMIT ?
            """.trimIndent(),
        ).use { st ->
            st.bindDouble(1, bbox.maxLat); st.bindDouble(2, bbox.minLat)
            st.bindDouble(3, bbox.maxLon); st.bindDouble(4, bbox.minLon)
            // The cap applies after filtering, and with no ORDER BY the query does not fix which
            // rows are kept when more match.
            st.bindLong(5, limit.toLong())
            val out = ArrayList<TrailSegment>()
            // step returns false once rows run out, so an empty match returns an empty list.
            while (st.step()) {
                out += TrailSegment(
                    id = st.getLong(0),
                    name = if (st.isNull(1)) null else st.getText(1),
                    ref = if (st.isNull(2)) null else st.getText(2),
                    network = if (st.isNull(3)) null else st.getText(3),
                    activity = TrailActivity.fromId(st.getLong(4).toInt()),
                    colour = if (!st.isNull(5)) st.getText(5) else null,
                    geometry = GeometryCodec.decode(st.getBlob(6)),
                )
            }
            out
        }
    }

    /** Poziomice przecinające bbox. [onlyMajor] = tylko linie główne. */
    fun contoursInBoundingBox(
        bbox: BoundingBox,
        onlyMajor: Boolean = false,
        limit: Int = 2000,
    ): List<ContourLine> = synchronized(lock) {
        // With onlyMajor false the clause is empty and both major and minor lines are returned.
        val majorFilter = if (onlyMajor) " AND c.major = 1" else ""
        connection.prepare(
            """
            SELECT c.id, c.elevation, c.major, c.geometry
            FROM contours_spatial s JOIN contours c ON c.id = s.id
            WHERE s.minLat <= ? AND s.maxLat >= ? AND s.minLon <= ? AND s.maxLon >= ?
            $majorFilter
            LIMIT ?
            """.trimIndent(),
        ).use { st ->
            st.bindDouble(1, bbox.maxLat); st.bindDouble(2, bbox.minLat)
            st.bindDouble(3, bbox.maxLon); st.bindDouble(4, bbox.minLon)
            st.bindLong(5, limit.toLong())
            val out = ArrayList<ContourLine>()
            while (st.step()) {
                out += ContourLine(
                    id = st.getLong(0),
                    elevation = st.getLong(1).toInt(),
                    major = st.getLong(2) == 1L,
                    geometry = GeometryCodec.decode(st.getBlob(3)),
                )
            }
            out
        }
    }

    override fun close() {
        // Taking the lock makes close wait for a query that is already running instead of closing
        // the connection under it.
        synchronized(lock) { connection.close() }
    }

    companion object {
        /**
         * The constructor is private, so this is the only way to obtain an instance.
         */
        fun open(path: String): LineLayerDatabase =
            LineLayerDatabase(
                try {
                    // Opened read-only, so no statement on this connection can change the file.
                    BundledSQLiteDriver().open(path, SQLITE_OPEN_READONLY)
                } catch (e: Exception) {
                    // Any driver failure is rethrown with the path in the message and the original
                    // kept as the cause.
                    throw DatabaseOpenException("Nie mozna otworzyc warstwy: $path", e)
                },
                path,
            )
    }
}
