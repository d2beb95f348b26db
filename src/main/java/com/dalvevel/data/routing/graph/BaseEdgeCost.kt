package com.dalvevel.data.routing.graph

import com.dalvevel.core.model.RoutingProfile

/**
 * Podstawowy koszt luku: czas przejazdu wyliczany przez [Costing].
 */
object BaseEdgeCost : EdgeCost {
    /** Deleguje do [Costing.costSeconds]. */
    override fun seconds(
        profile: RoutingProfile,
        edge: GraphEdge,
        fraction: Double,
        forward: Boolean,
    ): Double = Costing.costSeconds(profile, edge, fraction, forward)
}
