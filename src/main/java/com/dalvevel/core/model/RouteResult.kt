/*
 * Carries a computed route's totals, point geometry, maneuvers, bounding box and profile.
 */
package com.dalvevel.core.model

/**
 * Ascent and descent default to 0.0 when not given.
 */
data class RouteResult(
    val distanceMeters: Double,
    val durationSeconds: Double,
    val geometry: List<GeoPoint>,
    val maneuvers: List<Maneuver>,
    val boundingBox: BoundingBox,
    val ascentMeters: Double = 0.0,
    val descentMeters: Double = 0.0,
    val profile: RoutingProfile,
)
