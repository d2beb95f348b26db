package com.dalvevel.feature.navigation

import com.dalvevel.core.common.GeoMath
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.Maneuver
import com.dalvevel.core.model.ManeuverType
import com.dalvevel.core.model.RouteResult
import kotlin.math.cos

/**
 * Pure (no Android dependencies) navigation state machine. Given a route and
 * raw GPS fixes, it computes:
 *
 *  • progress along the route (distance traveled / remaining / ETA),
 *  • the next maneuver ahead and the distance to it,
 *  • off-route detection,
 *  • finish detection.
 */
class NavigationEngine(private val route: RouteResult) {

    data class NavigationUpdate(
        val snappedPosition: GeoPoint,
        val deviationMeters: Double,
        val offRoute: Boolean,
        val traveledMeters: Double,
        val remainingMeters: Double,
        val remainingSeconds: Double,
        val nextManeuver: Maneuver?,
        val distanceToManeuverMeters: Double,
        val finished: Boolean,
    )

    /** Cumulative distance (meters) at each geometry index. */
    private val cumulative: DoubleArray = DoubleArray(route.geometry.size).also { cum ->
        for (i in 1 until route.geometry.size) {
            cum[i] = cum[i - 1] + GeoMath.haversineMeters(route.geometry[i - 1], route.geometry[i])
        }
    }
    private val totalLength: Double = cumulative.lastOrNull() ?: 0.0

    /** Distance along the route at which each maneuver occurs. */
    private val maneuverOffsets: DoubleArray = DoubleArray(route.maneuvers.size) { i ->
        distanceAlongRoute(route.maneuvers[i].position)
    }

    fun update(position: GeoPoint): NavigationUpdate {
        val (snapped, traveled, deviation) = snapToRoute(position)
        val remaining = (totalLength - traveled).coerceAtLeast(0.0)
        val remainingSeconds = if (totalLength > 0) {
            // The route duration is scaled by the fraction left. For example, 600 s with 3 km of
            // 10 km remaining gives 180 s.
            route.durationSeconds * remaining / totalLength
        } else 0.0

        // First non-start maneuver not yet passed (within a small tolerance).
        var next: Maneuver? = null
        var nextAt = 0.0
        for (i in route.maneuvers.indices) {
            val m = route.maneuvers[i]
            if (m.type == ManeuverType.START) continue
            // A maneuver at 500 m stays "next" until traveled passes 510 m.
            if (maneuverOffsets[i] >= traveled - MANEUVER_TOLERANCE_M) {
                next = m
                nextAt = maneuverOffsets[i]
                break
            }
        }

        // Once finished, no maneuver is reported, even if one was found.
        val finished = remaining < FINISH_THRESHOLD_M
        return NavigationUpdate(
            snappedPosition = snapped,
            deviationMeters = deviation,
            offRoute = deviation > OFF_ROUTE_THRESHOLD_M,
            traveledMeters = traveled,
            remainingMeters = remaining,
            remainingSeconds = remainingSeconds,
            nextManeuver = if (finished) null else next,
            distanceToManeuverMeters = (nextAt - traveled).coerceAtLeast(0.0),
            finished = finished,
        )
    }

    /**
     * Projects [position] onto the route polyline. Returns (snapped point,
     * distance-traveled-along-route, deviation in meters).
     */
    private fun snapToRoute(position: GeoPoint): Triple<GeoPoint, Double, Double> {
        val geom = route.geometry
        // With fewer than two points, the fix is returned as-is with zero deviation, so it is
        // never off-route.
        if (geom.size < 2) return Triple(position, 0.0, 0.0)

        var bestDeviation = Double.MAX_VALUE
        var bestPoint = geom.first()
        var bestTraveled = 0.0

        // Scans every segment on each fix and keeps the closest one, the earlier one on a tie.
        // Where the route passes a spot twice, the snap can land on either pass.
        for (i in 1 until geom.size) {
            val a = geom[i - 1]
            val b = geom[i]
            val t = projectionT(a, b, position)
            val proj = GeoPoint(a.lat + t * (b.lat - a.lat), a.lon + t * (b.lon - a.lon))
            val d = GeoMath.haversineMeters(position, proj)
            if (d < bestDeviation) {
                bestDeviation = d
                bestPoint = proj
                // Adds the distance from the segment start to the projection onto the cumulative
                // length at that start.
                bestTraveled = cumulative[i - 1] + GeoMath.haversineMeters(a, proj)
            }
        }
        return Triple(bestPoint, bestTraveled, bestDeviation)
    }

    /** Distance along the route to the point on it closest to [point]. */
    private fun distanceAlongRoute(point: GeoPoint): Double = snapToRoute(point).second

    /**
     * Parametric projection of [p] onto segment a→b, clamped to [0,1], in a
     * degree plane with longitudes scaled by the cosine of a's latitude.
     */
    private fun projectionT(a: GeoPoint, b: GeoPoint, p: GeoPoint): Double {
        // Longitude degrees shrink with latitude. At 52°, cos≈0.62, so one degree of longitude
        // weighs about 0.62 of a degree of latitude.
        val cosLat = cos(Math.toRadians(a.lat))
        val ax = a.lon * cosLat
        val bx = b.lon * cosLat
        val px = p.lon * cosLat
        val dx = bx - ax
        val dy = b.lat - a.lat
        val lenSq = dx * dx + dy * dy
        // A zero-length segment snaps to its start point.
        if (lenSq == 0.0) return 0.0
        return (((px - ax) * dx + (p.lat - a.lat) * dy) / lenSq).coerceIn(0.0, 1.0)
    }

    companion object {
        /** Deviation (meters) from the route beyond which we consider the user off-route. */
        const val OFF_ROUTE_THRESHOLD_M = 45.0

        /** Remaining distance below which we consider the destination reached. */
        const val FINISH_THRESHOLD_M = 25.0

        /** Small tolerance so a maneuver isn't skipped the instant we pass it. */
        const val MANEUVER_TOLERANCE_M = 10.0
    }
}
