/*
 * Checks the rules beneath route planning directly against AStarRouter, SqliteGraphStore, Costing
 * and ManeuverBuilder, without going through the app. Each test instance writes TestGraph.square()
 * to a fresh temporary SQLite file, opens a store on it and builds a router over that store, and
 * the store is closed after each test. The snapping and access tests query that store and router.
 * The costing and turn tests hand made-up GraphEdge and Step values straight to Costing and
 * ManeuverBuilder, so they need no graph.
 */
package com.dalvevel.data.routing

import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.ManeuverType
import com.dalvevel.core.model.RoutingProfile
import com.dalvevel.core.model.RoutingProfile.BICYCLE
import com.dalvevel.core.model.RoutingProfile.CAR
import com.dalvevel.core.model.RoutingProfile.WALK
import com.dalvevel.data.routing.TestGraph.Companion.A
import com.dalvevel.data.routing.TestGraph.Companion.B
import com.dalvevel.data.routing.graph.AStarRouter
import com.dalvevel.data.routing.graph.Costing
import com.dalvevel.data.routing.graph.GraphEdge
import com.dalvevel.data.routing.graph.ManeuverBuilder
import com.dalvevel.data.routing.graph.SqliteGraphStore
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules under the routes: snapping, one-way and access, speeds per profile, turn classes. */
@RunWith(RobolectricTestRunner::class)
class RoutingRulesTest {

    /**
     * JUnit makes a new instance for every test, so each test gets its own temporary graph file
     * and its own open store.
     */
    private val store = SqliteGraphStore.open(
        TestGraph.square().write(File(Files.createTempDirectory("graph").toFile(), "g.sqlite")).path,
    )
    private val router = AStarRouter(store)

    @After
    fun close() = store.close()

    /**
     * The cast to Found means any other result fails the test with a ClassCastException, not with
     * an assertion message.
     */
    private fun path(from: GeoPoint, to: GeoPoint, profile: RoutingProfile) =
        (router.route(from, to, profile) as AStarRouter.Result.Found).path

    /**
     * A 100 m edge from node 1 to node 2 with no name and no geometry; only road class, maxspeed,
     * one-way code, car access and climb vary, which is all the costing and access checks need.
     */
    private fun edge(highway: Int, maxspeed: Int? = null, oneway: Int = 0, car: Boolean = true, ascent: Double = 0.0, descent: Double = 0.0) =
        GraphEdge(1, 1, 2, 100.0, highway, maxspeed, oneway, car, true, true, null, emptyList(), ascent, descent)

    @Test
    fun snappingTakesTheNearestEdgeTheProfileMayUseAndChargesOnlyTheTravelledPart() {
        // A lies near the SW corner between Długa and Aleja. Cars may not use Aleja, so they snap
        // to Długa (11), while walkers snap to Aleja (15).
        assertEquals(11L, store.nearestEdge(A, CAR, 500.0)!!.edge.id)
        assertEquals(15L, store.nearestEdge(A, WALK, 500.0)!!.edge.id)
        // 0.0003° of longitude at 52.225° is about 20.5 m. 52.225 is halfway between Długa's ends
        // at 52.220 and 52.230, which gives fraction 0.5.
        val mid = store.nearestEdge(GeoPoint(52.225, 21.0003), CAR, 500.0)!!
        assertEquals(0.5, mid.fraction, 0.001)
        assertEquals(52.225, mid.snappedPoint.lat, 1e-6)
        assertEquals(20.5, mid.distanceMeters, 0.5)
        // The search radius grows in steps (100, 400, 1600 m): 1 km off still snaps, 2 km does not.
        assertEquals(14L, store.nearestEdge(GeoPoint(52.225, 21.025), CAR, 500.0)!!.edge.id)
        // Longitude 21.04 is 0.03° east of Boczna, about 2 km, which is past the largest 1600 m
        // step; at 21.025 the gap is only about 1 km.
        assertNull(store.nearestEdge(GeoPoint(52.225, 21.04), CAR, 500.0))
        // The same unsnappable point gives a different result depending on whether it is the start
        // or the destination.
        assertEquals(AStarRouter.Result.StartNotFound, router.route(GeoPoint(52.225, 21.04), B, CAR))
        assertEquals(AStarRouter.Result.DestinationNotFound, router.route(A, GeoPoint(52.225, 21.04), CAR))
        // A search that runs out of expansions before reaching the destination has timed out.
        assertTrue(router.route(A, B, CAR, maxExpandedNodes = 1) is AStarRouter.Result.TimedOut)
        // Both ends on one edge: only the slice between them.
        val slice = path(GeoPoint(52.222, 21.0), GeoPoint(52.228, 21.0), CAR)
        // 0.006° of latitude is about 667.2 m. The snapped ends take the place of the corner
        // nodes, so the geometry holds just those two points.
        assertEquals(667.2, slice.lengthMeters, 0.5)
        assertEquals(listOf(52.222, 52.228), slice.geometry.map { Math.round(it.lat * 1e6) / 1e6 })
    }

