package com.dalvevel.data.traffic

import com.dalvevel.core.common.GeoMath
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.data.traffic.TrafficImpactAnalyzer.Impact
import com.dalvevel.data.traffic.datex.DatexIIParser
import java.time.OffsetDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the traffic jobs rest on: DATEX II reading, map matching, route impact, detour decisions. */
class TrafficRulesTest {

    private val now = OffsetDateTime.parse("2025-03-01T12:00:00+01:00").toInstant().toEpochMilli()

    private fun rec(type: String, body: String = "", point: String = POINT) =
        "<situationRecord xsi:type=\"$type\" id=\"r\">$body$point</situationRecord>"

    private fun parse(vararg records: String) = DatexIIParser("T", clock = { now }).parse(
        ("<d2LogicalModel xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><situation>" +
            records.joinToString("") + "</situation></d2LogicalModel>").byteInputStream(),
    )

    @Test
    fun parserTypeRules() {
        val types = parse(
            rec("d2:Accident"),
            rec("MaintenanceWorks"),
            rec("ConstructionWorks"),
            rec("GeneralObstruction"),
            rec("PoorEnvironmentConditions"),
            rec("PublicEvent"),
            rec("AbnormalTraffic"),
            rec("RoadOrCarriagewayOrLaneManagement", "<roadOrCarriagewayOrLaneManagementType>roadClosed</roadOrCarriagewayOrLaneManagementType>"),
            rec("RoadOrCarriagewayOrLaneManagement", "<roadOrCarriagewayOrLaneManagementType>laneClosures</roadOrCarriagewayOrLaneManagementType>"),
            rec("EnvironmentalObstruction", "<environmentalObstructionType>flooding</environmentalObstructionType>"),
            rec("EnvironmentalObstruction", "<environmentalObstructionType>snowDrifts</environmentalObstructionType>"),
            // An unknown descriptor keeps the type from xsi:type.
            rec("Accident", "<accidentType>collision</accidentType>"),
        ).map { it.type }
        assertEquals(
            listOf(
                TrafficEventType.ACCIDENT, TrafficEventType.ROADWORKS, TrafficEventType.ROADWORKS,
                TrafficEventType.OBSTACLE, TrafficEventType.WEATHER, TrafficEventType.EVENT, TrafficEventType.OTHER,
                TrafficEventType.ROAD_CLOSED, TrafficEventType.LANE_CLOSED, TrafficEventType.FLOOD, TrafficEventType.ICE,
                TrafficEventType.ACCIDENT,
            ),
            types,
        )
        // Only a closure blocks.
        assertEquals(listOf(TrafficEventType.ROAD_CLOSED), TrafficEventType.entries.filter { it.blocking })
    }

    @Test
    fun parserSeverityFieldsAndRecordsWithoutPosition() {
        val events = parse(
            rec("Accident", "<severity>highest</severity><roadNumber>DK7</roadNumber><roadNumber>S7</roadNumber>" +
                "<roadName>Główna</roadName><directionBound>southBound</directionBound>" +
                "<impact><delays><delayTimeValue>420.0</delayTimeValue></delays></impact>" +
                "<generalPublicComment><comment><values><value>Zderzenie</value><value>Collision</value></values></comment></generalPublicComment>"),
            rec("Accident", "<severity>none</severity>"),
            rec("Accident", "<severity>medium</severity>"),
            rec("Accident", "<severity>unknown</severity>"),
            rec("Accident"),
            // No point, or a latitude without its longitude: nothing to draw, the record is dropped.
            rec("Accident", point = ""),
            rec("Accident", point = "<pointCoordinates><latitude>52.2</latitude></pointCoordinates>"),
        )
        assertEquals(
            listOf(TrafficSeverity.HIGH, TrafficSeverity.LOW, TrafficSeverity.MEDIUM, TrafficSeverity.UNKNOWN, TrafficSeverity.UNKNOWN),
            events.map { it.severity },
        )
        val e = events.first()
        assertEquals("T:r", e.id)
        assertEquals("T", e.provider)
        assertEquals("DK7", e.roadRef)
        assertEquals("Główna", e.roadName)
        assertEquals(180.0, e.directionDegrees!!, 0.0)
        assertEquals(420, e.delaySeconds)
        assertEquals("Zderzenie", e.description)
        assertEquals(listOf(GeoPoint(52.23, 21.01)), e.geometry)
        assertNull(events[1].delaySeconds)
    }

