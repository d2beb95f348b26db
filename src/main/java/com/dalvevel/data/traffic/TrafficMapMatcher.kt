/*
 * Decides which road edges a traffic event refers to by scoring each candidate edge and keeping
 * only confident ones. match first drops candidates beyond the distance limit, measured by
 * geometryDistance through distanceToSegment. It then sums weighted terms for proximity,
 * normalized ref and name agreement, heading, and shape parallelism, the last two built from
 * bearing and angleDifference. Survivors must clear an absolute minimum and a cutoff relative to
 * the best score; the object holds no state, so calls are independent.
 */
package com.dalvevel.data.traffic

import com.dalvevel.core.common.GeoMath
import com.dalvevel.core.model.GeoPoint
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Pure map matching: which edges does a traffic event refer to? Combines a
 * geometric score with road-reference and name agreement - deliberately
 * conservative so events that match no edge with enough confidence are left
 * unmatched rather than guessed.
 */
object TrafficMapMatcher {

    /** An edge candidate the matcher scores an event against. */
    interface EdgeCandidate {
        val id: Long
        val name: String?
        val ref: String?
        val roadClass: Int
        /**
         * Must have at least two points to be scored, because match skips shorter geometries.
         */
        val geometry: List<GeoPoint>
    }

    data class Match(val edgeId: Long, val score: Double)

    /**
     * The weights sum to at most 1.3, and the ref and direction terms can also subtract their
     * weight, so a score can go negative. Example: an edge 10 m away with a 40 m limit gets (1 -
     * 0.25) * 0.5 = 0.375, which is below the default 0.5 minimum unless a ref, name or shape term
     * adds to it.
     */
    private const val WEIGHT_DISTANCE = 0.5
    private const val WEIGHT_REF = 0.3
    private const val WEIGHT_NAME = 0.15
    private const val WEIGHT_DIRECTION = 0.2
    private const val WEIGHT_SHAPE = 0.15
    private const val RELATIVE_CUTOFF = 0.75
    /**
     * A heading between 45 and 135 degrees off the edge adds nothing and subtracts nothing.
     */
    private const val SAME_DIRECTION_DEGREES = 45.0
    private const val OPPOSITE_DIRECTION_DEGREES = 135.0
    /**
     * Shape counts as parallel within 30 degrees of either orientation, which means below 30 or
     * above 150 degrees.
     */
    private const val PARALLEL_DEGREES = 30.0

    /**
     * Scores [candidates] against [event]. Returns every candidate whose score is
     * at least [minimumScore] and at least 75% of the best score, best first - so
     * a clear winner keeps only near misses, while an ambiguous set keeps all of them.
     */
    fun match(
        event: TrafficEvent,
        candidates: List<EdgeCandidate>,
        maxDistanceMeters: Double = 40.0,
        minimumScore: Double = 0.5,
    ): List<Match> {
        if (event.geometry.isEmpty()) return emptyList()
        val eventRef = normalizeRef(event.roadRef)
        val eventName = normalizeName(event.roadName)

        val scored = candidates.mapNotNull { candidate ->
            if (candidate.geometry.size < 2) return@mapNotNull null
            // A single-point event still works here, because each event point is measured against
            // every edge segment.
            val distance = geometryDistance(event.geometry, candidate.geometry)
            if (distance > maxDistanceMeters) return@mapNotNull null

            // Proximity: 1 at distance 0, falling to 0 at the cut-off.
            var score = (1.0 - distance / maxDistanceMeters) * WEIGHT_DISTANCE

            // Road reference: exact agreement is strong, disagreement is a penalty.
            val candidateRef = normalizeRef(candidate.ref)
            // The ref term applies only when both sides still have a ref after normalization, so a
            // missing ref neither helps nor hurts.
            if (eventRef != null && candidateRef != null) {
                score += if (eventRef == candidateRef) WEIGHT_REF else -WEIGHT_REF
            }

            // Name: exact agreement only.
            val candidateName = normalizeName(candidate.name)
            if (eventName != null && candidateName != null && eventName == candidateName) {
                score += WEIGHT_NAME
            }

            // Direction: only a clear signal - an event heading agreeing with or
            // opposing the edge's drawn direction.
            event.directionDegrees?.let { direction ->
                val edgeBearing = bearing(candidate.geometry.first(), candidate.geometry.last())
                // Uses the edge's straight first-to-last bearing, not the bearings of its
                // individual segments.
                val difference = angleDifference(direction, edgeBearing)
                when {
                    difference < SAME_DIRECTION_DEGREES -> score += WEIGHT_DIRECTION
                    difference > OPPOSITE_DIRECTION_DEGREES -> score -= WEIGHT_DIRECTION
                }
            }

            // Shape: how parallel the event's extent is to the edge's.
            if (event.geometry.size >= 2) {
                // A one-point event has no extent, so it never gets the shape bonus. Unlike the
                // direction term, an edge drawn the opposite way still counts as parallel.
                val eventBearing = bearing(event.geometry.first(), event.geometry.last())
                val edgeBearing = bearing(candidate.geometry.first(), candidate.geometry.last())
                val shapeDifference = angleDifference(eventBearing, edgeBearing)
                if (shapeDifference < PARALLEL_DEGREES || shapeDifference > 180 - PARALLEL_DEGREES) {
                    score += WEIGHT_SHAPE
                }
            }

            Match(candidate.id, score)
        }
            .filter { it.score >= minimumScore }
        // This check guards maxOf, which throws on an empty list.
        if (scored.isEmpty()) return emptyList()

        val best = scored.maxOf { it.score }
        return scored.filter { it.score >= best * RELATIVE_CUTOFF }.sortedByDescending { it.score }
    }