    @Test
    fun oneWayHoldsForCarsAndBikesNotForWalkersAndAccessIsPerProfile() {
        val east = GeoPoint(52.225, 21.01)
        // Boczna (5→6 only) is taken southward from B, never northward to B.
        assertFalse(path(A, B, CAR).geometry.any { it.lon == 21.01 && it.lat < 52.23 })
        // From B to Polna near the SW corner, going round by Boczna (about 68 + 1112 + 545 m) is
        // shorter than going back by Krótka and Długa (about 613 + 1112 + 136 m), so the car takes
        // edge 14 in its allowed direction.
        assertTrue(path(B, GeoPoint(52.22, 21.002), CAR).steps.any { it.edge.id == 14L && it.forward })
        assertTrue(path(B, GeoPoint(52.22, 21.002), BICYCLE).steps.any { it.edge.id == 14L })
        // The walker goes from Polna near the SE corner up to the middle of Boczna, against its
        // one-way direction.
        assertTrue(path(GeoPoint(52.22, 21.0098), east, WALK).steps.any { it.edge.id == 14L && !it.forward })
        // Aleja has no bike access, so the bicycle goes round by Długa and Krótka while the walker
        // takes the diagonal.
        assertEquals(listOf(11L, 12L), path(A, B, BICYCLE).steps.map { it.edge.id })
        assertEquals(listOf(15L, 12L), path(A, B, WALK).steps.map { it.edge.id })
        // Code 2 works the other way round from code 1: cars may go backward and bikes may not go
        // forward. Walkers ignore code 1, and car = false shuts cars out.
        assertTrue(edge(7, oneway = 2).allowsDirection(CAR, forward = false))
        assertFalse(edge(7, oneway = 2).allowsDirection(BICYCLE, forward = true))
        assertTrue(edge(7, oneway = 1).allowsDirection(WALK, forward = false))
        assertFalse(edge(7, car = false).allowsDirection(CAR, forward = true))
    }

    @Test
    fun costingSpeedsFollowRoadClassMaxspeedAndProfile() {
        // With no maxspeed set, car speeds follow the road class: 110 km/h for class 1, 30 for 7,
        // 10 for 9 and 20 for 12.
        assertEquals(110.0, Costing.speedKmh(CAR, edge(1)), 0.0)
        assertEquals(30.0, Costing.speedKmh(CAR, edge(7)), 0.0)
        assertEquals(10.0, Costing.speedKmh(CAR, edge(9)), 0.0)
        assertEquals(20.0, Costing.speedKmh(CAR, edge(12)), 0.0)
        // A maxspeed replaces the class speed, kept within 5..130 km/h.
        assertEquals(50.0, Costing.speedKmh(CAR, edge(1, maxspeed = 50)), 0.0)
        assertEquals(130.0, Costing.speedKmh(CAR, edge(1, maxspeed = 200)), 0.0)
        assertEquals(5.0, Costing.speedKmh(CAR, edge(7, maxspeed = 2)), 0.0)
        // Walking is 2 km/h on class 15 and 5 km/h on class 7. Bikes get 18 km/h on class 11, 12
        // on 13 and 15 on 7.
        assertEquals(2.0, Costing.speedKmh(WALK, edge(15)), 0.0)
        assertEquals(5.0, Costing.speedKmh(WALK, edge(7)), 0.0)
        assertEquals(18.0, Costing.speedKmh(BICYCLE, edge(11)), 0.0)
        assertEquals(12.0, Costing.speedKmh(BICYCLE, edge(13)), 0.0)
        assertEquals(15.0, Costing.speedKmh(BICYCLE, edge(7)), 0.0)
        // Half of a 100 m class-7 edge at 30 km/h (8.33 m/s) is 50 m, and 50 / 8.33 gives 6 s.
        assertEquals(6.0, Costing.costSeconds(CAR, edge(7), fraction = 0.5), 1e-9)
        // For cars a transit time takes the place of the speed-based cost and still scales with
        // the fraction: 40 × 0.5 = 20 s.
        assertEquals(20.0, Costing.costSeconds(CAR, edge(7).copy(transitSeconds = 40.0), fraction = 0.5), 1e-9)
        // For bikes the transit time is not used: the full 100 m at 15 km/h takes 24 s.
        assertEquals(24.0, Costing.costSeconds(BICYCLE, edge(7).copy(transitSeconds = 40.0)), 1e-9)
        // Walking: flat 5 km/h; with a climb Tobler's function, uphill slower than downhill.
        assertEquals(72.0, Costing.costSeconds(WALK, edge(7)), 1e-9)
        val hill = edge(7, ascent = 10.0)
        // Going forward climbs the 10 m ascent and costs more than 10 s over the flat 72 s. Going
        // backward, the same edge is a descent and is quicker.
        assertTrue(Costing.costSeconds(WALK, hill, forward = true) > 72.0 + 10)
        assertTrue(Costing.costSeconds(WALK, hill, forward = false) < Costing.costSeconds(WALK, hill, forward = true))
        // With the same 10 m climb, walkSeconds gives a class-15 edge exactly 1.6 times the time
        // of a class-7 edge.
        assertEquals(1.6 * Costing.walkSeconds(edge(7, ascent = 10.0), true, 1.0), Costing.walkSeconds(edge(15, ascent = 10.0), true, 1.0), 1e-9)
    }

