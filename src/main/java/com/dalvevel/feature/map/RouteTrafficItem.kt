/*
 * One traffic event on a route, with its position, delay and blocking flag.
 */
package com.dalvevel.feature.map

data class RouteTrafficItem(
    val title: String,
    val distanceFromStartMeters: Double,
    val delaySeconds: Int,
    val blocking: Boolean,
    val roadRef: String? = null,
    val description: String? = null,
)
