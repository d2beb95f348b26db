package com.dalvevel.data.routing

import com.dalvevel.core.model.BoundingBox
import com.dalvevel.core.model.GeoPoint

/** Pure selection of routing graphs by bounding-box coverage. */
object GraphSelection {

    data class Candidate(val path: String, val coverage: BoundingBox?)

    /**
     * Returns graph paths to try, best-first: graphs covering both start and
     * destination, then those covering the destination, then those covering the
     * start, then every remaining graph as a fallback. Each path appears once.
     */
    fun candidates(graphs: List<Candidate>, start: GeoPoint?, destination: GeoPoint?): List<String> {
        if (graphs.isEmpty()) return emptyList()
        /**
         * A null point or unknown coverage never counts as covered here; selfContained trusts
         * unknowns instead.
         */
        fun covers(candidate: Candidate, point: GeoPoint?) =
            point != null && candidate.coverage?.contains(point) == true

        val both = graphs
            .filter { covers(it, start) && covers(it, destination) }
            .sortedByDescending { minOf(depth(it, start), depth(it, destination)) }
        val toDestination = graphs
            .filter { covers(it, destination) }
            .sortedByDescending { depth(it, destination) }
        val fromStart = graphs
            .filter { covers(it, start) }
            .sortedByDescending { depth(it, start) }
        /**
         * distinct keeps the first occurrence, so each path stays in its best tier; appending
         * graphs adds the uncovering rest in input order.
         */
        return (both + toDestination + fromStart + graphs).map { it.path }.distinct()
    }

    /**
     * Returns graph paths that fit the entire journey using bounding-box
     * coverage, best first. Unknown coverage or an unknown point is trusted.
     */
    fun selfContained(
        graphs: List<Candidate>,
        start: GeoPoint?,
        destination: GeoPoint?,
    ): List<String> {
        fun coversOrUnknown(candidate: Candidate, point: GeoPoint?): Boolean {
            val box = candidate.coverage ?: return true
            return point == null || box.contains(point)
        }

        // The sort is stable, so when start or destination is null every depth is negative
        // infinity and input order is kept.
        return graphs
            .filter { coversOrUnknown(it, start) && coversOrUnknown(it, destination) }
            .sortedByDescending { minOf(depth(it, start), depth(it, destination)) }
            .map { it.path }
    }

    /**
     * Returns every graph whose coverage intersects the straight journey
     * corridor, widened by [marginDegrees]. Unknown coverage is preserved.
     */
    fun alongRoute(
        graphs: List<Candidate>,
        start: GeoPoint,
        destination: GeoPoint,
        marginDegrees: Double = 0.5,
    ): List<String> {
        // The corridor is the rectangle spanned by both points plus the margin, e.g. (50,19) to
        // (52,21) with 0.5 gives lat 49.5..52.5, lon 18.5..21.5.
        val minLat = minOf(start.lat, destination.lat) - marginDegrees
        val maxLat = maxOf(start.lat, destination.lat) + marginDegrees
        val minLon = minOf(start.lon, destination.lon) - marginDegrees
        val maxLon = maxOf(start.lon, destination.lon) + marginDegrees
        return graphs
            .filter { graph ->
                val box = graph.coverage ?: return@filter true
                // Interval overlap on both axes; boxes that only touch the corridor edge still
                // count.
                box.maxLat >= minLat && box.minLat <= maxLat &&
                    box.maxLon >= minLon && box.minLon <= maxLon
            }
            .map { it.path }
    }

    /** Distance (deg) from the point to the nearest edge of the box; negative
     *  when outside, negative infinity when box or point is unknown. */
    private fun depth(c: Candidate, p: GeoPoint?): Double {
        val box = c.coverage ?: return Double.NEGATIVE_INFINITY
        if (p == null) return Double.NEGATIVE_INFINITY
        // Box lat 50..52, lon 18..22 and point (51,19) give min(1, 1, 1, 3) = 1.
        return minOf(p.lat - box.minLat, box.maxLat - p.lat, p.lon - box.minLon, box.maxLon - p.lon)
    }
}
