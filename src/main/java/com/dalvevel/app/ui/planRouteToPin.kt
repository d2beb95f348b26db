/*
 * Routes from the current location fix to a dropped pin and times the routing call. It then writes
 * the route, destination and status text into the caller's Compose states, and clears the pin on
 * success.
 */
package com.dalvevel.app.ui

import androidx.compose.runtime.MutableState
import com.dalvevel.app.AppContainer
import com.dalvevel.core.location.LocationState
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.RouteRequest
import com.dalvevel.core.model.RouteResult
import com.dalvevel.core.model.RoutingOutcome

internal suspend fun planRouteToPin(
    container: AppContainer,
    fix: LocationState, pin: Pair<GeoPoint, String>, statusMessage: MutableState<String?>, plannedRoute: MutableState<RouteResult?>, routePlanned: MutableState<Boolean>, routeDestination: MutableState<GeoPoint?>, droppedPin: MutableState<Pair<GeoPoint, String>?>,
) {
    statusMessage.value = "Liczenie trasy…"
    val t0 = System.currentTimeMillis()
    // The caller must pass a LocationState.Fix, because any other state makes this cast throw.
    val outcome = container.routingEngine.route(RouteRequest((fix as LocationState.Fix).position, pin.first))
    // Elapsed wall-clock seconds, for example 1234 ms gives 1.234, which is shown as 1.2.
    val seconds = (System.currentTimeMillis() - t0) / 1000.0
    when (outcome) {
        is RoutingOutcome.Success -> {
            plannedRoute.value = outcome.route
            routePlanned.value = false
            routeDestination.value = pin.first
            // Only success removes the pin, while the failure branches leave it and the earlier
            // route in place.
            droppedPin.value = null
            statusMessage.value = "Trasa wyznaczona w %.1f s".format(seconds)
        }
        is RoutingOutcome.NoRouteFound -> statusMessage.value = "Nie znaleziono trasy: ${outcome.reason}"
        is RoutingOutcome.Unavailable -> statusMessage.value = outcome.reason
        is RoutingOutcome.Error -> statusMessage.value = outcome.message
    }
}
