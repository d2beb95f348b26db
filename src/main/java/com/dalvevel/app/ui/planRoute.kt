package com.dalvevel.app.ui

import androidx.compose.runtime.MutableState
import com.dalvevel.app.AppContainer
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.RouteRequest
import com.dalvevel.core.model.RouteResult
import com.dalvevel.core.model.RoutingOutcome
import com.dalvevel.core.model.RoutingProfile
import com.dalvevel.feature.search.PlannedPoint

internal suspend fun planRoute(
    container: AppContainer,
    from: GeoPoint, destination: PlannedPoint, profile: RoutingProfile, start: PlannedPoint?, statusMessage: MutableState<String?>, plannedRoute: MutableState<RouteResult?>, routeDestination: MutableState<GeoPoint?>, routePlanned: MutableState<Boolean>, currentTab: MutableState<WhereTab>,
) {
    statusMessage.value = "Liczenie trasy…"
    // The route uses the requested profile; on failure the route, destination and tab keep their
    // previous values.
    when (val outcome = container.routingEngine.route(RouteRequest(from, destination.position, profile = profile))) {
        is RoutingOutcome.Success -> {
            plannedRoute.value = outcome.route
            routeDestination.value = destination.position
            // The route goes into the history while it is on, as searches and viewed places do.
            if (container.historyEnabled) {
                runCatching { container.userDatabase.addHistory(KIND_ROUTE, null, null, destination.label, destination.position) }
            }
            // The route counts as planned only when an explicit start point was given.
            routePlanned.value = start != null
            // A null message clears the "computing route" text set above.
            statusMessage.value = null
            // Switch to the map tab once the route is ready.
            currentTab.value = WhereTab.MAP
        }
        is RoutingOutcome.NoRouteFound -> statusMessage.value = "Nie znaleziono trasy: ${outcome.reason}"
        is RoutingOutcome.Unavailable -> statusMessage.value = outcome.reason
        is RoutingOutcome.Error -> statusMessage.value = outcome.message
    }
}
