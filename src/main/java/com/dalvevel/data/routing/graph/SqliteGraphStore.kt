/*
 * Serves a road graph from a read-only SQLite file to the router: incident edges of a node, edges
 * of chosen highway classes, edges in a box, node positions and snapping a point onto nearby
 * edges. Every query method takes the same lock around the single connection and decodes rows
 * through readEdge, whose column order must match edgeColumns, which appends the elevation columns
 * only when the edges table has them. A second read-only connection to a shortcut level is opened
 * lazily from a file found beside the graph; loadL1Edges reads that level and edgesByIds fetches
 * base edges by id. nearestEdges widens its search fourfold per round and puts edges not marked
 * off-main ahead of marked ones. Adjacency lists and table-existence checks are memoised for the
 * life of the store.
 */
package com.dalvevel.data.routing.graph

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.driver.bundled.SQLITE_OPEN_READONLY
import com.dalvevel.core.common.GeoMath
import com.dalvevel.core.common.GeometryCodec
import com.dalvevel.core.model.BoundingBox
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.RoutingProfile
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.cos

/**
 * Граф дорог, хранящийся в SQLite-файле.
 *
 * Результаты [edgesAt] кэшируются в LRU по id узла.
 */
class SqliteGraphStore private constructor(
    private val connection: SQLiteConnection,
    /** Путь к открытому файлу графа (нужен, чтобы рядом найти уровень L1). */
    val path: String,
) : GraphSource, AutoCloseable {
    /**
     * Held while preparing and stepping every statement, so concurrent callers never interleave
     * work on the shared connection or mutate the two caches at the same time.
     */
    private val lock = Any()

    /**
     * The third constructor argument makes the map access-ordered, so each get moves the entry to
     * the tail and removeEldestEntry drops the least recently used node once more than 50,000 are
     * stored.
     */
    private val adjacencyCache = object : LinkedHashMap<Long, List<GraphEdge>>(1024, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, List<GraphEdge>>?): Boolean =
            size > ADJACENCY_CACHE_SIZE
    }

    /**
     * Memo for hasTable keyed by table name; it keeps false results too, so a missing table is
     * looked up once.
     */
    private val tablePresence = HashMap<String, Boolean>()

    /** Опциональный уровень L1 `optional/hierarchy/where-graph-l1.sqlite` (лежит рядом). */
    private val shortcutConnection: SQLiteConnection? by lazy {
        val possible = shortcutFileFor(path)
        // A missing file or a failed open both give null, meaning no shortcut level; being lazy,
        // the outcome is computed once and never retried.
        if (!possible.isFile) {
            null
        } else {
            runCatching {
                BundledSQLiteDriver().open(possible.absolutePath, SQLITE_OPEN_READONLY)
            }.getOrNull()
        }
    }

    /** Есть ли в таблице рёбер колонки высот (ascent_dm/descent_dm). */
    private val hasElevation = runCatching {
        // Preparing fails when the column is absent, which runCatching turns into false; an empty
        // edges table still counts as having elevation, since only preparation has to succeed.
        connection.prepare("SELECT ascent_dm FROM edges LIMIT 1").use { it.step() }
        true
    }.getOrDefault(false)

    /** Экономия двух колонок на ребро; см. [BASE_EDGE_COLUMNS]. */
    private val edgeColumns =
        if (hasElevation) "$BASE_EDGE_COLUMNS, $ELEVATION_COLUMNS" else BASE_EDGE_COLUMNS

    /**
     * Matches the node on either end, so both directions come back and oneway handling is left to
     * the caller through the edge's oneway field.
     */
    override fun edgesAt(node: Long): List<GraphEdge> = synchronized(lock) {
        // The return exits edgesAt from inside the inline synchronized block; the lock is still
        // released.
        adjacencyCache[node]?.let { return it }
        val result = ArrayList<GraphEdge>()
        connection.prepare(
            "SELECT $edgeColumns FROM edges WHERE from_node = ? OR to_node = ?",
        ).use { st ->
            st.bindLong(1, node)
            st.bindLong(2, node)
            while (st.step()) {
                result.add(readEdge(st))
            }
        }
        // Empty lists are cached too, so an unknown node is not queried again.
        adjacencyCache[node] = result
        return result
    }

    /**
     * Рёбра классов [TRANSIT_CLASSES], доступные [profile]. Если задан [corridor],
     * остаются только рёбра, геометрия которых его задевает.
     */
    fun loadTransitEdges(profile: RoutingProfile, corridor: BoundingBox? = null): List<GraphEdge> =
        synchronized(lock) {
            val accessColumn = when (profile) {
                RoutingProfile.CAR -> "car"
                RoutingProfile.WALK -> "foot"
                RoutingProfile.BICYCLE -> "bike"
            }
            // The classes are inlined into the SQL text rather than bound as parameters.
            val classes = TRANSIT_CLASSES.joinToString(",")
            val result = ArrayList<GraphEdge>(20_000)
            connection.prepare(
                "SELECT $edgeColumns FROM edges WHERE highway IN ($classes) AND $accessColumn = 1",
            ).use { st ->
                while (st.step()) {
                    val edge = readEdge(st)
                    // Only geometry vertices are tested, so an edge whose segment crosses the
                    // corridor without a vertex inside it is left out.
                    if (corridor == null || edge.geometry.any { corridor.contains(it) }) {
                        result.add(edge)
                    }
                }
            }
            result
        }

    /**
     * Все рёбра уровня L1 (shortcut-рёбра с промежуточными узлами `via`). Если задан
     * [corridor], остаются только рёбра, хотя бы один конец которых в нём.
     */
    fun loadL1Edges(corridor: BoundingBox? = null): List<GraphEdge> = synchronized(lock) {
        // This local shadows the main connection, so the query and its nodes join run against the
        // shortcut file; without that file the result is empty.
        val connection = shortcutConnection ?: return emptyList()
        val result = ArrayList<GraphEdge>(20_000)
        connection.prepare(
            """
            SELECT l.id, l.from_node, l.to_node, l.length_m, l.seconds, l.oneway,
                   l.highway, l.via, a.lat, a.lon, b.lat, b.lon
            FROM edges_l1 l
            JOIN nodes a ON a.id = l.from_node
            JOIN nodes b ON b.id = l.to_node
            """.trimIndent(),
        ).use { st ->
            while (st.step()) {
                // Indexes 8 to 11 are a.lat, a.lon, b.lat, b.lon from the two joins.
                val from = GeoPoint(st.getDouble(8), st.getDouble(9))
                val to = GeoPoint(st.getDouble(10), st.getDouble(11))
                if (corridor == null || corridor.contains(from) || corridor.contains(to)) {
                    val via = decodeVia(st.getBlob(7))
                    // The geometry is only the straight line between the two endpoints.
                    val geometry = listOf(from, to)
                    result.add(
                        GraphEdge(
                            id = st.getLong(0), fromNode = st.getLong(1), toNode = st.getLong(2),
                            lengthMeters = st.getDouble(3), highway = st.getLong(6).toInt(),
                            maxspeedKmh = null, oneway = st.getLong(5).toInt(),
                            car = true, foot = false, bike = false, name = null,
                            geometry = geometry, transitSeconds = st.getDouble(4),
                            via = via,
                        ),
                    )
                }
            }
        }
        result
    }

    /** Есть ли опциональный уровень L1 (иначе роутер идёт по одному графу). */
    override fun hasShortcutLevel(): Boolean = shortcutConnection != null

    /** Массив u32 node-id (little-endian), упакованный в BLOB `via`. */
    private fun decodeVia(blob: ByteArray): LongArray {
        val buffer = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN)
        // Each 4-byte group is read as a signed int and masked to unsigned, e.g. FF FF FF FF gives
        // -1 and then 4294967295; a trailing remainder under 4 bytes is ignored, as size/4 rounds
        // down.
        return LongArray(blob.size / 4) { buffer.int.toLong() and 0xFFFF_FFFFL }
    }

    /** Точечно дочитать рёбра по id — чтобы развернуть shortcut-рёбра L1. */
    fun edgesByIds(ids: LongArray): List<GraphEdge> = synchronized(lock) {
        // Avoids preparing an empty IN list, which SQLite rejects.
        if (ids.isEmpty()) return emptyList()
        val result = ArrayList<GraphEdge>(ids.size)
        // Batches of 500 keep the bound parameters under SQLite's host-parameter limit; rows
        // arrive in SQLite's order, not the order of ids, and an id repeated within one batch
        // yields one edge.
        for (chunk in ids.toList().chunked(500)) {
            val placeholders = chunk.joinToString(",") { "?" }
            connection.prepare(
                "SELECT $edgeColumns FROM edges WHERE id IN ($placeholders)",
            ).use { st ->
                chunk.forEachIndexed { i, id -> st.bindLong(i + 1, id) }
                while (st.step()) result.add(readEdge(st))
            }
        }
        result
    }

    /**
     * Все рёбра, доступные [profile], чей bbox в индексе `edges_spatial`
     * пересекается с [bbox].
     */
    fun edgesInBoundingBox(bbox: BoundingBox, profile: RoutingProfile): List<GraphEdge> {
        // Prefixes each column with e. so id does not clash with edges_spatial; this depends on
        // edgeColumns being separated by exactly a comma and a space.
        val cols = edgeColumns.split(", ").joinToString(", ") { "e.$it" }
        val result = ArrayList<GraphEdge>()
        synchronized(lock) {
            connection.prepare(
                """
            SELECT $cols FROM edges e JOIN edges_spatial s ON e.id = s.id
            WHERE s.minLat <= ? AND s.maxLat >= ? AND s.minLon <= ? AND s.maxLon >= ?
            """.trimIndent(),
            ).use { st ->
                st.bindDouble(1, bbox.maxLat)
                st.bindDouble(2, bbox.minLat)
                st.bindDouble(3, bbox.maxLon)
                st.bindDouble(4, bbox.minLon)
                while (st.step()) {
                    val edge = readEdge(st)
                    // The profile is checked in Kotlin after decoding, not in SQL.
                    if (edge.allows(profile)) result.add(edge)
                }
            }
        }
        return result
    }

    override fun nodePosition(node: Long): GeoPoint? = synchronized(lock) {
        connection.prepare("SELECT lat, lon FROM nodes WHERE id = ?").use { st ->
            st.bindLong(1, node)
            // An absent node id gives null.
            if (st.step()) GeoPoint(st.getDouble(0), st.getDouble(1)) else null
        }
    }

    override fun nearestEdge(
        point: GeoPoint,
        profile: RoutingProfile,
        radiusMeters: Double,
    ): EdgeSnap? = nearestEdges(point, profile, radiusMeters, limit = 1).firstOrNull()

    override fun nearestEdges(point: GeoPoint, profile: RoutingProfile, radiusMeters: Double, limit: Int): List<EdgeSnap> {
        // Rounds search 100, 400, 1600 m and so on; the loop ends after the first round whose
        // radius exceeds radiusMeters, so with radiusMeters 500 the last round searches 1600 m.
        val startRadius = 100.0
        var fallback = emptyList<EdgeSnap>()
        var r = startRadius
        while (true) {
            val found = snapsInRadius(point, profile, r)
            // Основные рёбра — те, что не помечены в off-main наборе для [profile].
            val offMain = offMainAmong(found.map { it.edge.id }, profile)
            // partition keeps the distance order from snapsInRadius in both halves.
            val (through, side) = found.partition { it.edge.id !in offMain }
            // Запасной набор — off-main рёбра с первого радиуса, на котором они нашлись.
            if (fallback.isEmpty()) fallback = side
            // Main edges, nearest first, then the kept off-main ones, cut to limit.
            if (through.size >= limit || r > radiusMeters) return (through + fallback).take(limit)
            r *= 4.0
        }
    }

    /** Подмножество [ids], помеченных в `edge_offmain` для [profile]. */
    private fun offMainAmong(ids: List<Long>, profile: RoutingProfile): Set<Long> {
        // Without the table no edge counts as off-main, so every snap is treated as main.
        if (ids.isEmpty() || !hasOffMainTable()) return emptySet()
        // modes is a bitmask per profile; e.g. modes 3 marks an edge off-main for car and walk but
        // not bicycle.
        val bit = when (profile) {
            RoutingProfile.CAR -> 1L
            RoutingProfile.WALK -> 2L
            RoutingProfile.BICYCLE -> 4L
        }
        val res = HashSet<Long>()
        synchronized(lock) {
            val placeholders = ids.joinToString(",") { "?" }
            connection.prepare(
                "SELECT id FROM edge_offmain WHERE modes & ? != 0 AND id IN ($placeholders)",
            ).use { st ->
                st.bindLong(1, bit)
                // Offset by two because parameter 1 is the profile bit; snapsInRadius caps
                // candidates at 400, so this stays a single statement.
                ids.forEachIndexed { i, id -> st.bindLong(i + 2, id) }
                while (st.step()) res.add(st.getLong(0))
            }
        }
        return res
    }

    private fun hasOffMainTable(): Boolean = hasTable("edge_offmain")

    /** Есть ли в графе таблица [name] (результат кэшируется). */
    private fun hasTable(name: String): Boolean = synchronized(lock) {
        // A failed lookup is stored as false like a real absence.
        tablePresence.getOrPut(name) {
            try {
                // step returns true exactly when sqlite_master has a matching table row.
                connection.prepare(
                    "SELECT 1 FROM sqlite_master WHERE type='table' AND name = ?",
                ).use { st -> st.bindText(1, name); st.step() }
            } catch (e: Exception) {
                false
            }
        }
    }

    private fun snapsInRadius(point: GeoPoint, profile: RoutingProfile, radiusMeters: Double): List<EdgeSnap> = synchronized(lock) {
            val bbox = GeoMath.boundingBoxAround(point, radiusMeters)
            val candidates = ArrayList<GraphEdge>()
            val cols = edgeColumns.split(", ").joinToString(", ") { "e.$it" }
            // The spatial index only pre-filters by box; exact distances come from projectOnto,
            // and at most 400 index rows are read before the profile filter.
            connection.prepare(
                """
            SELECT $cols FROM edges e JOIN edges_spatial s ON e.id = s.id
            WHERE s.minLat <= ? AND s.maxLat >= ? AND s.minLon <= ? AND s.maxLon >= ?
            LIMIT 400
            """.trimIndent(),
            ).use { st ->
                st.bindDouble(1, bbox.maxLat)
                st.bindDouble(2, bbox.minLat)
                st.bindDouble(3, bbox.maxLon)
                st.bindDouble(4, bbox.minLon)
                while (st.step()) {
                    val edge = readEdge(st)
                    if (edge.allows(profile)) candidates.add(edge)
                }
            }
            // Drops edges that cannot be projected, keeps those within the radius and sorts
            // nearest first.
            candidates.mapNotNull { edge -> projectOnto(edge, point) }
                .filter { it.distanceMeters <= radiusMeters }
                .sortedBy { it.distanceMeters }
        }

    /**
     * Проецирует [point] на ломаную геометрии ребра. Возвращает ближайшую точку,
     * расстояние до неё и долю длины ребра до неё (0 = начало ребра, 1 = конец).
     */
    private fun projectOnto(edge: GraphEdge, point: GeoPoint): EdgeSnap? {
        val geometry = edge.geometry
        // A single point or empty geometry cannot be snapped onto.
        if (geometry.size < 2) return null
        var bestDistance = Double.MAX_VALUE
        var bestPoint = geometry.first()
        var bestFraction = 0.0
        var consumed = 0.0
        // Total path length in metres, used to turn the position along the line into a fraction.
        val total: Double = run {
            var acc = 0.0
            for (i in 1 until geometry.size) acc += GeoMath.haversineMeters(geometry[i - 1], geometry[i])
            acc
        }
        // A zero-length edge has no meaningful fraction and is skipped.
        if (total <= 0.0) return null
        for (i in 1 until geometry.size) {
            val a = geometry[i - 1]
            val b = geometry[i]
            val segmentLen = GeoMath.haversineMeters(a, b)
            // t is found in the flattened plane, but the projected point is interpolated directly
            // in latitude and longitude and its distance measured by haversine.
            val t = planarProjectionT(a, b, point)
            val projected = GeoPoint(
                lat = a.lat + (b.lat - a.lat) * t,
                lon = a.lon + (b.lon - a.lon) * t,
            )
            val distance = GeoMath.haversineMeters(point, projected)
            if (distance < bestDistance) {
                bestDistance = distance
                bestPoint = projected
                // E.g. segments of 30 m and 70 m with the best hit halfway along the second: (30 +
                // 35) / 100 = 0.65.
                bestFraction = (consumed + segmentLen * t) / total
            }
            // Added after the comparison, so consumed is the length before the current segment.
            consumed += segmentLen
        }
        return EdgeSnap(
            edge = edge,
            fraction = bestFraction.coerceIn(0.0, 1.0),
            snappedPoint = bestPoint,
            distanceMeters = bestDistance,
        )
    }

    /** Проекция [p] на [a]→[b] в плоской аппроксимации (хватает для коротких сегментов). */
    private fun planarProjectionT(a: GeoPoint, b: GeoPoint, p: GeoPoint): Double {
        // Longitude is scaled by the cosine of a's latitude so both axes are in comparable units;
        // at 60° a degree of longitude counts half as much as one of latitude.
        val cosLat = cos(Math.toRadians(a.lat))
        val ax = a.lon * cosLat
        val bx = b.lon * cosLat
        val px = p.lon * cosLat
        val dx = bx - ax
        val dy = b.lat - a.lat
        val lenSq = dx * dx + dy * dy
        // A segment with no length projects onto its start point.
        if (lenSq == 0.0) return 0.0
        val t = ((px - ax) * dx + (p.lat - a.lat) * dy) / lenSq
        // Clamping keeps the projection on the segment rather than its extension.
        return t.coerceIn(0.0, 1.0)
    }

    /**
     * Читает ребро по курсору. Порядок столбцов — [BASE_EDGE_COLUMNS]
     * (+ [ELEVATION_COLUMNS], если они есть): id, from, to, length,
     * highway, maxspeed, oneway, car, foot, bike, name, geometry[, ascent, descent].
     */
    private fun readEdge(st: SQLiteStatement): GraphEdge {
        var idx = 0
        val id = st.getLong(idx++)
        val from = st.getLong(idx++)
        val to = st.getLong(idx++)
        val length = st.getDouble(idx++)
        val highway = st.getLong(idx++).toInt()
        // Nullable columns advance idx separately, because the index must move whether or not the
        // value is null.
        val maxspeed = if (st.isNull(idx)) null else st.getLong(idx).toInt()
        idx++
        val oneway = st.getLong(idx++).toInt()
        // Access flags are true only for exactly 1.
        val car = st.getLong(idx++) == 1L
        val foot = st.getLong(idx++) == 1L
        val bike = st.getLong(idx++) == 1L
        val name = if (st.isNull(idx)) null else st.getText(idx)
        idx++
        val geometry = decodeGeometry(st.getBlob(idx++))
        // Elevation is stored in decimetres, e.g. 125 becomes 12.5 m; without those columns both
        // values are 0.
        val ascentMeters = if (hasElevation) st.getLong(idx++) / 10.0 else 0.0
        val descentMeters = if (hasElevation) st.getLong(idx++) / 10.0 else 0.0
        return GraphEdge(id, from, to, length, highway, maxspeed, oneway, car, foot, bike, name, geometry,
            ascentMeters = ascentMeters, descentMeters = descentMeters)
    }

    /** Выполняет [block] и гарантированно закрывает statement. */
    private inline fun <R> SQLiteStatement.use(block: (SQLiteStatement) -> R): R = try {
        // The statement is closed even when block throws.
        block(this)
    } finally {
        close()
    }

    override fun close() {
        synchronized(lock) {
            // Failures closing the shortcut level are swallowed so the main connection still
            // closes; reading the lazy property here opens the L1 file if it was never touched.
            runCatching { shortcutConnection?.close() }
            connection.close()
        }
    }

    companion object {
        /**
         * Upper bound of the adjacency LRU.
         */
        private const val ADJACENCY_CACHE_SIZE = 50_000

        /**
         * Базовые столбцы ребра; при наличии высот к ним добавляются
         * [ELEVATION_COLUMNS]. Порядок должен совпадать с [readEdge].
         */
        private const val BASE_EDGE_COLUMNS =
            "id, from_node, to_node, length_m, highway, maxspeed, oneway, car, foot, bike, name, geometry"

        /**
         * Must follow BASE_EDGE_COLUMNS in this order, as readEdge reads ascent before descent.
         */
        private const val ELEVATION_COLUMNS = "ascent_dm, descent_dm"

        /**
         * Файл уровня L1 относительно файла графа:
         * `<x>/<dir>/<graph>.sqlite` ⇒ `<x>/optional/hierarchy/where-graph-l1.sqlite`.
         */
        fun shortcutFileFor(graphPath: String): File {
            // E.g. a/base/graph.sqlite resolves to a/optional/hierarchy/where-graph-l1.sqlite; a
            // missing parent falls back to the current directory.
            val graphDir = File(graphPath).parentFile ?: File(".")
            val optionalDir = graphDir.parentFile ?: File(".")
            return File(optionalDir, "optional/hierarchy/where-graph-l1.sqlite")
        }

        /**
         * Only the main file is opened here; the shortcut level is looked up on first use.
         */
        fun open(path: String): SqliteGraphStore = SqliteGraphStore(
            BundledSQLiteDriver().open(path, SQLITE_OPEN_READONLY),
            path,
        )

        /** Перечитывает BLOB геометрии в точки. */
        fun decodeGeometry(blob: ByteArray): List<GeoPoint> = GeometryCodec.decode(blob)
    }
}
