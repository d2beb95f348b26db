/*
 * Finds the quickest route between two coordinates over a graph of edges, using A* driven by
 * travel seconds. route runs up to three search attempts that share one wall-clock deadline. It
 * widens the number of snap candidates and finally drops the hierarchy restriction, and it stops
 * at the first attempt whose result is not NoPath. Each search snaps both ends onto nearby edges,
 * seeds the queue from a virtual start with partial-edge costs, and settles nodes until the best
 * goal cost cannot be beaten. It then walks the predecessor map back, expands shortcut edges into
 * their parts and assembles geometry, length, duration and climb from the steps.
 */
package com.dalvevel.data.routing.graph

import com.dalvevel.core.common.GeoMath.haversineMeters
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.RoutingProfile
import java.util.PriorityQueue
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * A* over the routing graph using a haversine heuristic scaled by the fastest
 * speed the profile permits.
 *
 * - long non-walking routes first try a hierarchy-lite search that uses only
 *   shortcuts/backbone roads away from the route endpoints, with fallback to
 *   full A*
 * - configurable snap tolerance plus multiple nearby edge candidates
 * - approach-time penalty for the distance to the snapped edge
 * - a virtual source so paths that start or end mid-edge are charged only for
 *   the part of the edge actually travelled
 * - bounded search budgets via node expansions *and* wall-clock budget
 */