    @Test
    fun parserTimeRules() {
        val later = "2025-03-01T14:00:00+01:00"
        val events = parse(
            rec("Accident", "<situationRecordVersionTime>2025-03-01T11:30:00Z</situationRecordVersionTime>" +
                "<overallStartTime>2025-03-01T10:00:00+01:00</overallStartTime><overallEndTime>$later</overallEndTime>"),
            // A past end time and a time without offset: the event lives for the default TTL from now.
            rec("Accident", "<overallStartTime>2025-03-01T10:00:00</overallStartTime><overallEndTime>2025-03-01T11:00:00+01:00</overallEndTime>"),
        )
        val (a, b) = events
        assertEquals(OffsetDateTime.parse("2025-03-01T10:00:00+01:00").toInstant().toEpochMilli(), a.startTime)
        assertEquals(OffsetDateTime.parse(later).toInstant().toEpochMilli(), a.endTime)
        assertEquals(a.endTime, a.expiresAt)
        assertEquals(OffsetDateTime.parse("2025-03-01T11:30:00Z").toInstant().toEpochMilli(), a.updatedAt)
        assertNull(b.startTime)
        assertEquals(now + 15 * 60_000L, b.expiresAt)
        assertEquals(now, b.updatedAt)
        assertTrue(b.isFresh(now + 15 * 60_000L - 1))
        assertFalse(b.isFresh(now + 15 * 60_000L))
    }

    private class Edge(
        override val id: Long,
        override val geometry: List<GeoPoint>,
        override val name: String? = null,
        override val ref: String? = null,
    ) : TrafficMapMatcher.EdgeCandidate {
        override val roadClass = 3
    }

    private fun east(id: Long, lat: Double, name: String? = null, ref: String? = null) =
        Edge(id, listOf(GeoPoint(lat, 21.000), GeoPoint(lat, 21.010)), name, ref)
    private fun west(id: Long, lat: Double) = Edge(id, east(id, lat).geometry.reversed())

    private fun event(vararg points: GeoPoint, name: String? = null, ref: String? = null, direction: Double? = null) =
        TrafficEvent("e", "T", TrafficEventType.ACCIDENT, geometry = points.toList(), roadName = name, roadRef = ref,
            directionDegrees = direction, updatedAt = 0, expiresAt = 1)

    @Test
    fun matcherScoring() {
        val at = GeoPoint(52.2300, 21.005)
        // Distance (0.5 at 0 m to 0 at 40 m) plus an equal name (0.15, case and spaces folded).
        val named = event(at, name = "Główna")
        val on = east(1, 52.2300, " główna")
        val near = east(2, 52.2302, "Główna") // 22 m: 0.22 + 0.15, under the 0.5 minimum
        val far = east(3, 52.2305, "Główna") // 55 m: beyond 40 m
        assertEquals(listOf(1L), TrafficMapMatcher.match(named, listOf(on, near, far)).map { it.edgeId })
        // Without the minimum, the near edge stays alone; next to the 0.65 winner it falls under 75%.
        assertEquals(listOf(2L), TrafficMapMatcher.match(named, listOf(near, far), minimumScore = 0.0).map { it.edgeId })
        assertEquals(listOf(1L), TrafficMapMatcher.match(named, listOf(on, near), minimumScore = 0.0).map { it.edgeId })
        // An edge with a single point is not scored.
        assertTrue(TrafficMapMatcher.match(named, listOf(Edge(4, listOf(at), "Główna"))).isEmpty())

        // Road numbers: "DK-7" equals "7" (+0.3); a different number costs 0.3.
        val dk7 = event(at, ref = "DK-7")
        assertEquals(listOf(5L), TrafficMapMatcher.match(dk7, listOf(east(5, 52.2302, ref = "7"), east(6, 52.2300, ref = "8"))).map { it.edgeId })

        // Direction: agreeing with the drawn edge adds 0.2, opposing takes 0.2 away.
        val eastbound = event(at, direction = 90.0)
        assertEquals(listOf(7L), TrafficMapMatcher.match(eastbound, listOf(east(7, 52.2300), west(8, 52.2300))).map { it.edgeId })

        // Shape: a stretch parallel to the edge (either way) adds 0.15; a single point never does.
        val stretch = event(GeoPoint(52.2301, 21.004), GeoPoint(52.2301, 21.006))
        assertEquals(setOf(9L, 10L), TrafficMapMatcher.match(stretch, listOf(east(9, 52.2300), west(10, 52.2300))).map { it.edgeId }.toSet())
        assertTrue(TrafficMapMatcher.match(event(GeoPoint(52.2301, 21.005)), listOf(east(9, 52.2300))).isEmpty())
    }

    private val route = listOf(GeoPoint(52.23, 21.00), GeoPoint(52.23, 21.01), GeoPoint(52.23, 21.02))

