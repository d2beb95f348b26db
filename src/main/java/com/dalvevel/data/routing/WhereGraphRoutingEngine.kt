/*
 * Computes offline routes over SQLite road-graph packages and returns them as RoutingOutcome
 * values. route caps the whole search at 30 s and delegates to routeInternal. That method tries
 * each whole-route package through routeWith, which reuses one cached connection. It then tries a
 * cross-border corridor through routeAcross, which opens its own connections and closes them
 * afterwards. Last, it retries with BaseEdgeCost. routerFor and routerForMany choose between
 * searching the store directly for short legs and building a preloaded subgraph, optionally with
 * an L1 shortcut layer, for long ones. The cached store is shared state: it is opened under
 * synchronized(this) in obtainStore and released by closeStore.
 */
package com.dalvevel.data.routing

import android.util.Log
import com.dalvevel.core.common.GeoMath
import com.dalvevel.core.model.BoundingBox
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.RouteRequest
import com.dalvevel.core.model.RouteResult
import com.dalvevel.core.model.RoutingOutcome
import com.dalvevel.core.model.RoutingProfile
import com.dalvevel.data.routing.graph.AStarRouter
import com.dalvevel.data.routing.graph.BaseEdgeCost
import com.dalvevel.data.routing.graph.CompositeGraphSource
import com.dalvevel.data.routing.graph.EdgeCost
import com.dalvevel.data.routing.graph.EdgeLookup
import com.dalvevel.data.routing.graph.GraphEdge
import com.dalvevel.data.routing.graph.GraphSource
import com.dalvevel.data.routing.graph.HierarchicalGraph
import com.dalvevel.data.routing.graph.ManeuverBuilder
import com.dalvevel.data.routing.graph.PreloadedGraph
import com.dalvevel.data.routing.graph.SqliteGraphStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Routing offline po grafie WHERE (where-graph.sqlite).
 */
