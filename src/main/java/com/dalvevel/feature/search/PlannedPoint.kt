package com.dalvevel.feature.search

import com.dalvevel.core.model.GeoPoint

/**
 * A start or destination picked in the route planner: a place or POI hit (its id), or a point
 * with no id such as a dropped pin.
 */
data class PlannedPoint(
    val id: Long? = null,
    val lat: Double,
    val lon: Double,
    val label: String,
) {
    val position: GeoPoint
        get() = GeoPoint(lat, lon)
}
