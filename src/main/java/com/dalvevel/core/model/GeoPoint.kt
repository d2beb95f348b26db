package com.dalvevel.core.model

import java.util.Locale

/** A WGS84 position in degrees. */
data class GeoPoint(
    val lat: Double,
    val lon: Double,
) {
    /** "lat, lon" at five decimals, with a dot as decimal separator whatever the locale. */
    fun formatCoordinate(): String = String.format(Locale.ROOT, "%.5f, %.5f", lat, lon)
}
