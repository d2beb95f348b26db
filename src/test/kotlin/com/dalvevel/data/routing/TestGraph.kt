package com.dalvevel.data.routing

import android.os.Looper
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
import com.dalvevel.app.AppContainer
import com.dalvevel.core.common.GeoMath
import com.dalvevel.core.common.GeometryCodec
import com.dalvevel.core.model.GeoPoint
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * A small road graph in the schema SqliteGraphStore reads (nodes, edges with elevation, edges_spatial)
 * and, when it has shortcuts, the L1 file (edges_l1 + nodes). Edges are straight lines between nodes.
 */
class TestGraph {
    private val nodes = LinkedHashMap<Long, GeoPoint>()
    private val edges = mutableListOf<List<Any?>>()
    private val shortcuts = mutableListOf<List<Any?>>()

    fun node(id: Long, lat: Double, lon: Double) = apply { nodes[id] = GeoPoint(lat, lon) }

    fun edge(
        id: Long, from: Long, to: Long, name: String?, highway: Int = 7, oneway: Int = 0,
        car: Int = 1, foot: Int = 1, bike: Int = 1, maxspeed: Int? = null,
    ) = apply {
        val line = listOf(nodes.getValue(from), nodes.getValue(to))
        edges += listOf(id, from, to, GeoMath.haversineMeters(line[0], line[1]), highway, maxspeed, oneway,
            car, foot, bike, name, GeometryCodec.encode(line), 0, 0)
    }

    /** An L1 shortcut over the edges [via], in order from [from] to [to]. */
    fun shortcut(id: Long, from: Long, to: Long, seconds: Double, vararg via: Long) = apply {
        val blob = ByteBuffer.allocate(via.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        via.forEach { blob.putInt(it.toInt()) }
        val length = edges.filter { (it[0] as Long) in via }.sumOf { it[3] as Double }
        shortcuts += listOf(id, from, to, length, seconds, 0, 3, blob.array())
    }

    /** Writes where-graph.sqlite to [file] and, with shortcuts, the L1 file where the package layout has it. */
    fun write(file: File): File {
        file.parentFile.mkdirs()
        db(file) { c ->
            c.execSQL("CREATE TABLE nodes(id INTEGER PRIMARY KEY, lat REAL, lon REAL)")
            c.execSQL("CREATE TABLE edges(id INTEGER PRIMARY KEY, from_node, to_node, length_m, highway, maxspeed, " +
                "oneway, car, foot, bike, name, geometry BLOB, ascent_dm, descent_dm)")
            c.execSQL("CREATE TABLE edges_spatial(id INTEGER PRIMARY KEY, minLat, maxLat, minLon, maxLon)")
            insert(c, "nodes", nodes.map { (id, p) -> listOf(id, p.lat, p.lon) })
            insert(c, "edges", edges)
            insert(c, "edges_spatial", edges.map { e ->
                val ends = listOf(nodes.getValue(e[1] as Long), nodes.getValue(e[2] as Long))
                listOf(e[0], ends.minOf { it.lat }, ends.maxOf { it.lat }, ends.minOf { it.lon }, ends.maxOf { it.lon })
            })
        }
        if (shortcuts.isNotEmpty()) {
            val l1 = com.dalvevel.data.routing.graph.SqliteGraphStore.shortcutFileFor(file.path)
            l1.parentFile.mkdirs()
            db(l1) { c ->
                c.execSQL("CREATE TABLE nodes(id INTEGER PRIMARY KEY, lat REAL, lon REAL)")
                c.execSQL("CREATE TABLE edges_l1(id, from_node, to_node, length_m, seconds, oneway, highway, via BLOB)")
                insert(c, "nodes", nodes.map { (id, p) -> listOf(id, p.lat, p.lon) })
                insert(c, "edges_l1", shortcuts)
            }
        }
        return file
    }

    /**
     * Installs the graph as region package [region] in the app's data folder (manifest with a routing
     * section only) and reloads the container's databases, as an import does.
     */
    fun install(container: AppContainer, region: String): File {
        val dir = File(container.paths.data, region)
        val graph = write(File(dir, "routing/where-graph.sqlite"))
        File(dir, "manifest.json").writeText(
            """{"format":"WHERE_DATA","schemaVersion":1,"region":"$region",""" +
                """"routing":{"directory":"routing","version":1,"file":"routing/where-graph.sqlite"}}""",
        )
        runBlocking {
            container.packageManager.refresh()
            container.reloadDatabases()
        }
        return graph
    }

    private fun db(file: File, block: (SQLiteConnection) -> Unit) {
        val c = BundledSQLiteDriver().open(file.path)
        try { block(c) } finally { c.close() }
    }

    private fun insert(c: SQLiteConnection, table: String, rows: List<List<Any?>>) {
        for (row in rows) {
            c.prepare("INSERT INTO $table VALUES (${row.joinToString(",") { "?" }})").use { st ->
                row.forEachIndexed { i, v ->
                    when (v) {
                        null -> st.bindNull(i + 1)
                        is Int -> st.bindLong(i + 1, v.toLong())
                        is Long -> st.bindLong(i + 1, v)
                        is Double -> st.bindDouble(i + 1, v)
                        is String -> st.bindText(i + 1, v)
                        else -> st.bindBlob(i + 1, v as ByteArray)
                    }
                }
                st.step()
            }
        }
    }

    companion object {
        /** Node positions of [square]: 1 SW, 4 NW, 5 NE, 6 SE corner. */
        val SW = GeoPoint(52.220, 21.000)
        val NW = GeoPoint(52.230, 21.000)
        val SE = GeoPoint(52.220, 21.010)

        /**
         * A square block (~1.1 km north-south, ~0.7 km east-west): Długa 1-4 (west side), Krótka 4-5
         * (north), Polna 1-6 (south, 50 km/h), Boczna one-way 5→6 (east, southward only), a footway Aleja
         * 1→5 across (no cars or bikes) and a separate road far north (Daleka 7-8).
         */
        fun square() = TestGraph()
            .node(1, 52.220, 21.000).node(4, 52.230, 21.000).node(5, 52.230, 21.010).node(6, 52.220, 21.010)
            .node(7, 52.250, 21.000).node(8, 52.251, 21.000)
            .edge(11, 1, 4, "Długa").edge(12, 4, 5, "Krótka").edge(13, 1, 6, "Polna", maxspeed = 50)
            .edge(14, 5, 6, "Boczna", oneway = 1)
            .edge(15, 1, 5, "Aleja", highway = 12, car = 0, bike = 0)
            .edge(20, 7, 8, "Daleka")

        /** Near the SW corner, on Długa (cars) and on Aleja (walkers). */
        val A = GeoPoint(52.2201, 21.0001)
        /** On Krótka, 68 m west of the NE corner. */
        val B = GeoPoint(52.2300, 21.0090)
    }
}

/** Runs the main looper until [condition] holds (work on other threads posts back to it). */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}
