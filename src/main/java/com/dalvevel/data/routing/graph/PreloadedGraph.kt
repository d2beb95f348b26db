package com.dalvevel.data.routing.graph

import com.dalvevel.core.model.BoundingBox
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.RoutingProfile

/** Źródło grafu z wstępnie załadowanymi krawędziami; czego nie ma w pamięci, doczytuje z [delegate]. */
class PreloadedGraph(
    edges: List<GraphEdge>,
    private val delegate: GraphSource,
    /**
     * Regiony załadowane w całości: tylko dla węzłów wewnątrz nich lista
     * krawędzi z pamięci uchodzi za pełną. Puste → `edgesAt` zawsze sięga
     * do źródła.
     */
    private val completeRegions: List<BoundingBox> = emptyList(),
    /**
     * Pas, w którym załadowano krawędzie dróg głównych; w nim
     * `backboneEdgesAt` odpowiada z pamięci. Null → zawsze ze źródła.
     */
    private val backboneRegion: BoundingBox? = null,
) : GraphSource {
    private val adjacency: HashMap<Long, MutableList<GraphEdge>> = HashMap(edges.size)
    private val positions: HashMap<Long, GeoPoint> = HashMap(edges.size)
    var cacheHits = 0L
        private set
    /** Odczyty przekazane do źródła. */
    var sourceReads = 0L
        private set

    init {
        for (edge in edges) {
            // Each edge is listed under both endpoints, so it is found from either node.
            adjacency.getOrPut(edge.fromNode) { ArrayList() }.add(edge)
            adjacency.getOrPut(edge.toNode) { ArrayList() }.add(edge)
            // putIfAbsent means the first edge seen fixes a node's position.
            edge.geometry.firstOrNull()?.let { positions.putIfAbsent(edge.fromNode, it) }
            edge.geometry.lastOrNull()?.let { positions.putIfAbsent(edge.toNode, it) }
        }
    }

    override fun edgesAt(node: Long): List<GraphEdge> {
        val cached = adjacency[node]
        // Even a non-empty cached list goes to the source outside complete regions, since edges
        // beyond the loaded set may exist there; unknown nodes always read the source.
        if (cached != null && isComplete(node)) {
            cacheHits += 1
            return cached
        }
        sourceReads += 1
        return delegate.edgesAt(node)
    }

    /**
     * Dla węzła znanego z pamięci i LEŻĄCEGO W PASIE [backboneRegion] podaje
     * z pamięci krawędzi dróg głównych (brak = takiej drogi tam nie ma);
     * w pozostałych przypadkach pyta źródło.
     */
    override fun backboneEdgesAt(node: Long): List<GraphEdge> {
        val cached = adjacency[node]
        val region = backboneRegion
        val pos = positions[node]
        if (cached != null && region != null && pos != null && region.contains(pos)) {
            cacheHits += 1
            // Filters on every call, so each hit builds a new list.
            return cached.filter { it.highway in BACKBONE_CLASSES }
        }
        sourceReads += 1
        return delegate.backboneEdgesAt(node)
    }

    /**
     * Brak krawędzi przy węźle = "tam już nic nie ma" TYLKO wewnątrz regionu,
     * z którego załadowano wszystko. Poza nim to zwyczajny brzeg danych.
     */
    private fun isComplete(node: Long): Boolean {
        if (completeRegions.isEmpty()) return false
        val pos = positions[node] ?: return false
        return completeRegions.any { it.contains(pos) }
    }

    /**
     * Positions read from the source are not stored in memory.
     */
    override fun nodePosition(node: Long): GeoPoint? = positions[node] ?: delegate.nodePosition(node)

    /** Zapytania geometryczne (nearest) zawsze idą do źródła. */
    override fun nearestEdge(
        point: GeoPoint,
        profile: RoutingProfile,
        radiusMeters: Double,
    ) = delegate.nearestEdge(point, profile, radiusMeters)

    override fun nearestEdges(
        point: GeoPoint,
        profile: RoutingProfile,
        radiusMeters: Double,
        limit: Int,
    ) = delegate.nearestEdges(point, profile, radiusMeters, limit)

    /**
     * Counts only nodes touched by preloaded edges.
     */
    val nodeCount: Int get() = adjacency.size
}
