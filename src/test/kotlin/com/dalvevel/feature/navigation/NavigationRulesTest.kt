/*
 * Checks navigation rules on plain inputs, with no UI: NavigationEngine's progress, ETA, next
 * maneuver, off-route and finish on a two-point route, OffRouteDetector's thresholds and fix
 * counts, ManeuverSpeaker's rounding and Polish wording, and the vocative forms used by
 * VoicePersona. NavigationEngine and OffRouteDetector keep state between update calls, so the
 * order of calls in those tests is part of what they check.
 */
package com.dalvevel.feature.navigation

import com.dalvevel.core.common.Vocative
import com.dalvevel.core.model.BoundingBox
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.Maneuver
import com.dalvevel.core.model.ManeuverType
import com.dalvevel.core.model.RouteResult
import com.dalvevel.core.model.RoutingProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Progress and ETA, off-route thresholds, spoken distances and Polish plurals, vocative names. */
@RunWith(RobolectricTestRunner::class)
class NavigationRulesTest {

    /**
     * Every maneuver is placed on longitude 21.0, the route's line, at the given latitude.
     */
    private fun maneuver(type: ManeuverType, instruction: String, lat: Double, street: String? = null) =
        Maneuver(type, instruction, street, GeoPoint(lat, 21.0), 0.0, 0.0)

    @Test
    fun engineReportsProgressEtaNextManeuverOffRouteAndFinish() {
        // 1112 m due north in 200 s, with a turn half way.
        val route = RouteResult(
            1112.0, 200.0, listOf(GeoPoint(52.22, 21.0), GeoPoint(52.23, 21.0)),
            listOf(maneuver(ManeuverType.START, "Start", 52.22), maneuver(ManeuverType.TURN_RIGHT, "Skręć w prawo", 52.225),
                maneuver(ManeuverType.DESTINATION, "Cel", 52.23)),
            BoundingBox(52.22, 21.0, 52.23, 21.0), profile = RoutingProfile.CAR,
        )
        val engine = NavigationEngine(route)
        // 52.222 is 0.002° past the start, 222.4 m at 1112 m per 0.01°; remaining 1112 − 222.4 =
        // 889.6 m, scaled to 200 × 889.6 / 1112 = 160 s; the turn at 52.225 is 0.003° ahead, 333.6
        // m.
        val early = engine.update(GeoPoint(52.222, 21.0001))
        assertEquals(222.4, early.traveledMeters, 0.5)
        assertEquals(889.6, early.remainingMeters, 0.5)
        assertEquals(160.0, early.remainingSeconds, 0.2)
        assertEquals("Skręć w prawo", early.nextManeuver!!.instruction)
        assertEquals(333.6, early.distanceToManeuverMeters, 0.5)
        assertEquals(52.222, early.snappedPosition.lat, 1e-9)
        assertFalse(early.offRoute)
        // A maneuver stays next until 10 m past it.
        assertEquals(ManeuverType.TURN_RIGHT, engine.update(GeoPoint(52.22505, 21.0)).nextManeuver!!.type)
        assertEquals(ManeuverType.DESTINATION, engine.update(GeoPoint(52.2252, 21.0)).nextManeuver!!.type)
        // At this latitude 0.0007° of longitude is about 48 m from the line and 0.0006° about 41
        // m, so the engine's limit lies between them.
        assertTrue(engine.update(GeoPoint(52.225, 21.0007)).offRoute)
        assertFalse(engine.update(GeoPoint(52.225, 21.0006)).offRoute)
        // 0.0002° before the end (about 22 m) counts as finished, 0.0003° (about 33 m) does not,
        // and finished is recomputed on every update.
        val end = engine.update(GeoPoint(52.2298, 21.0))
        assertTrue(end.finished)
        assertNull(end.nextManeuver)
        assertFalse(engine.update(GeoPoint(52.2297, 21.0)).finished)
    }

    @Test
    fun offRouteNeedsSeveralFixesBeyondAnAccuracyScaledThreshold() {
        val detector = OffRouteDetector()
        // With no accuracy the threshold is 30 m; accuracies of 20 and 80 give 60 and 120 m.
        assertEquals(30.0, detector.thresholdFor(null), 0.0)
        assertEquals(60.0, detector.thresholdFor(20f), 0.0)
        assertEquals(120.0, detector.thresholdFor(80f), 0.0)
        // A distance equal to the threshold is not suspicious; it must exceed it.
        assertFalse(detector.update(60.0, 20f, 30.0))
        // Four suspicious fixes when slow; it says so once, and a fix on the route clears it.
        assertEquals(listOf(false, false, false, true, false), List(5) { detector.update(61.0, 20f, 30.0) })
        assertEquals(OffRouteDetector.State.OFF_ROUTE, detector.state)
        assertFalse(detector.update(10.0, null, 30.0))
        assertEquals(OffRouteDetector.State.ON_ROUTE, detector.state)
        // Two are enough from 70 km/h.
        assertEquals(listOf(false, true), List(2) { detector.update(31.0, null, 70.0) })
        // Clears the OFF_ROUTE state set by the previous two fixes, so the 90 km/h count starts
        // from zero.
        detector.reset()
        assertEquals(listOf(false, true), List(2) { detector.update(31.0, null, 90.0) })
    }

