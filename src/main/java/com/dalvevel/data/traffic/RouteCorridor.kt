package com.dalvevel.data.traffic

import com.dalvevel.core.common.GeoMath
import com.dalvevel.core.model.BoundingBox
import com.dalvevel.core.model.GeoPoint
import kotlin.math.cos

/**
 * Pure geometry helpers for the stretch of the active route ahead of the driver.
 */
object RouteCorridor {

    /**
     * Bounding box of the route stretch just ahead of [fromIndex] (inclusive),
     * covering [lookAheadKm] of driving and inflated by [widthKm] on every
     * side. Null when the geometry is empty.
     */
    fun ahead(
        geometry: List<GeoPoint>,
        fromIndex: Int,
        lookAheadKm: Double,
        widthKm: Double,
    ): BoundingBox? {
        val slice = sliceAhead(geometry, fromIndex, lookAheadKm)
        if (slice.isEmpty()) return null

        // Use -MAX_VALUE rather than Double.MIN_VALUE, which is the smallest positive value and
        // would break for negative coordinates.
        var minLat = Double.MAX_VALUE
        var maxLat = -Double.MAX_VALUE
        var minLon = Double.MAX_VALUE
        var maxLon = -Double.MAX_VALUE
        for (p in slice) {
            if (p.lat < minLat) minLat = p.lat
            if (p.lat > maxLat) maxLat = p.lat
            if (p.lon < minLon) minLon = p.lon
            if (p.lon > maxLon) maxLon = p.lon
        }

        // Inflate by the corridor width, converting km to degrees (~111.32 km per degree;
        // longitude degrees shrink with the cosine of the latitude).
        val latMargin = widthKm / 111.32
        val midLatRad = Math.toRadians((minLat + maxLat) / 2.0)
        // The floor on the cosine keeps the longitude margin finite near the poles. At 60°
        // latitude cos is 0.5, so a 1 km width adds about 0.018° of longitude against 0.009° of
        // latitude.
        val lonMargin = widthKm / (111.32 * cos(midLatRad).coerceAtLeast(0.01))

        return BoundingBox(
            minLat - latMargin,
            minLon - lonMargin,
            maxLat + latMargin,
            maxLon + lonMargin,
        )
    }

    /**
     * Slice of [geometry] starting at [fromIndex] and extending [lookAheadKm]
     * along the track. Never empty unless the geometry itself is.
     */
    fun sliceAhead(geometry: List<GeoPoint>, fromIndex: Int, lookAheadKm: Double): List<GeoPoint> {
        if (geometry.isEmpty()) return emptyList()
        // An out-of-range index is clamped, so the slice always holds at least the start point.
        val start = fromIndex.coerceIn(0, geometry.lastIndex)
        val budgetMeters = lookAheadKm * 1000.0
        val out = ArrayList<GeoPoint>()
        out.add(geometry[start])
        var travelled = 0.0
        for (i in start + 1..geometry.lastIndex) {
            travelled += GeoMath.haversineMeters(geometry[i - 1], geometry[i])
            out.add(geometry[i])
            // The check runs after adding, so the slice ends on the first point at or past the
            // budget. A zero budget still yields the start point plus the next one.
            if (travelled >= budgetMeters) break
        }
        return out
    }

    /** Index of the geometry point nearest [position] (linear scan). */
    fun nearestIndex(geometry: List<GeoPoint>, position: GeoPoint): Int {
        var best = 0
        var bestMeters = Double.MAX_VALUE
        for (i in geometry.indices) {
            val meters = GeoMath.haversineMeters(geometry[i], position)
            // The strict comparison keeps the earliest index on ties. Empty geometry returns 0.
            if (meters < bestMeters) {
                bestMeters = meters
                best = i
            }
        }
        return best
    }
}