class WhereGraphRoutingEngine(
    /** Pakiety z grafem routingu dla danej pary punktów. */
    private val graphCandidates: (GeoPoint?, GeoPoint?) -> List<String>,
    /** Pakiety do trasy przez granicę. */
    private val graphsAlongRoute: (GeoPoint, GeoPoint) -> List<String> =
        { s, d -> graphCandidates(s, d) },
    /** Pakiety obejmujące całą trasę od startu do celu. */
    private val selfContainedGraphs: (GeoPoint, GeoPoint) -> List<String> =
        { s, d -> graphCandidates(s, d) },
    /** Koszt krawędzi; domyślnie BaseEdgeCost. */
    private val edgeCostProvider: () -> EdgeCost = { BaseEdgeCost },
) : RoutingEngine {
    /** Jedno otwarte połączenie, używane ponownie dla tej samej ścieżki. */
    @Volatile
    private var store: SqliteGraphStore? = null

    // Uses double-checked locking. The volatile field is read first without the lock; inside the
    // lock the path is checked again in case another thread has just opened it. The result is null
    // for a null path or when opening fails. A failed open also clears the field, so the next call
    // tries to open the file again.
    private fun obtainStore(path: String?): SqliteGraphStore? {
        if (path == null) return null
        // Inna ścieżka zamyka poprzednie połączenie i otwiera nowe.
        return store?.takeIf { it.path == path } ?: synchronized(this) {
            val existing = store?.takeIf { it.path == path }
            if (existing != null) return existing
            // Only one connection is kept, so switching to a different package path closes the old
            // one first; any error from close is ignored.
            try { store?.close() } catch (_: Throwable) {}
            try {
                SqliteGraphStore.open(path).also { store = it }
            } catch (_: Exception) {
                store = null
                null
            }
        }
    }

    // Checks only the first package returned for (null, null). As a side effect it leaves that
    // package's connection open and cached in store.
    override suspend fun isReady(): Boolean = withContext(Dispatchers.IO) {
        val path = graphCandidates(null, null).firstOrNull()
        path != null && File(path).isFile && obtainStore(path) != null
    }

    // On timeout withTimeoutOrNull yields null, which becomes Unavailable. If ROUTE_TIMEOUT_MS
    // changes, the "30 s" in the message must change with it.
    override suspend fun route(request: RouteRequest): RoutingOutcome {
        // Bezwzględny limit czasu, żeby trudna para punktów (brak hierarchii drogowej)
        // nie wisiała w nieskończoność.
        val result = withTimeoutOrNull(ROUTE_TIMEOUT_MS) { routeInternal(request) }
        return result ?: RoutingOutcome.Unavailable(
            "Wyznaczanie trasy trwa zbyt długo (limit 30 s). Trasy międzymiastowe wymagają grafu hierarchicznego — patrz docs/HANDOFF.md.",
        )
    }

    // The cost object is created once, so every attempt below, and the identity check against
    // BaseEdgeCost, sees the same instance.
    private suspend fun routeInternal(request: RouteRequest): RoutingOutcome {
        // Jeden obiekt kosztu przez cały routing.
        val cost = edgeCostProvider()
        // An empty candidate list ends routing before any package is opened.
        val candidates = graphCandidates(request.start, request.destination)
        if (candidates.isEmpty()) {
            return RoutingOutcome.Unavailable("Pakiet danych nie zawiera grafu routingu (routing/where-graph.sqlite).")
        }
        // Najpierw pakiety obejmujące całą trasę.
        val whole = selfContainedGraphs(request.start, request.destination)
        // If there are no whole-route packages, this default is what reaches the corridor and
        // fallback steps.
        var lastOutcome: RoutingOutcome = RoutingOutcome.NoRouteFound("Brak trasy")
        // Packages are tried in list order. Success, Unavailable and Error all stop the loop; only
        // NoRouteFound moves on to the next package.
        for ((i, path) in whole.withIndex()) {
            val result = routeWith(request, cost, path)
            lastOutcome = result
            if (result is RoutingOutcome.Success) return result
            // Niedostępny / błąd — koniec; inny pakiet nie pomoże.
            if (result is RoutingOutcome.Unavailable || result is RoutingOutcome.Error) return result
            // NoRouteFound = ten pakiet nie ma drogi; sprawdź następny.
            if (i < whole.lastIndex) Log.i(TAG, "pakiet $path bez trasy — probuje kolejnego")
        }
        // Ostatnia szansa: trasa przez granicę.
        val corridor = graphsAlongRoute(request.start, request.destination)
            .ifEmpty { candidates }
        // The corridor list falls back to all candidates when graphsAlongRoute returns nothing.
        Log.i(TAG, "probuje trasy przez granice: ${corridor.size} pakietow")
        // Two or more packages are joined into one graph. A single package is routed on its own
        // only if the loop above has not already tried it; otherwise lastOutcome is kept.
        if (corridor.size >= 2) {
            val across = routeAcross(request, cost, corridor)
            if (across is RoutingOutcome.Success) return across
            // An Unavailable or Error from the corridor replaces lastOutcome, which also prevents
            // the BaseEdgeCost fallback below, because that only runs after NoRouteFound.
            lastOutcome = across
        } else if (corridor.size == 1 && corridor.first() !in whole) {
            // Jeden pakiet, którego jeszcze nie sprawdzono.
            val single = routeWith(request, cost, corridor.first())
            if (single is RoutingOutcome.Success) return single
            lastOutcome = single
        }
        // Bez kar kosztu: trasa przez zamknięte drogi jest lepsza niż żadna.
        if (lastOutcome is RoutingOutcome.NoRouteFound && cost != BaseEdgeCost) {
            // The retry uses only the first candidate package.
            val plain = routeWith(request, BaseEdgeCost, candidates.first())
            if (plain is RoutingOutcome.Success) {
                Log.w(TAG, "trasa tylko przez zamkniete drogi — pokazuje ja mimo to")
                return plain
            }
        }
        // The result is whatever the last attempt produced, or the default "Brak trasy".
        return lastOutcome
    }

    // Turns a single A* path into a Success. The bounding box is folded from the first point
    // outward; for example, geometry (50, 19), (51, 18) gives minLat 50, minLon 18, maxLat 51,
    // maxLon 19.
    internal fun buildOutcome(path: AStarRouter.RoutePath, request: RouteRequest): RoutingOutcome {
        if (path.geometry.size < 2) return RoutingOutcome.NoRouteFound("Trasa jest pusta")
        val first = path.geometry[0]
        val bbox = path.geometry.fold(BoundingBox(first.lat, first.lon, first.lat, first.lon)) { acc, p ->
            BoundingBox(minOf(acc.minLat, p.lat), minOf(acc.minLon, p.lon), maxOf(acc.maxLat, p.lat), maxOf(acc.maxLon, p.lon))
        }
        val maneuvers = ManeuverBuilder.build(path)
        // Skróty L1, które zostały w trasie bez rozwinięcia.
        val unexpanded = path.steps.count { it.edge.isShortcut }
        Log.i(TAG, "trasa: ${path.lengthMeters.toInt()} m, ${path.steps.size} krokow, ${maneuvers.size} manewrow, " +
            "skrotow nierozwinietych=$unexpanded")
        return RoutingOutcome.Success(
            RouteResult(
                path.lengthMeters, path.durationSeconds, path.geometry, maneuvers, bbox,
                path.ascentMeters, path.descentMeters, request.profile,
            ),
        )
    }

    /**
     * Trasa od startu do celu przez kilka pakietów naraz.
     */
    private suspend fun routeAcross(
        request: RouteRequest,
        cost: EdgeCost,
        paths: List<String>,
    ): RoutingOutcome = withContext(Dispatchers.Default) {
        // These connections are separate from the cached store. Packages that fail to open are
        // skipped silently, so fewer stores than paths can come back.
        val stores = paths.mapNotNull { p ->
            runCatching { SqliteGraphStore.open(p) }.getOrNull()
        }
        // A join needs at least two opened packages. With fewer, the partial set is closed and the
        // result counts as NoRouteFound rather than a failure.
        if (stores.size < 2) {
            stores.forEach { s -> runCatching { s.close() } }
            return@withContext RoutingOutcome.NoRouteFound("Brak trasy")
        }
        try {
            // Only start and destination are routed here, as a single search; via points only
            // shape the corridor and access zones inside routerForMany.
            val router = routerForMany(stores, request, cost)
            val start = System.currentTimeMillis()
            val result = router.route(request.start, request.destination, request.profile)
            Log.i(TAG, "trasa przez granice: ${result::class.simpleName} w " +
                "${System.currentTimeMillis() - start} ms; pamiec/zrodlo = ${diagnostics(router)}")
            if (result is AStarRouter.Result.Found) {
                buildOutcome(result.path, request)
            } else {
                RoutingOutcome.NoRouteFound("Nie znaleziono trasy nawet po połączeniu pakietów")
            }
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "brak pamieci przy trasie przez granice", e)
            RoutingOutcome.Unavailable(
                "Zabrakło pamięci na trasę przez tyle krajów. Spróbuj podzielić ją " +
                    "punktem pośrednim albo usuń pakiety, których nie potrzebujesz.",
            )
        } catch (e: Exception) {
            RoutingOutcome.Error("Blad silnika routingu: ${e.message}")
        } finally {
            // Every store opened above is closed whatever the result, because none of them is the
            // cached one.
            stores.forEach { s -> runCatching { s.close() } }
        }
    }

    // Runs against the cached store, which is not closed here. The points start, via and
    // destination form consecutive legs, so n via points give n + 1 searches, and any leg that is
    // not Found aborts the whole route.
    private suspend fun routeWith(
        request: RouteRequest,
        cost: EdgeCost,
        graphPath: String,
    ): RoutingOutcome = withContext(Dispatchers.Default) {
        val store = obtainStore(graphPath)
            ?: return@withContext RoutingOutcome.Unavailable("Pakiet danych nie zawiera grafu routingu (routing/where-graph.sqlite).")
        try {
        val router = routerFor(store, request, cost)
        // punkty trasy: początek, pośrednie po kolei, cel
        val points = listOf(request.start) + request.via + listOf(request.destination)
        val path = mutableListOf<GeoPoint>()
        var lengthMeters = 0.0
        var durationSec = 0.0
        var ascent = 0.0
        var descent = 0.0
        val steps = mutableListOf<AStarRouter.Step>()
        for (i in 0 until points.size - 1) {
            val legStart = System.currentTimeMillis()
            val leg = router.route(points[i], points[i + 1], request.profile)
            Log.i(TAG, "odcinek $i: ${leg::class.simpleName} w " +
                "${System.currentTimeMillis() - legStart} ms; pamiec/zrodlo = ${diagnostics(router)}")
            when (leg) {
                is AStarRouter.Result.Found -> {
                    val p = leg.path
                    // Each leg starts where the previous one ended, so later legs drop their first
                    // point. For example, [A, B, C] followed by [C, D] becomes [A, B, C, D].
                    if (path.isEmpty()) path.addAll(p.geometry) else path.addAll(p.geometry.drop(1))
                    lengthMeters += p.lengthMeters
                    durationSec += p.durationSeconds
                    ascent += p.ascentMeters
                    descent += p.descentMeters
                    steps.addAll(p.steps)
                }
                AStarRouter.Result.StartNotFound -> {
                    return@withContext RoutingOutcome.NoRouteFound("Brak drogi w pobli\u017cu punktu startu")
                }
                AStarRouter.Result.DestinationNotFound -> {
                    return@withContext RoutingOutcome.NoRouteFound("Brak drogi w pobli\u017cu celu")
                }
                is AStarRouter.Result.TimedOut -> {
                    // elapsedMs / 1000 is integer division, so 29 999 ms is reported as 29 s.
                    return@withContext RoutingOutcome.Unavailable(
                        "Przerwano po ${leg.elapsedMs / 1000} s i ${leg.expandedNodes} sprawdzonych w\u0119z\u0142ach. " +
                            "Trasa mo\u017ce istnie\u0107 — brakuje grafu hierarchicznego (docs/HANDOFF.md).",
                    )
                }
                AStarRouter.Result.NoPath -> {
                    return@withContext RoutingOutcome.NoRouteFound("Nie znaleziono trasy mi\u0119dzy punktami dla wybranego profilu")
                }
            }
        }
        // Also guards path[0] in the bounding-box fold below.
        if (path.size < 2) return@withContext RoutingOutcome.NoRouteFound("Trasa jest pusta")

        // Trasa złożona z odcinków; manewry liczone dla całości.
        val combined = AStarRouter.RoutePath(
            geometry = path,
            steps = steps,
            lengthMeters = lengthMeters,
            durationSeconds = durationSec,
        )
        // Same fold as in buildOutcome, applied to the merged geometry of all legs.
        val bbox = path.fold(BoundingBox(path[0].lat, path[0].lon, path[0].lat, path[0].lon)) { acc, p ->
            BoundingBox(minOf(acc.minLat, p.lat), minOf(acc.minLon, p.lon), maxOf(acc.maxLat, p.lat), maxOf(acc.maxLon, p.lon))
        }
        RoutingOutcome.Success(
            RouteResult(lengthMeters, durationSec, path, ManeuverBuilder.build(combined), bbox, ascent, descent, request.profile),
        )
        } catch (e: OutOfMemoryError) {
            // Caught separately because OutOfMemoryError does not pass through the Exception
            // handler.
            Log.e(TAG, "brak pamieci przy trasie", e)
            RoutingOutcome.Unavailable(
                "Zabrakło pamięci na tę trasę. Spróbuj podzielić ją punktem pośrednim " +
                    "albo usuń pakiety, których nie potrzebujesz.",
            )
        } catch (e: Exception) {
            RoutingOutcome.Error("Blad silnika routingu: ${e.message}")
        }
    }

    /**
     * Podgraf wielu pakietów naraz — trasa przez granicę.
     */
    internal fun routerForMany(
        stores: List<SqliteGraphStore>,
        request: RouteRequest,
        cost: EdgeCost,
    ): AStarRouter {
        // Start, via and destination, in that order; they define both the corridor and the
        // per-point access zones.
        val points = listOf(request.start) + request.via + listOf(request.destination)
        val corridor = corridorAround(points, CORRIDOR_MARGIN_M)
        val composite = CompositeGraphSource(stores)
        // Short routes skip preloading. For example, legs of 10 km and 30 km give longest = 30 km,
        // which is over 25 km, so the subgraph is built; 10 km and 20 km would search the
        // composite directly.
        val longest = points.zipWithNext { a, b -> GeoMath.haversineMeters(a, b) }.maxOrNull() ?: 0.0
        if (longest <= 25_000.0) return AStarRouter(composite, cost)
        // Hierarchia tylko dla samochodu i tylko gdy każdy pakiet ma poziom skrótów.
        val useShortcuts =
            request.profile == RoutingProfile.CAR &&
                stores.all { runCatching { it.hasShortcutLevel() }.getOrDefault(false) }
        // The shortcut layer is used only for CAR, and only when every store reports it; an
        // exception from hasShortcutLevel counts as false. Without shortcuts, transit edges for
        // the whole corridor are loaded from every store.
        val ordinary = mutableListOf<GraphEdge>()
        if (!useShortcuts) stores.forEach { s -> ordinary += s.loadTransitEdges(request.profile, corridor) }
        val transit = ordinary.size
        // Access edges are loaded within ACCESS_AREA_M of each route point, from every store,
        // whether or not shortcuts are used.
        val zoneAround = points.map { GeoMath.boundingBoxAround(it, ACCESS_AREA_M) }
        zoneAround.forEach { area -> stores.forEach { s -> ordinary += s.edgesInBoundingBox(area, request.profile) } }
        // With shortcuts the corridor is passed as null; the composite remains the source behind
        // the preloaded edges.
        val preloaded = PreloadedGraph(ordinary, composite, zoneAround, if (useShortcuts) null else corridor)
        Log.i(TAG, "podgraf z ${stores.size} pakietow: tranzyt=$transit, razem=${ordinary.size}, wezlow=${preloaded.nodeCount}")
        if (!useShortcuts) return AStarRouter(preloaded, cost)
        // withHierarchy may still return the preloaded graph unchanged, for example when the L1
        // layer is too large or empty.
        return AStarRouter(withHierarchy(preloaded, stores, request, corridor), cost)
    }

    /**
     * Nakłada poziom L1 (skróty) z pakietów na podgraf; bez skrótów
     * albo przy ich nadmiarze zwraca podgraf bez zmian.
     */
    private fun withHierarchy(
        graph: GraphSource,
        stores: List<SqliteGraphStore>,
        request: RouteRequest,
        corridor: BoundingBox,
    ): GraphSource {
        // Callers already check the profile; this keeps the method from adding shortcuts to
        // non-car searches.
        if (request.profile != RoutingProfile.CAR) return graph
        val loaded = mutableListOf<GraphEdge>()
        // The cap applies to the running total across stores, so the check runs after each store.
        // A store whose load throws contributes no edges.
        for (s in stores) {
            loaded += runCatching { s.loadL1Edges(corridor) }.getOrDefault(emptyList())
            // Exceeding the cap throws away every shortcut loaded so far and routes on the plain
            // subgraph.
            if (loaded.size > MAX_SHORTCUTS) {
                Log.w(TAG, "poziom L1 przekroczyl $MAX_SHORTCUTS skrotow — licze bez hierarchii")
                return graph
            }
        }
        if (loaded.isEmpty()) {
            Log.i(TAG, "pakiety bez poziomu L1 — licze po pelnym szkielecie")
            return graph
        }
        // One lookup per store, in the same order as stores, fetching edges by id from that
        // package.
        val lookups = stores.map { s -> EdgeLookup(s::edgesByIds) }
        val hierarchical = HierarchicalGraph(loaded, graph, lookups)
        Log.i(TAG, "poziom L1: ${hierarchical.shortcutCount} skrotow, ${hierarchical.nodeCount} wezlow z ${stores.size} pakietow")
        return hierarchical
    }

    // The single-package counterpart of routerForMany. The 25 km rule is the same, but edges come
    // from one store and that store is the source behind the subgraph.
    private fun routerFor(store: SqliteGraphStore, request: RouteRequest, cost: EdgeCost): AStarRouter {
        val points = listOf(request.start) + request.via + listOf(request.destination)
        val longest = points.zipWithNext { a, b -> GeoMath.haversineMeters(a, b) }.maxOrNull() ?: 0.0
        if (longest <= 25_000.0) return AStarRouter(store, cost)

        val corridor = corridorAround(points, CORRIDOR_MARGIN_M)
        // If hasShortcutLevel throws, the shortcut layer is not used.
        val useShortcuts = request.profile == RoutingProfile.CAR && runCatching { store.hasShortcutLevel() }.getOrDefault(false)
        val ordinary = mutableListOf<GraphEdge>()
        // Bez hierarchii dociągamy krawędzie tranzytowe z całego korytarza.
        if (!useShortcuts) ordinary += store.loadTransitEdges(request.profile, corridor)
        val transit = ordinary.size
        // Krawędzie dostępowe wokół każdego punktu trasy.
        val zoneAround = points.map { GeoMath.boundingBoxAround(it, ACCESS_AREA_M) }
        zoneAround.forEach { area -> ordinary += store.edgesInBoundingBox(area, request.profile) }

        val physical = PreloadedGraph(ordinary, store, zoneAround, if (useShortcuts) null else corridor)
        Log.i(TAG, "podgraf: tranzyt=$transit, razem=${ordinary.size}, wezlow=${physical.nodeCount}")

        if (!useShortcuts) return AStarRouter(physical, cost)

        // A one-element list lets the multi-store withHierarchy serve the single-package case.
        return AStarRouter(withHierarchy(physical, listOf(store), request, corridor), cost)
    }

    // Produces the "hits/reads" text for logs. A HierarchicalGraph is unwrapped to its local graph
    // first; any graph that is not a PreloadedGraph after that gets the fixed "no statistics"
    // text.
    internal fun diagnostics(router: AStarRouter): String {
        // Przy hierarchii statystyki pochodzą z grafu lokalnego pod spodem.
        var g = router.graph
        if (g is HierarchicalGraph) g = g.local
        val p = g as? PreloadedGraph ?: return "brak (graf bazodanowy)"
        return "${p.cacheHits}/${p.sourceReads}"
    }

    // points must be non-empty; every caller passes at least start and destination.
    private fun corridorAround(points: List<GeoPoint>, marginMeters: Double): BoundingBox {
        var box = BoundingBox(points[0].lat, points[0].lon, points[0].lat, points[0].lon)
        for (p in points) {
            box = BoundingBox(
                minOf(box.minLat, p.lat), minOf(box.minLon, p.lon),
                maxOf(box.maxLat, p.lat), maxOf(box.maxLon, p.lon),
            )
        }
        // The margin in metres is converted to degrees with fixed factors. With 40 000 m,
        // latMargin ≈ 0.360° and lonMargin ≈ 0.571°.
        val latMargin = marginMeters / 111_000.0
        val lonMargin = marginMeters / 70_000.0
        return BoundingBox(
            box.minLat - latMargin, box.minLon - lonMargin,
            box.maxLat + latMargin, box.maxLon + lonMargin,
        )
    }

    /**
     * Zamyka otwarte połączenie z grafem.
     */
    fun closeStore() {
        // Takes the same lock as obtainStore, so closing cannot interleave with an open. The next
        // routeWith or isReady opens the file again.
        synchronized(this) {
            runCatching { store?.close() }
            store = null
        }
    }

    private companion object {
        const val TAG = "WhereRouting"
        /** Promień obszaru wokół każdego punktu trasy, z którego ładujemy krawędzie dostępowe. */
        const val ACCESS_AREA_M = 3_000.0
        /**
         * Overall limit applied by route.
         */
        const val ROUTE_TIMEOUT_MS = 30_000L
        /** Margines korytarza wokół punktów trasy. */
        const val CORRIDOR_MARGIN_M = 40_000.0
        /** Powyżej tej liczby skrótów L1 liczymy bez hierarchii. */
        const val MAX_SHORTCUTS = 120_000
    }
}