class AStarRouter(
    val graph: GraphSource,
    private val cost: EdgeCost = BaseEdgeCost,
) {

    /**
     * Outcome of route. TimedOut is returned both when the deadline passes and when the expansion
     * cap is hit before any goal is reached, so it says nothing about whether a path exists.
     */
    sealed interface Result {
        data class Found(val path: RoutePath) : Result
        data object StartNotFound : Result
        data object DestinationNotFound : Result
        data object NoPath : Result
        data class TimedOut(val expandedNodes: Int, val elapsedMs: Long) : Result
    }

    /**
     * @param snapRadiusMeters snap radius for start/destination.
     * @param maxExpandedNodes cap on expansions before giving up.
     * @param budgetMillis wall-clock budget shared by all search attempts.
     */
    fun route(
        start: GeoPoint,
        destination: GeoPoint,
        profile: RoutingProfile,
        snapRadiusMeters: Double = 500.0,
        maxExpandedNodes: Int = 400_000,
        budgetMillis: Long = DEFAULT_BUDGET_MS,
    ): Result {
        val deadline = System.currentTimeMillis() + budgetMillis
        // Only straight-line distances above 25 km with a non-walking profile count as long; for
        // those the first two attempts restrict the search to the hierarchy.
        val long = haversineMeters(start, destination) > LONG_ROUTE_THRESHOLD_M && profile != RoutingProfile.WALK
        // Attempts run in order: a long route tries (1 candidate, hierarchy), (8, hierarchy), (8,
        // full graph); a short one tries (1, full), (8, full), so its second attempt only widens
        // snapping.
        val attempts = buildList {
            add(1 to long)
            add(SNAP_CANDIDATES to long)
            if (long) add(SNAP_CANDIDATES to false)
        }
        var last: Result = Result.NoPath
        for ((candidates, hier) in attempts) {
            val result = search(start, destination, profile, snapRadiusMeters, maxExpandedNodes, hier, candidates, deadline)
            // StartNotFound, DestinationNotFound, TimedOut and Found end the loop at once; only
            // NoPath moves on to the next attempt.
            if (result !is Result.NoPath) return result
            last = result
        }
        return last
    }

    private fun search(
        start: GeoPoint,
        destination: GeoPoint,
        profile: RoutingProfile,
        snapRadiusMeters: Double,
        maxExpandedNodes: Int,
        useHierarchy: Boolean,
        snapCandidates: Int,
        deadline: Long,
    ): Result {
        val startMs = System.currentTimeMillis()
        val starts = graph.nearestEdges(start, profile, snapRadiusMeters, snapCandidates)
        if (starts.isEmpty()) return Result.StartNotFound
        val ends = graph.nearestEdges(destination, profile, snapRadiusMeters, snapCandidates)
        if (ends.isEmpty()) return Result.DestinationNotFound

        // The first snap of each list is treated as the best one; it supplies the heuristic
        // target, the access circles and the same-edge check.
        val bestStart = starts.first()
        val bestEnd = ends.first()
        val destinationPoint = bestEnd.snappedPoint
        val startPoint = bestStart.snappedPoint
        // Converts km/h to m/s, e.g. 108 km/h gives 30 m/s, so straight-line metres divided by it
        // are a lower bound in seconds as long as no edge is traversed faster.
        val maxSpeedMs = Costing.maxSpeedKmh(profile) / 3.6
        // Inflating the heuristic above 1.0 makes the search expand fewer nodes, but the path
        // found is then not guaranteed to be the cheapest.
        val heuristicWeight = if (useHierarchy) LONG_ROUTE_HEURISTIC_WEIGHT else 1.0

        // When both ends snap to the same edge, a direct partial-edge path is returned; if that
        // direction is not allowed, the graph search below still runs.
        if (bestStart.edge.id == bestEnd.edge.id) {
            sameEdgeRoute(bestStart, bestEnd, profile)?.let { return Result.Found(it) }
        }

        // dist holds the best g per node, and prev holds the parent node and the edge step that
        // reached it. open may hold stale duplicates, which the settled set skips.
        val dist = HashMap<Long, Double>()
        val prev = HashMap<Long, Pair<Long, Step>>()
        val open = PriorityQueue<NodeState>(compareBy { it.f })
        val posCache = HashMap<Long, GeoPoint>()
        val startAccess = accessRadiusFor(startPoint)
        val destinationAccess = accessRadiusFor(destinationPoint)
        val usePrebuiltShortcuts = graph.hasShortcutLevel()

        // Each start snap seeds up to two nodes, each with the walking approach penalty added.
        // Heading forward reaches toNode after the remaining 1 - fraction of the edge; heading
        // backward reaches fromNode after fraction of it. Edge endpoint positions are cached so
        // those nodes get a heuristic.
        for (snap in starts) {
            snap.edge.geometry.firstOrNull()?.let { posCache.putIfAbsent(snap.edge.fromNode, it) }
            snap.edge.geometry.lastOrNull()?.let { posCache.putIfAbsent(snap.edge.toNode, it) }
            val localPenalty = approachPenalty(snap)
            if (snap.edge.allowsDirection(profile, true)) {
                seed(dist, prev, open, heuristicWeight, posCache, destinationPoint, maxSpeedMs, snap.edge.toNode,
                    localPenalty + cost.seconds(profile, snap.edge, fraction = 1.0 - snap.fraction, forward = true),
                    Step(snap.edge, true, snap.fraction, 1.0))
            }
            if (snap.edge.allowsDirection(profile, false)) {
                seed(dist, prev, open, heuristicWeight, posCache, destinationPoint, maxSpeedMs, snap.edge.fromNode,
                    localPenalty + cost.seconds(profile, snap.edge, fraction = snap.fraction, forward = false),
                    Step(snap.edge, false, snap.fraction, 0.0))
            }
        }
        if (open.isEmpty()) return Result.NoPath

        // End snaps mirror the start snaps: a node maps to the extra cost of leaving it along the
        // snapped edge up to the snapped fraction, keeping the cheapest when several snaps share a
        // node.
        val endSeeds = HashMap<Long, Pair<Double, Step>>()
        for (snap in ends) {
            val localPenalty = approachPenalty(snap)
            if (snap.edge.allowsDirection(profile, true)) {
                endSeeds.putGoal(snap.edge.fromNode,
                    localPenalty + cost.seconds(profile, snap.edge, fraction = snap.fraction, forward = true),
                    Step(snap.edge, true, 0.0, snap.fraction))
            }
            if (snap.edge.allowsDirection(profile, false)) {
                endSeeds.putGoal(snap.edge.toNode,
                    localPenalty + cost.seconds(profile, snap.edge, fraction = 1.0 - snap.fraction, forward = false),
                    Step(snap.edge, false, 1.0, snap.fraction))
            }
        }
        if (endSeeds.isEmpty()) return Result.NoPath

        val settled = HashSet<Long>()
        var bestGoalNode = -1L
        var bestTotal = Double.MAX_VALUE
        var iterations = 0

        while (open.isNotEmpty()) {
            val current = open.poll()
            // A node can be queued several times; only its first, cheapest pop is expanded.
            if (!settled.add(current.node)) continue
            // Breaking here still returns the best goal found so far, if there is one; without one
            // the search ran out of its budget (TimedOut), which says nothing of whether a path exists.
            if (++iterations > maxExpandedNodes) break
            // Reading the clock only every 2,048 expansions keeps the check cheap; this return
            // discards any goal already found.
            if (iterations % DEADLINE_CHECK_EVERY == 0 && System.currentTimeMillis() > deadline) {
                return Result.TimedOut(iterations, System.currentTimeMillis() - startMs)
            }

            // Reaching a node that begins a final partial edge records a complete candidate cost:
            // g plus that tail cost.
            endSeeds[current.node]?.let { termination ->
                val candidate = current.g + termination.first
                if (candidate < bestTotal) {
                    bestTotal = candidate
                    bestGoalNode = current.node
                }
            }
            // Once the cheapest queued f is no smaller than the best complete cost, no later pop
            // can improve it when the heuristic never overestimates.
            if (bestGoalNode != -1L && current.f >= bestTotal) break

            // In hierarchy mode, nodes within the access radius of either end use all edges plus
            // shortcuts. Elsewhere only prebuilt shortcuts are used, or backbone edges when the
            // graph has no shortcut level.
            val outgoing = if (!useHierarchy) {
                graph.edgesAt(current.node)
            } else if (nearEnds(posCache, startPoint, startAccess, destinationPoint, destinationAccess, current.node)) {
                graph.edgesAt(current.node) + graph.shortcutsAt(current.node)
            } else {
                if (usePrebuiltShortcuts) graph.shortcutsAt(current.node) else graph.backboneEdgesAt(current.node)
            }

            for (edge in outgoing) {
                val forward = edge.fromNode == current.node
                if (!edge.allowsDirection(profile, forward) || cost.blocked(edge)) continue
                val next = edge.otherNode(current.node)
                // A newly reached node's position is taken from the far end of the edge geometry,
                // so heuristic and nearEnds can use it without a graph lookup.
                if (!posCache.containsKey(next)) {
                    (if (forward) edge.geometry.lastOrNull() else edge.geometry.firstOrNull())?.let { posCache[next] = it }
                }
                if (next in settled) continue
                val total = current.g + cost.seconds(profile, edge, fraction = 1.0, forward = forward)
                val known = dist[next]
                if (known == null || total < known) {
                    dist[next] = total
                    // Interior edges are always travelled whole, from fraction 0 to 1 forward or
                    // from 1 to 0 backward.
                    prev[next] = current.node to Step(edge, forward, enterAt = if (forward) 0.0 else 1.0, exitAt = if (forward) 1.0 else 0.0)
                    val h = heuristic(posCache, destinationPoint, maxSpeedMs, next) * heuristicWeight
                    open.add(NodeState(next, total, total + h))
                }
            }
        }
        // With no goal, exceeding the expansion cap is reported as TimedOut; only an exhausted
        // queue means NoPath.
        if (bestGoalNode == -1L) {
            return if (iterations > maxExpandedNodes) Result.TimedOut(iterations, System.currentTimeMillis() - startMs) else Result.NoPath
        }

        val steps = ArrayDeque<Step>()
        var node = bestGoalNode
        // Follows parents back to the virtual start, so the first step is a seed's partial edge;
        // the goal's tail step is then appended.
        while (true) {
            val (parent, step) = prev[node] ?: return Result.NoPath
            steps.addFirst(step)
            if (parent == VIRTUAL_START) break
            node = parent
        }
        steps.addLast(endSeeds.getValue(bestGoalNode).second)
        return Result.Found(assemblePath(expandShortcuts(steps.toList()), profile))
    }

    // Node position from the cache, falling back to the graph and caching the result.
    private fun positionOf(posCache: HashMap<Long, GeoPoint>, node: Long): GeoPoint? =
        posCache[node] ?: graph.nodePosition(node)?.also { posCache[node] = it }

    private fun heuristic(posCache: HashMap<Long, GeoPoint>, dest: GeoPoint, maxSpeedMs: Double, node: Long): Double {
        // A node without a cached position gets 0, which stays a lower bound but gives no
        // guidance.
        val pos = posCache[node] ?: return 0.0
        return haversineMeters(pos, dest) / maxSpeedMs
    }

    private fun nearEnds(
        posCache: HashMap<Long, GeoPoint>,
        start: GeoPoint,
        startAccessMeters: Double,
        destination: GeoPoint,
        destinationAccessMeters: Double,
        node: Long,
    ): Boolean {
        // An unknown position counts as near, so the search falls back to full edges rather than
        // skipping local roads.
        val pos = posCache[node] ?: return true
        return haversineMeters(pos, start) <= startAccessMeters || haversineMeters(pos, destination) <= destinationAccessMeters
    }

    private fun seed(
        dist: HashMap<Long, Double>,
        prev: HashMap<Long, Pair<Long, Step>>,
        open: PriorityQueue<NodeState>,
        heuristicWeight: Double,
        posCache: HashMap<Long, GeoPoint>,
        dest: GeoPoint,
        maxSpeedMs: Double,
        node: Long,
        cost: Double,
        step: Step,
    ) {
        val known = dist[node]
        // Keeps only the cheapest seed per node; VIRTUAL_START as the parent marks where path
        // reconstruction stops.
        if (known == null || cost < known) {
            dist[node] = cost
            prev[node] = VIRTUAL_START to step
            open.add(NodeState(node, cost, cost + heuristic(posCache, dest, maxSpeedMs, node) * heuristicWeight))
        }
    }

    private fun HashMap<Long, Pair<Double, Step>>.putGoal(node: Long, cost: Double, step: Step) {
        val existing = this[node]
        if (existing == null || cost < existing.first) this[node] = cost to step
    }

    private fun expandShortcuts(steps: List<Step>): List<Step> {
        if (steps.none { it.edge.isShortcut }) return steps
        return buildList(steps.size * 4) {
            for (step in steps) {
                if (!step.edge.isShortcut) { add(step); continue }
                val parts = graph.expandShortcut(step.edge)
                // A shortcut whose expansion is empty, or whose part count differs from its via
                // list, is kept as a single step.
                if (parts.isEmpty() || parts.size != step.edge.via.size) { add(step); continue }
                // Parts are reversed for a backward traversal. Each part's direction is read from
                // whether it starts at the node just reached, so parts with mixed orientations
                // chain correctly.
                val ordered = if (step.forward) parts else parts.reversed()
                var entryNode = if (step.forward) step.edge.fromNode else step.edge.toNode
                for (part in ordered) {
                    val forward = part.fromNode == entryNode
                    add(Step(part, forward, enterAt = if (forward) 0.0 else 1.0, exitAt = if (forward) 1.0 else 0.0))
                    entryNode = part.otherNode(entryNode)
                }
            }
        }
    }

    private fun accessRadiusFor(point: GeoPoint): Double {
        // Without a backbone distance, the default 3 km is used. Otherwise the radius is 1.4 times
        // that distance plus 500 m, clamped to 3–20 km: 2 km gives 3,300 m, 500 m gives 1,200 m
        // raised to 3,000, and 20 km gives 28,500 m cut to 20,000.
        val nearestBackboneMeters = graph.distanceToBackboneMeters(point) ?: return ACCESS_RADIUS_M
        return (nearestBackboneMeters * ACCESS_SLACK + ACCESS_MARGIN_M)
            .coerceAtLeast(ACCESS_RADIUS_M)
            .coerceAtMost(ACCESS_RADIUS_MAX_M)
    }

    private fun sameEdgeRoute(startSnap: EdgeSnap, destinationSnap: EdgeSnap, profile: RoutingProfile): RoutePath? {
        val edge = startSnap.edge
        // Travel runs forward when the destination lies at or beyond the start fraction along the
        // edge.
        val forward = destinationSnap.fraction >= startSnap.fraction
        if (!edge.allowsDirection(profile, forward)) return null
        return assemblePath(listOf(Step(edge, forward, startSnap.fraction, destinationSnap.fraction)), profile)
    }

    private fun assemblePath(steps: List<Step>, profile: RoutingProfile): RoutePath {
        val geometry = mutableListOf<GeoPoint>()
        var lengthMeters = 0.0
        var durationSeconds = 0.0
        var ascent = 0.0
        var descent = 0.0
        for (step in steps) {
            val piece = sliceGeometry(step.edge.geometry, step.enterAt, step.exitAt)
            // Length, duration and climb are all scaled by the travelled share of the edge;
            // walking an edge backward swaps its ascent and descent.
            val travelFraction = abs(step.exitAt - step.enterAt)
            lengthMeters += step.edge.lengthMeters * travelFraction
            durationSeconds += cost.seconds(profile, step.edge, fraction = travelFraction, forward = step.forward)
            val directionalAscent = if (step.forward) step.edge.ascentMeters else step.edge.descentMeters
            val directionalDescent = if (step.forward) step.edge.descentMeters else step.edge.ascentMeters
            ascent += directionalAscent * travelFraction
            descent += directionalDescent * travelFraction
            // Drops the first point of a piece when it equals the previous piece's last point, so
            // joints are not duplicated.
            if (geometry.isEmpty()) geometry += piece else geometry += if (piece.firstOrNull() == geometry.last()) piece.drop(1) else piece
        }
        return RoutePath(geometry, steps, lengthMeters, durationSeconds, ascent, descent)
    }

    private fun approachPenalty(snap: EdgeSnap): Double =
        snap.distanceMeters / 1.4

    data class RoutePath(
        val geometry: List<GeoPoint>,
        val steps: List<Step>,
        val lengthMeters: Double,
        val durationSeconds: Double,
        val ascentMeters: Double = 0.0,
        val descentMeters: Double = 0.0,
    )

    /**
     * enterAt and exitAt are fractions along the edge geometry; forward means travelling from
     * fromNode toward toNode, and every forward step built here has enterAt ≤ exitAt.
     */
    data class Step(val edge: GraphEdge, val forward: Boolean, val enterAt: Double, val exitAt: Double)

    companion object {
        const val LONG_ROUTE_THRESHOLD_M = 25_000.0
        const val LONG_ROUTE_HEURISTIC_WEIGHT = 1.35
        const val DEFAULT_BUDGET_MS = 20_000L

        const val ACCESS_RADIUS_M = 3_000.0
        const val ACCESS_RADIUS_MAX_M = 20_000.0
        const val ACCESS_SLACK = 1.4
        const val ACCESS_MARGIN_M = 500.0
        const val SNAP_CANDIDATES = 8
        private const val DEADLINE_CHECK_EVERY = 2_048

        /**
         * Sentinel parent for seeded nodes; it must not equal a real node id, or reconstruction
         * would stop early.
         */
        private const val VIRTUAL_START = Long.MIN_VALUE

        val MAJOR_CLASSES: Set<Int> = BACKBONE_CLASSES

        /**
         * Fractions map to distances along the polyline's cumulative haversine length. With legs
         * of 100 m and 200 m, fractions 0.25 to 0.75 give 75 m and 225 m: an interpolated point on
         * the first leg, the vertex at 100 m, and an interpolated point on the second leg. The
         * result is reversed when from > to, and a zero-length polyline yields just its first
         * point.
         */
        fun sliceGeometry(points: List<GeoPoint>, from: Double, to: Double): List<GeoPoint> {
            if (points.size < 2) return points
            val lo = min(from, to)
            val hi = max(from, to)
            val cumulative = DoubleArray(points.size)
            for (i in 1 until points.size) {
                cumulative[i] = cumulative[i - 1] + haversineMeters(points[i - 1], points[i])
            }
            val total = cumulative.last()
            if (total <= 0.0) return listOf(points.first())
            val startDist = lo * total
            val endDist = hi * total
            val out = ArrayList<GeoPoint>()
            out += interpolate(points, cumulative, startDist)
            for (i in points.indices) if (cumulative[i] > startDist && cumulative[i] < endDist) out += points[i]
            out += interpolate(points, cumulative, endDist)
            return if (from <= to) out else out.reversed()
        }

        private fun interpolate(points: List<GeoPoint>, cumulative: DoubleArray, distance: Double): GeoPoint {
            if (distance <= 0.0) return points.first()
            if (distance >= cumulative.last()) return points.last()
            var i = 1
            // Finds the first vertex at or past the distance; the point is then linear in latitude
            // and longitude within that segment.
            while (cumulative[i] < distance) i++
            val segLen = cumulative[i] - cumulative[i - 1]
            val t = if (segLen > 0.0) (distance - cumulative[i - 1]) / segLen else 0.0
            val a = points[i - 1]
            val b = points[i]
            return GeoPoint(a.lat + (b.lat - a.lat) * t, a.lon + (b.lon - a.lon) * t)
        }
    }
}
