/*
 * Axis-aligned latitude/longitude box supporting inclusive point containment and union with
 * another box.
 */
package com.dalvevel.core.model

data class BoundingBox(
    val minLat: Double,
    val minLon: Double,
    val maxLat: Double,
    val maxLon: Double,
) {
    /**
     * Both ranges are inclusive, so points on an edge count as inside; if a min exceeds its max,
     * nothing is contained.
     */
    fun contains(p: GeoPoint): Boolean =
        p.lat in minLat..maxLat && p.lon in minLon..maxLon

    fun expand(other: BoundingBox): BoundingBox = BoundingBox(
        minOf(minLat, other.minLat),
        minOf(minLon, other.minLon),
        maxOf(maxLat, other.maxLat),
        maxOf(maxLon, other.maxLon),
    )
}
