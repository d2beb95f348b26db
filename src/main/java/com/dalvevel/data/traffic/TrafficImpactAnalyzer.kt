package com.dalvevel.data.traffic

import com.dalvevel.core.common.GeoMath
import com.dalvevel.core.model.GeoPoint
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Judges whether a traffic event actually concerns the route ahead, and how much it could
 * cost. Pure geometry; the caller supplies the remaining route.
 */
object TrafficImpactAnalyzer {

    /** What the analysis concludes about one event. */
    sealed interface Impact {
        /** The event does not touch the route ahead. */
        data object Irrelevant : Impact

        /**
         * The event lies on the route ahead.
         *
         * @property distanceAheadMeters distance along the route from its start to the middle of the
         *   route segment closest to the event.
         * @property delaySeconds the reported delay, or 0 when unknown.
         * @property blocking whether the road is closed (impassable).
         */
        data class OnRoute(
            val event: TrafficEvent,
            val distanceAheadMeters: Double,
            val delaySeconds: Int,
            val blocking: Boolean,
        ) : Impact
    }

    /**
     * Analyzes [event] against the [routeAhead] - the remaining route from the user's position, as an
     * ordered point list. [corridorMeters] is how close the event must come to the route to count.
     *
     * Beyond proximity it checks the event's direction against the route's travel direction when both
     * are known, so an accident in the opposite carriageway is ignored.
     */
    fun analyze(
        event: TrafficEvent,
        routeAhead: List<GeoPoint>,
        corridorMeters: Double = 60.0,
    ): Impact {
        // Fewer than two points give no segment to match, and bearingAt needs at least two.
        if (routeAhead.size < 2) return Impact.Irrelevant
        val anchor = event.anchor ?: return Impact.Irrelevant

        // Closest segment of the route polyline to the event's anchor, and how far along the route it is.
        var best = Double.MAX_VALUE
        var alongRoute = 0.0
        var pathLength = 0.0
        for (i in 1 until routeAhead.size) {
            val a = routeAhead[i - 1]
            val b = routeAhead[i]
            val segLen = GeoMath.haversineMeters(a, b)
            val d = distanceToSegment(anchor, a, b)
            // Strict comparison keeps the earliest segment when two are equally close.
            if (d < best) {
                best = d
                // This takes the closest segment's midpoint, not the projected point: with
                // segments of 100 m and 200 m and the second closest, this is 100 + 100 = 200 m.
                alongRoute = pathLength + segLen / 2
            }
            pathLength += segLen
        }
        if (best > corridorMeters) return Impact.Irrelevant

        // Opposite carriageway: reject when the event's direction roughly opposes the route there.
        val direction = event.directionDegrees
        if (direction != null) {
            val routeHeading = bearingAt(routeAhead, alongRoute)
            // Differences above 100 degrees are rejected: an event heading 350 on a route heading
            // 80 differs by 90 and is kept.
            if (angleDifference(direction, routeHeading) > OPPOSITE_DIRECTION_DEGREES) {
                return Impact.Irrelevant
            }
        }

        return Impact.OnRoute(
            event = event,
            distanceAheadMeters = alongRoute,
            delaySeconds = event.delaySeconds ?: 0,
            blocking = event.type.blocking,
        )
    }

    /**
     * True when [impact] is worth a reroute: a blocking closure always, otherwise a delay of at
     * least [minimumDelaySeconds]. Events without a delay figure never trigger a reroute on their own.
     */
    fun worthRerouting(impact: Impact.OnRoute, minimumDelaySeconds: Int = REROUTE_DELAY_SECONDS): Boolean =
        impact.blocking || (impact.delaySeconds > 0 && impact.delaySeconds >= minimumDelaySeconds)

    // --- geometry helpers --------------------------------------------------------------------------

    /** Initial bearing of the route at [distanceAlong] meters from its start. */
    private fun bearingAt(route: List<GeoPoint>, distanceAlong: Double): Double {
        var traversed = 0.0
        for (i in 1 until route.size) {
            val seg = GeoMath.haversineMeters(route[i - 1], route[i])
            // Since distanceAlong is a segment midpoint, this finds the matched segment when its
            // length is non-zero.
            if (traversed + seg >= distanceAlong) return bearing(route[i - 1], route[i])
            traversed += seg
        }
        // Reached when distanceAlong exceeds the summed length; falls back to the last segment.
        return bearing(route[route.size - 2], route.last())
    }

    /** Initial bearing from [from] to [to], in degrees `[0, 360)`. */
    private fun bearing(from: GeoPoint, to: GeoPoint): Double {
        val lat1 = Math.toRadians(from.lat)
        val lat2 = Math.toRadians(to.lat)
        val dLon = Math.toRadians(to.lon - from.lon)
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        // atan2 yields -180 to 180 degrees; adding 360 before the modulo maps -90 to 270.
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }

    /** Absolute angular difference between two bearings, in `[0, 180]`. */
    internal fun angleDifference(a: Double, b: Double): Double {
        // Example: 350 and 10 give 340, folded to 20.
        val diff = abs(a - b) % 360.0
        return if (diff > 180.0) 360.0 - diff else diff
    }

    /**
     * Distance in meters from [p] to the segment [a]-[b]. The closest point is found in a local
     * planar projection, then measured with haversine.
     */
    private fun distanceToSegment(p: GeoPoint, a: GeoPoint, b: GeoPoint): Double {
        // Scale longitudes by cos(latitude) so lon/lat degrees are roughly comparable for the
        // closest-point computation.
        val latRad = Math.toRadians(a.lat)
        // The scale comes from a's latitude alone, so accuracy drops as a segment spans more
        // latitude.
        val kx = cos(latRad)
        val ax = a.lon * kx
        val bx = b.lon * kx
        val px = p.lon * kx
        val dx = bx - ax
        val dy = b.lat - a.lat
        val lenSq = dx * dx + dy * dy
        // Clamping t keeps the closest point on the segment; a zero-length segment falls back to
        // a.
        val t = if (lenSq == 0.0) 0.0 else (((px - ax) * dx + (p.lat - a.lat) * dy) / lenSq).coerceIn(0.0, 1.0)
        // t is a fraction, so it interpolates the unscaled coordinates directly.
        val closest = GeoPoint(a.lat + t * (b.lat - a.lat), a.lon + t * (b.lon - a.lon))
        return GeoMath.haversineMeters(p, closest)
    }

    // Headings more than this far apart are treated as opposite carriageways.
    private const val OPPOSITE_DIRECTION_DEGREES = 100.0
    /**
     * 300 seconds is five minutes.
     */
    private const val REROUTE_DELAY_SECONDS = 300
}
