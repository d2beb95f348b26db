package com.dalvevel.data.routing.graph

import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.RoutingProfile

/** Shared zero-length placeholder to avoid per-call allocation for non-shortcut edges. */
internal val NO_VIA = LongArray(0)

/**
 * Highway-class IDs that constitute the long-distance backbone used by the
 * hierarchical routing level.
 */
val BACKBONE_CLASSES = setOf(
    HighwayClass.MOTORWAY,
    HighwayClass.TRUNK,
    HighwayClass.PRIMARY,
    HighwayClass.MOTORWAY_LINK,
    HighwayClass.TRUNK_LINK,
    HighwayClass.PRIMARY_LINK,
)

/** The backbone classes as a list. */
val TRANSIT_CLASSES =
    BACKBONE_CLASSES.toList()

/** The backbone classes plus secondary roads and their links. */
val L1_CLASSES = BACKBONE_CLASSES + setOf(HighwayClass.SECONDARY, HighwayClass.SECONDARY_LINK)

/** Read access to the routing graph (or a stitched slice of it). */
interface GraphSource {

    // ── Core graph access (required) ─────────────────────────────────────

    fun edgesAt(node: Long): List<GraphEdge>

    /**
     * Snap to a graph edge usable by [profile].
     * Returns null when no edge is found within [radiusMeters].
     */
    fun nearestEdge(point: GeoPoint, profile: RoutingProfile, radiusMeters: Double): EdgeSnap?

    /** Latitude/longitude of a graph node. */
    fun nodePosition(node: Long): GeoPoint?

    /**
     * Candidate edge snaps near [point] within [radiusMeters].
     * By default only the single nearest edge, if any.
     */
    fun nearestEdges(
        point: GeoPoint,
        profile: RoutingProfile,
        radiusMeters: Double,
        limit: Int,
    ): List<EdgeSnap> = listOfNotNull(nearestEdge(point, profile, radiusMeters))

    // ── Optional helpers (have safe defaults) ─────────────────────────────

    /** Edges at [node] whose highway class is in [BACKBONE_CLASSES]. */
    fun backboneEdgesAt(node: Long): List<GraphEdge> =
        edgesAt(node).filter { it.highway in BACKBONE_CLASSES }

    /**
     * Shortcut edges at [node].
     * Defaults to empty when hierarchical level is absent.
     */
    fun shortcutsAt(node: Long): List<GraphEdge> = emptyList()

    /** True when this source contains a shortcut layer. */
    fun hasShortcutLevel(): Boolean = false

    /**
     * Distance in metres from [point] to the nearest backbone node, or null
     * when unknown.
     */
    fun distanceToBackboneMeters(point: GeoPoint): Double? = null

    /**
     * Returns the ordered underlying edges of the shortcut [edge]. If [edge]
     * is not a shortcut, a singleton list containing [edge] is returned.
     */
    fun expandShortcut(edge: GraphEdge): List<GraphEdge> = listOf(edge)
}