    private fun impact(lat: Double, direction: Double? = null, corridor: Double = 60.0, delay: Int? = null,
                       type: TrafficEventType = TrafficEventType.ACCIDENT) = TrafficImpactAnalyzer.analyze(
        event(GeoPoint(lat, 21.015), direction = direction).copy(delaySeconds = delay, type = type), route, corridor,
    )

    @Test
    fun impactDirectionAndDistanceRules() {
        // Distance from the start runs to the middle of the nearest segment: 1.5 segments here.
        val on = impact(52.2302, delay = 240) as Impact.OnRoute
        assertEquals(1.5 * GeoMath.haversineMeters(route[0], route[1]), on.distanceAheadMeters, 0.01)
        assertEquals(240, on.delaySeconds)
        assertFalse(on.blocking)
        assertEquals(0, (impact(52.2302) as Impact.OnRoute).delaySeconds)
        assertTrue((impact(52.2302, type = TrafficEventType.ROAD_CLOSED) as Impact.OnRoute).blocking)
        // 111 m off the route: outside the 60 m corridor, inside a 150 m one.
        assertEquals(Impact.Irrelevant, impact(52.2310))
        assertTrue(impact(52.2310, corridor = 150.0) is Impact.OnRoute)
        // The route heads east (90°): up to 100° apart counts, more is the other carriageway.
        assertTrue(impact(52.2302, direction = 0.0) is Impact.OnRoute)
        assertTrue(impact(52.2302, direction = 185.0) is Impact.OnRoute)
        assertEquals(Impact.Irrelevant, impact(52.2302, direction = 200.0))
        assertEquals(Impact.Irrelevant, impact(52.2302, direction = 270.0))
        // No route segment or no event point: nothing to judge.
        assertEquals(Impact.Irrelevant, TrafficImpactAnalyzer.analyze(on.event, route.take(1)))
        assertEquals(Impact.Irrelevant, TrafficImpactAnalyzer.analyze(on.event.copy(geometry = emptyList()), route))

        // Worth a reroute: a closure always; otherwise a known delay of at least 5 minutes.
        assertTrue(TrafficImpactAnalyzer.worthRerouting(on.copy(delaySeconds = 0, blocking = true)))
        assertTrue(TrafficImpactAnalyzer.worthRerouting(on.copy(delaySeconds = 300)))
        assertFalse(TrafficImpactAnalyzer.worthRerouting(on.copy(delaySeconds = 299)))
        assertFalse(TrafficImpactAnalyzer.worthRerouting(on.copy(delaySeconds = 0), minimumDelaySeconds = 0))
    }

    @Test
    fun decisionKeepAndRerouteRules() {
        var t = 0L
        val engine = RouteDecisionEngine(clock = { t })
        val keep = { cur: Double, alt: Double -> (engine.decide(cur, alt, 0.0, false) as RouteDecisionEngine.Decision.Keep).reason }
        // Saving must reach 300 s and 10% of the current time; seconds are truncated.
        assertEquals("oszczędność poniżej progu", keep(1000.0, 750.9))
        assertEquals("oszczędność nieistotna wobec długości trasy", keep(3600.0, 3300.0))
        assertEquals(RouteDecisionEngine.Decision.Reroute(300, 150.0, automatic = false), engine.decide(2400.0, 2099.5, 150.0, false))
        // A closure reroutes by itself, even with no saving.
        assertEquals(RouteDecisionEngine.Decision.Reroute(0, 900.0, automatic = true), engine.decide(1000.0, 1200.0, 900.0, true))

        // After a route change: kept for 2 min (stability), then until 5 min (cooldown); closures still reroute.
        engine.onRouteChanged()
        t = 60_000
        assertEquals("trasa zmieniona przed chwilą", keep(2400.0, 1800.0))
        assertTrue(engine.decide(2400.0, 1800.0, 0.0, true) is RouteDecisionEngine.Decision.Reroute)
        t = 3 * 60_000
        assertEquals("karencja po zmianie trasy", keep(2400.0, 1800.0))
        t = 5 * 60_000
        assertTrue(engine.decide(2400.0, 1800.0, 0.0, false) is RouteDecisionEngine.Decision.Reroute)
        engine.onRouteChanged()
        engine.reset()
        assertTrue(engine.decide(2400.0, 1800.0, 0.0, false) is RouteDecisionEngine.Decision.Reroute)
    }

    private companion object {
        const val POINT = "<pointByCoordinates><pointCoordinates><latitude>52.23</latitude><longitude>21.01</longitude></pointCoordinates></pointByCoordinates>"
    }
}
