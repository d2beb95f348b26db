/*
 * Describes a route query from start to destination through optional via points.
 */
package com.dalvevel.core.model

/**
 * By default it uses the car profile and avoids nothing.
 */
data class RouteRequest(
    val start: GeoPoint,
    val destination: GeoPoint,
    val via: List<GeoPoint> = emptyList(),
    val profile: RoutingProfile = RoutingProfile.CAR,
    val avoidTolls: Boolean = false,
    val avoidFerries: Boolean = false,
    val avoidMotorways: Boolean = false,
)
