/*
 * Immutable snapshot of navigation state; its defaults describe an inactive session with no route,
 * no engine update and zero speed.
 */
package com.dalvevel.feature.navigation

import com.dalvevel.core.model.RouteResult

data class NavigationUiState(
    val active: Boolean = false,
    val route: RouteResult? = null,
    val update: NavigationEngine.NavigationUpdate? = null,
    val rerouting: Boolean = false,
    val message: String? = null,
    val simulating: Boolean = false,
    val bearingDegrees: Float? = null,
    val speedKmh: Double = 0.0,
)
