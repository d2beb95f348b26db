/*
 * Plans a route from the device's last known GPS fix, through one stop, to a destination, and
 * returns it as a Kotlin Result. Each routing outcome other than success becomes an
 * IllegalStateException carrying the engine's reason or message.
 */
package com.dalvevel.app

import com.dalvevel.core.location.LocationRepository
import com.dalvevel.core.location.LocationState
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.RouteRequest
import com.dalvevel.core.model.RouteResult
import com.dalvevel.core.model.RoutingOutcome
import com.dalvevel.data.routing.RoutingEngine
import com.dalvevel.feature.search.PlannedPoint

/** Trasa z przystankiem: od ostatniej pozycji GPS przez [PlannedPoint] do celu. */
class RoutePlanner(
    private val routingEngine: RoutingEngine,
    private val locationRepository: LocationRepository,
) {
    suspend fun planVia(stop: PlannedPoint, destination: GeoPoint): Result<RouteResult> {
        // Only a Fix counts as a start. Any other location state fails at once, without calling
        // the routing engine.
        val start = (locationRepository.lastKnownLocation() as? LocationState.Fix)?.position
            ?: return Result.failure(IllegalStateException("Brak pozycji GPS — nie można wyznaczyć trasy"))
        // The stop is the only via point, so the request reads start, stop, destination.
        return when (val outcome = routingEngine.route(RouteRequest(start, destination, via = listOf(stop.position)))) {
            is RoutingOutcome.Success -> Result.success(outcome.route)
            is RoutingOutcome.NoRouteFound -> Result.failure(IllegalStateException("Nie znaleziono trasy: ${outcome.reason}"))
            is RoutingOutcome.Unavailable -> Result.failure(IllegalStateException(outcome.reason))
            is RoutingOutcome.Error -> Result.failure(IllegalStateException(outcome.message))
        }
    }
}
