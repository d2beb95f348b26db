package com.dalvevel.feature.map

import com.dalvevel.core.model.GeoPoint

/**
 * A one-shot camera request. [id] tells apart requests with the same point and zoom.
 */
data class FocusTarget(
    val point: GeoPoint,
    val zoom: Double,
    val id: Long,
)
