package com.dalvevel.core.model

/**
 * One route step with its instruction, position, distance and duration.
 */
data class Maneuver(
    val type: ManeuverType,
    val instruction: String,
    val streetName: String?,
    /** Location of the maneuver along the route. */
    val position: GeoPoint,
    val distanceMeters: Double,
    val durationSeconds: Double,
)
