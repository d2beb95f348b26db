package com.dalvevel.data.routing

import com.dalvevel.core.model.RouteRequest
import com.dalvevel.core.model.RoutingOutcome

/** What the rest of the app depends on for routing. */
interface RoutingEngine {
    suspend fun isReady(): Boolean
    /**
     * Failures arrive as RoutingOutcome variants rather than a nullable result.
     */
    suspend fun route(request: RouteRequest): RoutingOutcome
}
