package com.dalvevel.data.routing.graph

import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.RoutingProfile

/**
 * Laczy wiele [GraphSource] w jeden widok: luki ze wszystkich zrodel (bez duplikatow),
 * pozycja wezla z pierwszego zrodla, ktore ja zna, a snap najblizszy sposrod wszystkich zrodel.
 */
class CompositeGraphSource(private val sources: List<GraphSource>) : GraphSource {

    override fun edgesAt(node: Long): List<GraphEdge> =
        dedupe(sources.flatMap { it.edgesAt(node) })

    override fun backboneEdgesAt(node: Long): List<GraphEdge> =
        dedupe(sources.flatMap { it.backboneEdgesAt(node) })

    /**
     * Source order decides which position wins when sources disagree.
     */
    override fun nodePosition(node: Long): GeoPoint? =
        sources.firstNotNullOfOrNull { it.nodePosition(node) }

    override fun nearestEdge(point: GeoPoint, profile: RoutingProfile, radiusMeters: Double): EdgeSnap? =
        sources.mapNotNull { it.nearestEdge(point, profile, radiusMeters) }.minByOrNull { it.distanceMeters }

    override fun nearestEdges(
        point: GeoPoint,
        profile: RoutingProfile,
        radiusMeters: Double,
        limit: Int,
    ): List<EdgeSnap> =
        sources.flatMap { it.nearestEdges(point, profile, radiusMeters, limit) }
            .sortedBy { it.distanceMeters }
            .take(limit)

    /**
     * Usuwa ten sam odcinek podany przez rozne zrodla: kluczem jest nieuporzadkowana para
     * wezlow i zaokraglona dlugosc. Przy jednym zrodle lub jednym luku lista wraca bez zmian.
     */
    private fun dedupe(edges: List<GraphEdge>): List<GraphEdge> {
        // With one source, duplicates within that source are kept.
        if (sources.size < 2 || edges.size < 2) return edges
        val seen = HashSet<Triple<Long, Long, Long>>(edges.size)
        val out = ArrayList<GraphEdge>(edges.size)
        for (e in edges) {
            // Edges 5→9 of 120.4 m and 9→5 of 119.6 m share the key (5, 9, 120). Only the first
            // one is kept, whatever its direction.
            val key = Triple(minOf(e.fromNode, e.toNode), maxOf(e.fromNode, e.toNode), Math.round(e.lengthMeters))
            if (seen.add(key)) out.add(e)
        }
        return out
    }
}
