/*
 * Runs whole route requests through the shared app container's routing engine, after installing
 * small TestGraph packages or the sample package the way an import does. The helpers wrap each
 * request in runBlocking: route() casts the answer to Success, while outcome() keeps failures so
 * they can be compared with their Polish messages. The assertions cover maneuver texts and types,
 * and lengths and times worked out from coordinates and class speeds. They also cover profile
 * access, via points, joining neighbouring packages, L1 shortcuts, traffic costs set on the
 * container, and the Valhalla engine and its JSON reader.
 */
package com.dalvevel.data.routing

import com.dalvevel.core.common.GeoMath
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.ManeuverType
import com.dalvevel.core.model.RouteRequest
import com.dalvevel.core.model.RouteResult
import com.dalvevel.core.model.RoutingOutcome
import com.dalvevel.core.model.RoutingProfile
import com.dalvevel.data.routing.TestGraph.Companion.A
import com.dalvevel.data.routing.TestGraph.Companion.B
import com.dalvevel.data.routing.graph.SqliteGraphStore
import com.dalvevel.data.routing.graph.TrafficEdgeCost
import com.dalvevel.testing.container
import com.dalvevel.testing.installSamplePackage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Routes planned by the app's routing engine (AppContainer.routingEngine) on installed graph packages. */
@RunWith(RobolectricTestRunner::class)
class RoutingTest {

    /**
     * Via points go between from and to in list order, and the profile defaults to CAR.
     */
    private fun outcome(from: GeoPoint, to: GeoPoint, profile: RoutingProfile = RoutingProfile.CAR, via: List<GeoPoint> = emptyList()) =
        runBlocking { container.routingEngine.route(RouteRequest(from, to, via = via, profile = profile)) }

    private fun route(from: GeoPoint, to: GeoPoint, profile: RoutingProfile = RoutingProfile.CAR, via: List<GeoPoint> = emptyList()) =
        (outcome(from, to, profile, via) as RoutingOutcome.Success).route

    /**
     * A point counts as passed only when some vertex of the route geometry lies within 2 m of it;
     * a point between two vertices does not count.
     */
    private fun RouteResult.passes(p: GeoPoint) = geometry.any { GeoMath.haversineMeters(it, p) < 2.0 }

    @Test
    fun carWalkAndBicycleRoutesKeepOneWayAndAccessWithPolishManeuvers() {
        TestGraph.square().install(container, "kwadrat")
        val car = route(A, B)
        // Boczna is one-way southward and Aleja a footway: the car goes up Długa and right into Krótka.
        assertEquals(listOf("Kieruj się: Długa", "Skręć w prawo w: Krótka", "Dotarłeś do celu"), car.maneuvers.map { it.instruction })
        assertEquals(listOf(ManeuverType.START, ManeuverType.TURN_RIGHT, ManeuverType.DESTINATION), car.maneuvers.map { it.type })
        // Długa from the snapped start at 52.2201 up to NW is about 1101 m, and Krótka from 21.000
        // to 21.009 is about 613 m, about 1714 m in all.
        assertEquals(1713.0, car.distanceMeters, 10.0)
        // Every edge here is class 7 with no maxspeed, so the car's time is its distance at 30
        // km/h and the bike's is its distance at 15 km/h.
        assertEquals(car.distanceMeters / (30 / 3.6), car.durationSeconds, 1.0)
        assertTrue(car.passes(TestGraph.NW) && GeoMath.haversineMeters(car.geometry.last(), B) < 2.0)
        val bike = route(A, B, RoutingProfile.BICYCLE)
        // Bikes share the car's limits on this graph, with Aleja closed to them and Boczna
        // one-way, so both take the same line.
        assertEquals(car.geometry, bike.geometry)
        assertEquals(bike.distanceMeters / (15 / 3.6), bike.durationSeconds, 1.0)
        val walk = route(A, B, RoutingProfile.WALK)
        assertEquals("Kieruj się: Aleja", walk.maneuvers.first().instruction)
        // The diagonal Aleja (about 1.3 km) plus the last 68 m of Krótka is shorter than the car's
        // 1.7 km.
        assertEquals(1359.0, walk.distanceMeters, 10.0)
    }

    @Test
    fun sampleTownRoutesGoRoundItsOneWayStreetByCarAndBikeAndClimbOnFoot() {
        installSamplePackage(container)
        val east = GeoPoint(52.2341, 21.0225)
        val west = GeoPoint(52.2341, 21.005)
        assertEquals(listOf("Kieruj się: Kościelna", "Dotarłeś do celu"), route(east, west, RoutingProfile.WALK).maneuvers.map { it.instruction })
        val car = route(east, west)
        assertEquals(
            listOf("Kieruj się: Kościelna", "Skręć w prawo w: Długa", "Skręć w prawo w: Główna", "Skręć w prawo w: Szkolna",
                "Skręć w prawo w: Kościelna", "Dotarłeś do celu"),
            car.maneuvers.map { it.instruction },
        )
        assertEquals(2967.0, car.distanceMeters, 5.0)
        // The bicycle also goes round the loop, at nearly the same length, while the walker above
        // takes Kościelna directly.
        assertEquals(2966.0, route(east, west, RoutingProfile.BICYCLE).distanceMeters, 5.0)
        // Kolejowa climbs 5 m a block northward (ascent_dm): walking up it is slower than on the flat.
        val up = route(GeoPoint(52.2221, 21.0141), GeoPoint(52.2379, 21.0141), RoutingProfile.WALK)
        assertEquals(19.75, up.ascentMeters, 0.1)
        // Walking on the flat at 5 km/h would take distance / 1.39 s, and the climb adds more than
        // 30 s on top of that.
        assertTrue(up.durationSeconds > up.distanceMeters / (5 / 3.6) + 30)
    }