    /** The shortest distance in meters between two geometries (polylines). */
    internal fun geometryDistance(a: List<GeoPoint>, b: List<GeoPoint>): Double {
        // Measures each point of a against each segment of b, so a point-only a works, but a b
        // with fewer than two points leaves the result at MAX_VALUE.
        var minimum = Double.MAX_VALUE
        for (pointA in a) {
            for (segmentIndex in 1 until b.size) {
                val d = distanceToSegment(pointA, b[segmentIndex - 1], b[segmentIndex])
                if (d < minimum) minimum = d
            }
        }
        return minimum
    }

    /** Uppercases, strips everything but letters and digits, then a leading `DK` and a leading `DW`. */
    internal fun normalizeRef(ref: String?): String? {
        if (ref == null || ref.isBlank()) return null
        // Example: "dk-7" becomes "DK7" and then "7", so it matches a plain "7".
        val cleaned = ref.uppercase().replace(Regex("[^A-Z0-9]"), "")
            .removePrefix("DK").removePrefix("DW")
        return cleaned.ifBlank { null }
    }

    /** Lowercases and collapses whitespace. */
    internal fun normalizeName(name: String?): String? {
        if (name == null || name.isBlank()) return null
        return name.lowercase().replace(Regex("\\s+"), " ").trim().ifBlank { null }
    }

    /** Initial bearing in degrees (0 = north), from [from] to [to]. */
    private fun bearing(from: GeoPoint, to: GeoPoint): Double {
        val lat1 = Math.toRadians(from.lat)
        val lat2 = Math.toRadians(to.lat)
        val dLon = Math.toRadians(to.lon - from.lon)
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        // atan2 yields -180 to 180 degrees, and adding 360 before taking the remainder maps that
        // into 0 to 360.
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }

    /** The smallest angle in degrees between two bearings. */
    private fun angleDifference(a: Double, b: Double): Double {
        // Example: bearings 350 and 10 give a difference of 340, which is folded to 20.
        val diff = abs(a - b) % 360.0
        return if (diff > 180.0) 360.0 - diff else diff
    }

    /** Distance in meters from [p] to the segment a - b (equirectangular). */
    private fun distanceToSegment(p: GeoPoint, a: GeoPoint, b: GeoPoint): Double {
        // Projects onto a flat plane where longitude is scaled by the cosine of a's latitude, so
        // near a a degree of longitude and a degree of latitude have comparable length.
        val cosLat = cos(Math.toRadians(a.lat))
        fun x(pt: GeoPoint) = pt.lon * cosLat
        fun y(pt: GeoPoint) = pt.lat
        val ax = x(a); val ay = y(a); val bx = x(b); val by = y(b); val px = x(p); val py = y(p)
        val dx = bx - ax
        val dy = by - ay
        val lenSq = dx * dx + dy * dy
        // t is the projection parameter clamped to 0 at a and 1 at b, and a zero-length segment
        // uses a itself.
        val t = if (lenSq == 0.0) 0.0 else (((px - ax) * dx + (py - ay) * dy) / lenSq).coerceIn(0.0, 1.0)
        // The nearest point is interpolated in plain lat and lon, then measured with haversine to
        // give the returned meters.
        val nearest = GeoPoint(a.lat + t * (b.lat - a.lat), a.lon + t * (b.lon - a.lon))
        return GeoMath.haversineMeters(p, nearest)
    }
}
