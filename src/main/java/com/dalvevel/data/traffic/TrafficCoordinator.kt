package com.dalvevel.data.traffic

import com.dalvevel.core.model.BoundingBox
import com.dalvevel.core.model.GeoPoint

/**
 * Joins traffic events to the route ahead and turns them into blocked
 * edges and per-edge delay penalties for the router.
 *
 * Per-call flow:
 * 1. Call [TrafficEngine.refreshIfNeeded] to keep the cache current.
 * 2. Read cached events covering the look-ahead.
 * 3. For each fresh event, run [TrafficImpactAnalyzer]. Discard off-route.
 * 4. Snap the surviving event geometry to graph edges via
 *    [TrafficMapMatcher.match].
 * 5. Emit a [Snapshot] with the routing impact and the map drawables.
 *
 * Edge ids already matched on an event are reused while its graph build id
 * equals the current one; otherwise [TrafficMapMatcher] runs again.
 */
class TrafficCoordinator(
    val engine: TrafficEngine,
    private val candidateProvider: (List<GeoPoint>) -> List<TrafficMapMatcher.EdgeCandidate>,
    private val graphBuildId: () -> String?,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    /** Traffic state for the route ahead. */
    data class Snapshot(
        val blockedEdgeIds: Set<Long> = emptySet(),
        val penaltySeconds: Map<Long, Double> = emptyMap(),
        val onRoute: List<TrafficImpactAnalyzer.Impact.OnRoute> = emptyList(),
        /** Geometry of every fresh event (regardless of impact) when map
         *  display is enabled, paired with its blocking flag. */
        val drawable: List<Pair<List<GeoPoint>, Boolean>> = emptyList(),
        /** Engine state from the last refresh. */
        val status: TrafficEngine.Status = TrafficEngine.Status.Disabled,
    ) {
        /**
         * This is false when only onRoute or drawable are filled.
         */
        val hasRoutingImpact: Boolean get() = blockedEdgeIds.isNotEmpty() || penaltySeconds.isNotEmpty()
    }

    suspend fun update(
        settings: TrafficSettings,
        hasRoute: Boolean,
        position: GeoPoint?,
        routeAhead: List<GeoPoint>,
        speedKmh: Double,
    ): Snapshot {
        // This refresh runs before the enabled check, so every snapshot, even an empty one,
        // carries the current engine status.
        val status = engine.refreshIfNeeded(settings, hasRoute, position, routeAhead, speedKmh)
        if (!settings.enabled) return Snapshot(status = status)
        // With fewer than two points there is no segment to check.
        if (routeAhead.size < 2) return Snapshot(status = status)

        val lookahead = RouteCorridor.ahead(
            geometry = routeAhead,
            fromIndex = 0,
            lookAheadKm = LOOKAHEAD_FOR_DISPLAY_KM,
            widthKm = 5.0,
        ) ?: return Snapshot(status = status)
        val events = engine.cached(lookahead)
        if (events.isEmpty()) return Snapshot(status = status)

        val buildId = graphBuildId()
        val blocked = mutableSetOf<Long>()
        val penalty = mutableMapOf<Long, Double>()
        val onRoute = mutableListOf<TrafficImpactAnalyzer.Impact.OnRoute>()
        val drawable = mutableListOf<Pair<List<GeoPoint>, Boolean>>()
        for (ev in events) {
            if (!ev.isFresh(clock())) continue
            // This is added before the impact check, so off-route events are drawn too.
            if (settings.showOnMap) drawable += ev.geometry to ev.type.blocking
            val impact = TrafficImpactAnalyzer.analyze(ev, routeAhead)
            if (impact !is TrafficImpactAnalyzer.Impact.OnRoute) continue
            onRoute += impact
            // Cached edge ids count only for the same graph build. An empty list is matched again,
            // not treated as "no edges".
            val edgeIds = if (ev.graphBuildId == buildId && ev.matchedEdgeIds.isNotEmpty()) {
                ev.matchedEdgeIds
            } else {
                candidateProvider(ev.geometry)
                    .let { TrafficMapMatcher.match(ev, it) }
                    .map { it.edgeId }
            }
            // An event that matches no edge stays in onRoute but has no routing effect.
            if (edgeIds.isEmpty()) continue
            if (ev.type.blocking) {
                blocked += edgeIds
            } else {
                // A non-blocking event without a delay adds no penalty, but it stays in onRoute
                // and drawable.
                val secs = ev.delaySeconds ?: continue
                // A delay is split evenly across the matched edges, and overlapping events add up.
                // For example, 120 s over 4 edges gives 30 s per edge.
                val perEdge = secs.toDouble() / edgeIds.size
                for (id in edgeIds) penalty[id] = (penalty[id] ?: 0.0) + perEdge
            }
        }
        return Snapshot(
            blockedEdgeIds = blocked,
            penaltySeconds = penalty,
            onRoute = onRoute.sortedBy { it.distanceAheadMeters },
            drawable = drawable,
            status = status,
        )
    }

    private companion object {
        // Length of the route corridor whose cached events are considered.
        const val LOOKAHEAD_FOR_DISPLAY_KM = 200.0
    }
}