    @Test
    fun failuresComeBackAsOutcomesWithTheirMessages() {
        // With no package installed, the engine reports Unavailable and names the missing graph
        // file, not NoRouteFound.
        assertEquals(RoutingOutcome.Unavailable("Pakiet danych nie zawiera grafu routingu (routing/where-graph.sqlite)."), outcome(A, B))
        TestGraph.square().install(container, "kwadrat")
        // This point is more than 5 km from every edge, Daleka included, so it cannot snap.
        val far = GeoPoint(52.30, 21.0)
        assertEquals(RoutingOutcome.NoRouteFound("Brak drogi w pobliżu punktu startu"), outcome(far, B))
        assertEquals(RoutingOutcome.NoRouteFound("Brak drogi w pobliżu celu"), outcome(A, far))
        // Daleka is a road of its own, with no connection to the square.
        assertEquals(
            RoutingOutcome.NoRouteFound("Nie znaleziono trasy między punktami dla wybranego profilu"),
            outcome(A, GeoPoint(52.2505, 21.0)),
        )
    }

    @Test
    fun routeWithAViaPointPassesThroughIt() {
        TestGraph.square().install(container, "kwadrat")
        // Halfway along Polna: 0.005° east of the SW corner, about 340.5 m.
        val stop = GeoPoint(52.2200, 21.0050)
        val route = route(A, B, via = listOf(stop))
        assertTrue(route.passes(stop))
        // Polna ends in the one-way Boczna: the car turns back at the stop.
        assertTrue("Zawróć" in route.maneuvers.map { it.instruction })
        // The route goes back down Długa 11.1 m (0.0001° of latitude) to the corner and 340.5 m
        // east to the stop, then the same way back, on top of the direct route.
        assertEquals(route(A, B).distanceMeters + 2 * (340.5 + 11.1), route.distanceMeters, 5.0)
    }

    @Test
    fun neighbouringPackagesAreJoinedForARouteAcrossTheirBorder() {
        // Both packages hold node 32 at (52.22, 21.03), so the engine can join them there.
        TestGraph().node(31, 52.22, 21.00).node(32, 52.22, 21.03).edge(301, 31, 32, "Graniczna").install(container, "zachod")
        TestGraph().node(32, 52.22, 21.03).node(33, 52.22, 21.06).edge(302, 32, 33, "Graniczna").install(container, "wschod")
        // Within one package, that package alone gives the route.
        assertEquals(1298.0, route(GeoPoint(52.2201, 21.001), GeoPoint(52.2201, 21.02)).distanceMeters, 5.0)
        // From 21.001 to 21.059 along lat 52.22 is 0.058° of longitude, about 3.95 km, and crosses
        // the shared node.
        val across = route(GeoPoint(52.2201, 21.001), GeoPoint(52.2201, 21.059))
        assertEquals(3951.0, across.distanceMeters, 5.0)
        assertTrue(across.passes(GeoPoint(52.22, 21.03)))
        // Both edges are named Graniczna, so crossing the border adds no maneuver.
        assertEquals(listOf("Kieruj się: Graniczna", "Dotarłeś do celu"), across.maneuvers.map { it.instruction })
    }

    @Test
    fun levelOneShortcutsAreUsedAndGiveTheSameRoute() {
        // 34 km: local streets at both ends, the DK1 between them, and an L1 shortcut over the DK1.
        val graph = TestGraph().node(1, 52.0, 21.0).node(2, 52.0, 21.01).node(3, 52.0, 21.25)
            .node(4, 52.0, 21.49).node(5, 52.0, 21.5)
            .edge(41, 1, 2, "Wiejska").edge(42, 2, 3, "DK1", highway = 3).edge(43, 3, 4, "DK1", highway = 3)
            .edge(44, 4, 5, "Miejska").shortcut(100, 2, 4, 1700.0, 42, 43)
            .install(container, "trasa")
        // The ends snap onto Wiejska and Miejska, so the DK1 and its shortcut lie between them.
        val from = GeoPoint(52.0001, 21.001)
        val to = GeoPoint(52.0001, 21.499)
        val withL1 = route(from, to)
        // A log line under the WhereRouting tag shows that the one shortcut was loaded.
        assertTrue(ShadowLog.getLogsForTag("WhereRouting").any { it.msg.startsWith("poziom L1: 1 skrotow") })
        assertEquals(listOf("Kieruj się: Wiejska", "Kontynuuj w: DK1", "Kontynuuj w: Miejska", "Dotarłeś do celu"),
            withL1.maneuvers.map { it.instruction })
        (container.routingEngine as WhereGraphRoutingEngine).closeStore()
        SqliteGraphStore.shortcutFileFor(graph.path).delete()
        val plain = route(from, to)
        // The shortcut over edges 42 and 43 must change neither the line nor the time of the
        // route.
        assertEquals(plain.geometry, withL1.geometry)
        assertEquals(plain.durationSeconds, withL1.durationSeconds, 0.001)
    }

