package com.dalvevel.core.common

import com.dalvevel.core.model.BoundingBox
import com.dalvevel.core.model.GeoPoint
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object GeoMath {
    const val EARTH_RADIUS_METERS = 6_371_008.8

    /** Great-circle distance in meters between two points (Haversine). */
    fun haversineMeters(
        a: GeoPoint,
        b: GeoPoint,
    ): Double {
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val sinLat = sin(dLat / 2)
        val sinLon = sin(dLon / 2)
        val h = sinLat * sinLat + cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sinLon * sinLon
        // minOf caps sqrt(h) at 1. Rounding can push h slightly above 1 for near-antipodal points,
        // and asin of a value over 1 is NaN.
        return 2 * EARTH_RADIUS_METERS * asin(minOf(1.0, sqrt(h)))
    }

    /**
     * Approximate bounding box around [center] with the given radius in meters.
     * Latitude degrees are ~111 km; a degree of longitude shrinks by cos(lat).
     * Clamps to valid coordinate ranges.
     */
    fun boundingBoxAround(
        center: GeoPoint,
        radiusMeters: Double,
    ): BoundingBox {
        require(radiusMeters >= 0) { "radius must be >= 0" }
        // Example: 1000 m gives dLat ≈ 0.008993°. At lat 60, cosLat is 0.5, so dLon ≈ 0.017986°.
        val dLat = Math.toDegrees(radiusMeters / EARTH_RADIUS_METERS)
        val cosLat = cos(Math.toRadians(center.lat))
        // Near the poles cos(lat) -> 0; clamp to avoid Inf/NaN and cover all longitudes.
        val dLon =
            if (cosLat < 1e-6) {
                180.0
            } else {
                Math.toDegrees(radiusMeters / (EARTH_RADIUS_METERS * cosLat))
            }
        return BoundingBox(
            minLat = maxOf(-90.0, center.lat - dLat),
            minLon = maxOf(-180.0, center.lon - dLon),
            maxLat = minOf(90.0, center.lat + dLat),
            maxLon = minOf(180.0, center.lon + dLon),
        )
    }

    /** Human-readable distance: "850 m", "1,4 km", "12 km". */
    fun formatDistance(meters: Double): String =
        when {
            // Truncates rather than rounds, so 999.9 m shows as "999 m".
            meters < 1_000 -> "${meters.toInt()} m"
            meters < 10_000 -> {
                val km = meters / 1_000
                // Also truncates: 1490 m gives "1,4 km" and 9999 m gives "9,9 km".
                val rounded = (10 * km).toInt() / 10.0
                // Whole kilometres are shown without a decimal part.
                if (rounded == rounded.toInt().toDouble()) {
                    "${rounded.toInt()} km"
                } else {
                    "${rounded.toString().replace('.', ',')} km"
                }
            }
            else -> "${(meters / 1_000).toInt()} km"
        }
}