    @Test
    fun maneuverBuilderClassifiesTurnsAndNamesTheStreet() {
        // Positive angles turn right and negative angles turn left. 25° still counts as straight
        // on, 30° is already slight, and 170° either way is a U-turn.
        val classes = listOf(20.0, 25.0, 30.0, 60.0, 130.0, 170.0, -30.0, -60.0, -130.0, -170.0).map { ManeuverBuilder.classify(it) }
        assertEquals(
            listOf(ManeuverType.CONTINUE, ManeuverType.CONTINUE, ManeuverType.SLIGHT_RIGHT, ManeuverType.TURN_RIGHT,
                ManeuverType.SHARP_RIGHT, ManeuverType.UTURN, ManeuverType.SLIGHT_LEFT, ManeuverType.TURN_LEFT,
                ManeuverType.SHARP_LEFT, ManeuverType.UTURN),
            classes,
        )
        // 340° wraps into the signed range as 20° to the left.
        assertEquals(-20.0, ManeuverBuilder.normalizeAngle(340.0), 1e-9)
        // North along Długa, straight on into a street of another name, then left: three steps, two maneuvers between.
        fun step(id: Long, name: String, vararg pts: Pair<Double, Double>) = AStarRouter.Step(
            GraphEdge(id, id, id + 1, 1000.0, 7, null, 0, true, true, true, name, pts.map { GeoPoint(it.first, it.second) }), true, 0.0, 1.0)
        // Each step is a 1000 m class-7 edge driven forward. The ids chain 1→2→3→4, and the last
        // step bends from north to west at (52.25, 21.0).
        val steps = listOf(
            step(1, "Długa", 52.22 to 21.0, 52.23 to 21.0), step(2, "Długa", 52.23 to 21.0, 52.24 to 21.0),
            step(3, "Nowa", 52.24 to 21.0, 52.25 to 21.0), step(4, "Zachodnia", 52.25 to 21.0, 52.25 to 20.99),
        )
        // The geometry is the steps' points with the repeated joints removed, and 4000 m is the
        // total length of the four edges.
        val maneuvers = ManeuverBuilder.build(AStarRouter.RoutePath(steps.flatMap { it.edge.geometry }.distinct(), steps, 4000.0, 400.0))
        assertEquals(listOf("Kieruj się: Długa", "Kontynuuj w: Nowa", "Skręć w lewo w: Zachodnia", "Dotarłeś do celu"), maneuvers.map { it.instruction })
        // Each distance is the length driven since the previous maneuver. The two Długa edges
        // merge into 2000 m before Nowa, then there are 1000 m to the left turn and 1000 m to the
        // end.
        assertEquals(listOf(0.0, 2000.0, 1000.0, 1000.0), maneuvers.map { it.distanceMeters })
        // The left turn sits at the node where Nowa ends and Zachodnia begins.
        assertEquals(GeoPoint(52.25, 21.0), maneuvers[2].position)
    }
}