    @Test
    fun trafficCostsChangeTheNextRouteAndABlockedOnlyRoadIsRetriedWithout() {
        // Main street with a 1 km middle part (52) and a detour around it (54, 55), far from both ends.
        TestGraph().node(1, 52.10, 21.0).node(2, 52.10, 21.03).node(3, 52.10, 21.045).node(4, 52.10, 21.075)
            .node(5, 52.11, 21.0375)
            .edge(51, 1, 2, "Główna").edge(52, 2, 3, "Główna").edge(53, 3, 4, "Główna")
            .edge(54, 2, 5, "Objazd").edge(55, 5, 3, "Objazd")
            .install(container, "objazd")
        val from = GeoPoint(52.1001, 21.001)
        val to = GeoPoint(52.1001, 21.074)
        val detour = GeoPoint(52.11, 21.0375)
        // With no traffic costs, Główna through edge 52 (about 1.03 km) beats the detour by 54 and
        // 55 (about 2.45 km).
        assertTrue(!route(from, to).passes(detour))
        // At 30 km/h, edge 52 takes about 124 s and the detour about 294 s, so a 300 s penalty on
        // 52 (424 s in total) tips the choice to the detour.
        container.edgeCost = TrafficEdgeCost(penaltySeconds = mapOf(52L to 300.0))
        assertTrue(route(from, to).passes(detour))
        // Blocking 52 alone leaves the detour as the only way.
        container.edgeCost = TrafficEdgeCost(blockedEdgeIds = setOf(52L))
        assertTrue(route(from, to).passes(detour))
        // With both 52 and 54 blocked, no open way remains. A route still comes back, and it runs
        // along Główna, not the detour.
        container.edgeCost = TrafficEdgeCost(blockedEdgeIds = setOf(52L, 54L))
        assertTrue(!route(from, to).passes(detour))
    }

    @Test
    fun valhallaAnswersUnavailableAndRouteJsonReadsAValhallaResponse() {
        val request = RouteRequest(A, B)
        // With no data directory, the engine answers Unavailable and names routing/valhalla.
        assertEquals(
            RoutingOutcome.Unavailable("Pakiet danych nie zawiera danych routingu (routing/valhalla)."),
            runBlocking { ValhallaRoutingEngine { null }.route(request) },
        )
        // Given a path, it still answers Unavailable, this time saying the engine is not built
        // into this version of the app.
        assertEquals(
            RoutingOutcome.Unavailable("Silnik routingu (Valhalla) nie jest jeszcze wbudowany w te wersje aplikacji."),
            runBlocking { ValhallaRoutingEngine { "/tmp/valhalla" }.route(request) },
        )
        // A Valhalla-style response: lengths in kilometres, times in seconds, an encoded shape,
        // and maneuvers that point into the shape by begin_shape_index.
        val json = """{"trip":{"summary":{"length":1.8,"time":200},"legs":[{"shape":"_egrbB_sv`g@_pR??_pR","maneuvers":[
            {"type":1,"instruction":"Jedź na północ","street_names":["Długa"],"begin_shape_index":0,"length":1.1,"time":130},
            {"type":10,"instruction":"Skręć w prawo w Krótka","street_names":["Krótka"],"begin_shape_index":1,"length":0.7,"time":70},
            {"type":4,"instruction":"Cel","begin_shape_index":2,"length":0,"time":0}]}]}}"""
        val route = (RouteJson.parseResponse(json, RoutingProfile.CAR) as RoutingOutcome.Success).route
        assertEquals(listOf(GeoPoint(52.22, 21.0), GeoPoint(52.23, 21.0), GeoPoint(52.23, 21.01)), route.geometry)
        // 1.8 km becomes 1800 m.
        assertEquals(1800.0, route.distanceMeters, 0.001)
        assertEquals(200.0, route.durationSeconds, 0.001)
        // Maneuver codes 1, 10 and 4 map to START, TURN_RIGHT and DESTINATION.
        assertEquals(listOf(ManeuverType.START, ManeuverType.TURN_RIGHT, ManeuverType.DESTINATION), route.maneuvers.map { it.type })
        // begin_shape_index 1 picks the second shape point as the turn's position, and the turn's
        // 0.7 km becomes 700 m.
        assertEquals(GeoPoint(52.23, 21.0), route.maneuvers[1].position)
        assertEquals(700.0, route.maneuvers[1].distanceMeters, 0.001)
        // An error field becomes NoRouteFound carrying the error text.
        assertEquals(RoutingOutcome.NoRouteFound("No path could be found"), RouteJson.parseResponse("""{"error":"No path could be found"}""", RoutingProfile.CAR))
    }
}
