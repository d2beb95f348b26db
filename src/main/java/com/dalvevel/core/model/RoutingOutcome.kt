/*
 * Models every possible result of a routing attempt as one sealed case.
 */
package com.dalvevel.core.model

sealed interface RoutingOutcome {
    /**
     * Only this case carries a route.
     */
    data class Success(val route: RouteResult) : RoutingOutcome
    data class Unavailable(val reason: String) : RoutingOutcome
    data class NoRouteFound(val reason: String) : RoutingOutcome
    data class Error(val message: String) : RoutingOutcome
}
