package com.dalvevel.data.routing.graph

import com.dalvevel.core.model.RoutingProfile

/**
 * Wariant kosztu rozumiejący skróty: krawędź skrótu traktuje jako sumę
 * swoich krawędzi-składników z `via` — blokada dowolnego składnika blokuje
 * skrót, kary się sumują i są liczone proporcjonalnie do fragmentu.
 * Blokady/kary są po id krawędzi fizycznej; id samego skrótu nie jest
 * sprawdzane.
 */
internal class TrafficEdgeCost(
    private val delegate: EdgeCost = BaseEdgeCost,
    private val blockedEdgeIds: Set<Long> = emptySet(),
    /** edgeId → dodatkowe sekundy kary. */
    private val penaltySeconds: Map<Long, Double> = emptyMap(),
) : EdgeCost {

    override fun seconds(profile: RoutingProfile, edge: GraphEdge, fraction: Double, forward: Boolean): Double {
        val base = delegate.seconds(profile, edge, fraction, forward)
        val penalty = if (edge.isShortcut) {
            // Shortcut penalties are summed over all components and scaled by fraction: penalties
            // 30 s and 10 s at fraction 0.5 add 20 s. A zero sum returns the base cost.
            edge.via.sumOf { penaltySeconds[it] ?: 0.0 }.takeIf { it != 0.0 } ?: return base
        } else {
            penaltySeconds[edge.id] ?: return base
        }
        return base + penalty * fraction
    }

    override fun blocked(edge: GraphEdge): Boolean = when {
        // With nothing blocked the shortcut's components are never scanned.
        blockedEdgeIds.isEmpty() -> false
        edge.isShortcut -> edge.via.any { it in blockedEdgeIds }
        else -> edge.id in blockedEdgeIds
    }

    val isEmpty: Boolean get() = blockedEdgeIds.isEmpty() && penaltySeconds.isEmpty()
}