    @Test
    fun speakerRoundsDistancesAndUsesPolishPlurals() {
        // Rounds to the nearest step: 278 is 22 from 300 and 28 from 250; 10 rises to the step of
        // 50 instead of falling to 0.
        assertEquals(300, ManeuverSpeaker.roundDistance(278.0, 50))
        assertEquals(50, ManeuverSpeaker.roundDistance(10.0, 50))
        assertEquals(60, ManeuverSpeaker.roundDistance(64.0, 20))
        assertEquals("330 metrów", ManeuverSpeaker.describeDistance(333.0))
        assertEquals("1,2 kilometra", ManeuverSpeaker.describeDistance(1234.0))
        assertEquals("12 kilometrów", ManeuverSpeaker.describeDistance(12_400.0))
        // Durations become whole minutes, with at least 1 minute; 150 s gives 3 minutes; endings
        // follow the Polish plural forms: minuta for 1, minuty for 2–4 and 22, minut for 5 and 12.
        assertEquals(
            listOf("1 minuta", "3 minuty", "5 minut", "12 minut", "22 minuty", "1 godzina", "3 godziny i 5 minut", "5 godzin", "2 godziny i 1 minuta"),
            listOf(0.0, 150.0, 300.0, 720.0, 1320.0, 3600.0, 11_100.0, 18_000.0, 7260.0).map { ManeuverSpeaker.describeDuration(it) },
        )
        assertEquals(ManeuverSpeaker.Thresholds(near = 10.0, far = 50.0, roundTo = 10), ManeuverSpeaker.thresholdsFor(RoutingProfile.WALK))
        assertEquals(ManeuverSpeaker.Thresholds(near = 40.0, far = 350.0, roundTo = 50), ManeuverSpeaker.thresholdsFor(RoutingProfile.CAR))
        // With true the text starts lowercase and loses the colon; with false the U-turn text
        // comes back as is.
        assertEquals("skręć w lewo w Polna", ManeuverSpeaker.spoken(maneuver(ManeuverType.TURN_LEFT, "Skręć w lewo w: Polna", 52.0, "Polna"), true))
        assertEquals("Zawróć", ManeuverSpeaker.spoken(maneuver(ManeuverType.UTURN, "Zawróć", 52.0), false))
    }

    @Test
    fun vocativeFollowsPolishRulesAndThePersonaUsesIt() {
        // Blank input gives an empty string; "Zoe" and the two-word name stay unchanged.
        val names = listOf("Anna", "Kasia", "Marek", "Paweł", "Tomasz", "Piotr", "Adam", "Henryk", "Pan", "ojciec", "Zoe", "Jan Maria", "  ")
        assertEquals(
            listOf("Anno", "Kasiu", "Marku", "Pawle", "Tomaszu", "Piotrze", "Adamie", "Henryku", "Panie", "ojcze", "Zoe", "Jan Maria", ""),
            names.map { Vocative.of(it) },
        )
        assertEquals("Piotrze", VoicePersona(VoiceAddress.NAME, "Piotr").salutation)
        // A blank name gives no salutation, and so does VoiceAddress.NONE with a name.
        assertNull(VoicePersona(VoiceAddress.NAME, " ").salutation)
        assertNull(VoicePersona(VoiceAddress.NONE, "Piotr").salutation)
        // The FORMAL address is put in front of the phrase, whose first letter becomes lowercase.
        assertEquals("Jaśnie Panie, prowadzę", VoicePersona(VoiceAddress.FORMAL).decorateAlways("Prowadzę"))
        // An interval of 0 gives no banter; with 5 minutes on a WALK the line comes from
        // TRAIL_BANTER.
        assertNull(VoicePersona(banterIntervalMinutes = 0).banter(RoutingProfile.CAR, false))
        assertTrue(VoicePersona(banterIntervalMinutes = 5).banter(RoutingProfile.WALK, true) in VoicePersona.TRAIL_BANTER)
    }
}
