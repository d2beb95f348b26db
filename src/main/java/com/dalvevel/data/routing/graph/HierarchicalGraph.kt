package com.dalvevel.data.routing.graph

import com.dalvevel.core.common.GeoMath
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.RoutingProfile
import kotlin.math.cos

/**
 * A [GraphSource] that adds a shortcut layer on top of [local].
 *
 * - Shortcut edges are indexed by both end nodes and exposed via [shortcutsAt].
 * - All other graph queries delegate unchanged to [local].
 * - [expandShortcut] resolves a shortcut's via ids through [expandFrom] and
 *   orders them by node matching.
 */
class HierarchicalGraph(
    shortcuts: List<GraphEdge>,
    val local: GraphSource,
    /** Sources used to look up the underlying edges when expanding a shortcut. */
    private val expandFrom: List<EdgeLookup> = emptyList(),
) : GraphSource {

    private val adjacency = HashMap<Long, MutableList<GraphEdge>>(shortcuts.size)

    /** Parallel arrays of all shortcut endpoint node positions for fast distanceToBackbone. */
    private val nodeLat: DoubleArray
    private val nodeLon: DoubleArray

    init {
        val lat = ArrayList<Double>(shortcuts.size)
        val lon = ArrayList<Double>(shortcuts.size)
        val seen = HashSet<Long>(shortcuts.size * 2)
        for (e in shortcuts) {
            adjacency.getOrPut(e.fromNode) { mutableListOf() }.add(e)
            adjacency.getOrPut(e.toNode) { mutableListOf() }.add(e)
            // Endpoint positions come from the first and last geometry points, and each node is
            // recorded once, by the first shortcut that reaches it. Empty geometry records nothing
            // and leaves the node free to be recorded by a later shortcut.
            e.geometry.firstOrNull()?.also { p -> if (seen.add(e.fromNode)) { lat.add(p.lat); lon.add(p.lon) } }
            e.geometry.lastOrNull()?.also { p -> if (seen.add(e.toNode)) { lat.add(p.lat); lon.add(p.lon) } }
        }
        nodeLat = lat.toDoubleArray()
        nodeLon = lon.toDoubleArray()
    }

    /**
     * Each shortcut is stored under both end nodes, so the entry total is halved: 3 shortcuts make
     * 6 entries, giving 3.
     */
    val shortcutCount: Int get() = adjacency.values.sumOf { it.size } / 2
    val nodeCount: Int get() = adjacency.size

    override fun hasShortcutLevel(): Boolean = adjacency.isNotEmpty()

    // ── GraphSource: local delegates ─────────────────────────────────────────

    override fun edgesAt(node: Long): List<GraphEdge> = local.edgesAt(node)

    override fun backboneEdgesAt(node: Long): List<GraphEdge> =
        local.backboneEdgesAt(node)

    override fun nearestEdge(point: GeoPoint, profile: RoutingProfile, radiusMeters: Double): EdgeSnap? =
        local.nearestEdge(point, profile, radiusMeters)

    override fun nearestEdges(point: GeoPoint, profile: RoutingProfile, radiusMeters: Double, limit: Int): List<EdgeSnap> =
        local.nearestEdges(point, profile, radiusMeters, limit)

    override fun nodePosition(node: Long): GeoPoint? = local.nodePosition(node)

    // ── GraphSource: shortcut layer ──────────────────────────────────────────

    override fun shortcutsAt(node: Long): List<GraphEdge> =
        adjacency[node] ?: emptyList()

    /**
     * Distance from [point] to the nearest shortcut endpoint, using a
     * linear scan over the node set.
     */
    override fun distanceToBackboneMeters(point: GeoPoint): Double? {
        // Null when no shortcut endpoint had a geometry point.
        if (nodeLat.isEmpty()) return null
        // Longitude gaps are scaled by cos(lat) so degree distances compare fairly. At 60°
        // latitude, 1° of longitude weighs like 0.5° of latitude. This only picks the nearest
        // index; metres come from haversine.
        val cosLat = cos(Math.toRadians(point.lat))
        var bestIdx = 0
        var bestDeg = Double.MAX_VALUE
        for (i in nodeLat.indices) {
            val dLat = nodeLat[i] - point.lat
            val dLon = (nodeLon[i] - point.lon) * cosLat
            val d = dLat * dLat + dLon * dLon
            if (d < bestDeg) { bestDeg = d; bestIdx = i }
        }
        val nearest = GeoPoint(nodeLat[bestIdx], nodeLon[bestIdx])
        return GeoMath.haversineMeters(point, nearest)
    }

    /**
     * Expand a shortcut edge into its underlying sub-edge chain, ordered
     * from [GraphEdge.fromNode].
     *
     * The via ids are looked up in each [expandFrom] source in turn; the first
     * source that yields a complete, gap-free chain wins. Returns an empty list
     * when no source does.
     */
    override fun expandShortcut(edge: GraphEdge): List<GraphEdge> {
        if (!edge.isShortcut) return listOf(edge)
        for (src in expandFrom) {
            // A source that throws or returns null is skipped.
            val parts = runCatching { src.byIds(edge.via) }.getOrNull() ?: continue
            // A differing count means some via ids were not resolved, so this source cannot give a
            // full chain.
            if (parts.size != edge.via.size) continue
            val chain = chainFrom(parts, edge.fromNode) ?: continue
            return chain
        }
        // Empty, not the shortcut itself, when no source yields a chain.
        return emptyList()
    }

    /**
     * Walk [parts] (unordered) to produce an ordered chain starting at
     * [startNode]. Edges may be traversed in either direction. Returns null
     * if a gap is found.
     */
    private fun chainFrom(parts: List<GraphEdge>, startNode: Long): List<GraphEdge>? {
        val byNode = HashMap<Long, MutableList<GraphEdge>>(parts.size * 2)
        for (p in parts) {
            byNode.getOrPut(p.fromNode) { mutableListOf() }.add(p)
            byNode.getOrPut(p.toNode) { mutableListOf() }.add(p)
        }
        val ordered = ArrayList<GraphEdge>(parts.size)
        val used = HashSet<Long>(parts.size)
        var current = startNode
        // Stops after exactly parts.size edges; the final node is not compared with the shortcut's
        // toNode.
        while (ordered.size < parts.size) {
            val candidates = byNode[current] ?: return null
            // Takes the first unused edge at each node, with no backtracking.
            val next = candidates.firstOrNull { it.id !in used } ?: return null
            used += next.id
            ordered += next
            current = next.otherNode(current)
        }
        return ordered
    }
}
