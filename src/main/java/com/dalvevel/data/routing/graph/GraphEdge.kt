package com.dalvevel.data.routing.graph

import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.RoutingProfile

/**
 * A directed-agnostic edge between two graph nodes.
 *
 * [geometry] runs from [fromNode] to [toNode].
 */
data class GraphEdge(
    val id: Long,
    val fromNode: Long,
    val toNode: Long,
    val lengthMeters: Double,
    val highway: Int,                 // highway class, see HighwayClass
    val maxspeedKmh: Int?,
    val oneway: Int,                  // 0 both, 1 forward(from->to), 2 backward
    val car: Boolean,
    val foot: Boolean,
    val bike: Boolean,
    val name: String?,
    val geometry: List<GeoPoint>,     // from -> to
    val ascentMeters: Double = 0.0,
    val descentMeters: Double = 0.0,
    /** Non-empty for shortcut edges: ids of the underlying edges. */
    val via: LongArray = NO_VIA,
    val transitSeconds: Double? = null,
) {
    val isShortcut: Boolean get() = via.isNotEmpty()

    fun allows(profile: RoutingProfile): Boolean = when (profile) {
        RoutingProfile.CAR -> car
        RoutingProfile.WALK -> foot
        RoutingProfile.BICYCLE -> bike
    }

    /** True if traversal from fromNode -> toNode respects oneway for [profile]. */
    fun allowsDirection(profile: RoutingProfile, forward: Boolean): Boolean {
        if (!allows(profile)) return false
        // Walking skips the oneway check, but only after allows() has confirmed the edge carries
        // foot traffic.
        if (profile == RoutingProfile.WALK) return true // ignore oneway for pedestrians
        // Any oneway value other than 1 or 2, including 0, permits both directions.
        return when (oneway) {
            1 -> forward
            2 -> !forward
            else -> true
        }
    }

    /**
     * Any node other than fromNode yields fromNode, so callers must pass one of the two endpoints.
     */
    fun otherNode(node: Long): Long = if (node == fromNode) toNode else fromNode
}
