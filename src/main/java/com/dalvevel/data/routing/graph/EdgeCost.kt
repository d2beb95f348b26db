package com.dalvevel.data.routing.graph

import com.dalvevel.core.model.RoutingProfile

/**
 * Koszt przejazdu luku uzywany przez wyszukiwanie trasy.
 */
interface EdgeCost {
    /** Czas przejazdu [fraction] luku w sekundach. */
    fun seconds(
        profile: RoutingProfile,
        edge: GraphEdge,
        fraction: Double = 1.0,
        forward: Boolean = true,
    ): Double

    /** Czy luk jest calkowicie wylaczony. Domyslnie: nie. */
    fun blocked(edge: GraphEdge): Boolean = false
}
