/*
 * Turns an A* route into turn-by-turn maneuvers: a START at the first geometry point, a
 * DESTINATION at the last, and between them one maneuver at each step junction where the turn is
 * not CONTINUE or the edge name changes. Distance builds up per step as edge length times the
 * traversed fraction and resets after each maneuver it is attached to. Turn angles come from
 * bearings on each step's directed geometry slice. Duration is left at 0.0 everywhere.
 */
package com.dalvevel.data.routing.graph

import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.Maneuver
import com.dalvevel.core.model.ManeuverType
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Buduje listę manewrów z wyniku A* ([AStarRouter.RoutePath]) w geometrii kierunkowanej
 * ([AStarRouter.sliceGeometry]) na krawędziach krokowych.
 *
 * Decyzje:
 *  - próg skrętu 25° (poniżej — kontynuuj),
 *  - U-turn >160°,
 *  - manewr powstaje, gdy między krokami zmienia się kierunek lub nazwa drogi,
 *  - [Maneuver.distanceMeters] = odległość od poprzedniego manewru (ostatni = do celu).
 */
internal object ManeuverBuilder {

    fun build(path: AStarRouter.RoutePath): List<Maneuver> {
        val steps = path.steps
        if (steps.isEmpty() || path.geometry.size < 2) return emptyList()

        val maneuvers = mutableListOf<Maneuver>()
        maneuvers += Maneuver(
            type = ManeuverType.START,
            instruction = steps.first().edge.name?.let { "Kieruj się: $it" } ?: "Rozpocznij jazdę",
            streetName = steps.first().edge.name,
            position = path.geometry.first(),
            distanceMeters = 0.0,
            durationSeconds = 0.0,
        )

        var pending = 0.0 // odległość zebrana od poprzedniego manewru
        // Only junctions between consecutive steps are visited; the last step's length is added in
        // the DESTINATION maneuver.
        for (i in 0 until steps.lastIndex) {
            val prev = steps[i]
            val next = steps[i + 1]
            // A 200 m edge entered at 0.25 and exited at 0.75 adds 100 m; abs keeps reversed
            // traversal (exitAt < enterAt) positive.
            pending += prev.edge.lengthMeters * abs(prev.exitAt - prev.enterAt)

            // When a bearing cannot be computed, the junction is skipped, but its distance stays
            // in pending and goes to the next maneuver.
            val inAngle = exitBearing(prev) ?: continue
            val outAngle = entryBearing(next) ?: continue
            // Example: in 350°, out 10° gives -340, normalized to 20, which classifies as
            // CONTINUE.
            val delta = normalizeAngle(outAngle - inAngle)
            val sameStreet = next.edge.name == prev.edge.name
            val type = classify(delta)
            // A slight bend onto a differently named edge still yields a CONTINUE maneuver
            // carrying the new street name.
            if (type == ManeuverType.CONTINUE && sameStreet) continue

            val at = joinPoint(prev)
            maneuvers += Maneuver(
                type = type,
                instruction = instructionFor(type, next.edge.name),
                streetName = next.edge.name,
                position = at,
                distanceMeters = pending,
                durationSeconds = 0.0,
            )
            pending = 0.0
        }

        maneuvers += Maneuver(
            type = ManeuverType.DESTINATION,
            instruction = "Dotarłeś do celu",
            streetName = null,
            position = path.geometry.last(),
            distanceMeters = pending + steps.last().let { it.edge.lengthMeters * abs(it.exitAt - it.enterAt) },
            durationSeconds = 0.0,
        )
        return maneuvers
    }

    fun classify(turnDegrees: Double): ManeuverType = when {
        // Bounds are strict: exactly 160 is SHARP_RIGHT and exactly ±25 is CONTINUE; positive
        // means right, negative left.
        turnDegrees > 160.0 || turnDegrees < -160.0 -> ManeuverType.UTURN
        turnDegrees > 120.0 -> ManeuverType.SHARP_RIGHT
        turnDegrees > 55.0 -> ManeuverType.TURN_RIGHT
        turnDegrees > 25.0 -> ManeuverType.SLIGHT_RIGHT
        turnDegrees < -120.0 -> ManeuverType.SHARP_LEFT
        turnDegrees < -55.0 -> ManeuverType.TURN_LEFT
        turnDegrees < -25.0 -> ManeuverType.SLIGHT_LEFT
        else -> ManeuverType.CONTINUE
    }

    private fun instructionFor(type: ManeuverType, nextStreet: String?): String {
        // A null street gives an empty suffix; UTURN ignores the street.
        val onto = nextStreet?.let { " w: $it" }.orEmpty()
        return when (type) {
            ManeuverType.TURN_LEFT -> "Skręć w lewo$onto"
            ManeuverType.TURN_RIGHT -> "Skręć w prawo$onto"
            ManeuverType.SLIGHT_LEFT -> "Lekko w lewo$onto"
            ManeuverType.SLIGHT_RIGHT -> "Lekko w prawo$onto"
            ManeuverType.SHARP_LEFT -> "Ostro w lewo$onto"
            ManeuverType.SHARP_RIGHT -> "Ostro w prawo$onto"
            ManeuverType.UTURN -> "Zawróć"
            else -> "Kontynuuj$onto"
        }
    }

    /** Geometria krawędzi przycięta do odcinka enterAt→exitAt; przy mniej niż 2 punktach — pełna geometria. */
    private fun directedGeometry(step: AStarRouter.Step): List<GeoPoint> {
        val sliced = AStarRouter.sliceGeometry(step.edge.geometry, step.enterAt, step.exitAt)
        // Falls back to the whole edge geometry, whose order may not follow the travel direction.
        return if (sliced.size >= 2) sliced else step.edge.geometry
    }

    private fun exitBearing(step: AStarRouter.Step): Double? {
        val g = directedGeometry(step)
        if (g.size < 2) return null
        return bearing(g[g.size - 2], g.last())
    }

    private fun entryBearing(step: AStarRouter.Step): Double? {
        val g = directedGeometry(step)
        if (g.size < 2) return null
        return bearing(g[0], g[1])
    }

    private fun joinPoint(step: AStarRouter.Step): GeoPoint = directedGeometry(step).last()

    fun bearing(a: GeoPoint, b: GeoPoint): Double {
        val lat1 = Math.toRadians(a.lat)
        val lat2 = Math.toRadians(b.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        // atan2 returns -180..180; adding 360 and taking the remainder maps it to [0, 360), e.g.
        // -90 becomes 270.
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }

    fun normalizeAngle(deg: Double): Double {
        // Kotlin's % keeps the dividend's sign, so the result lies in (-360, 360) before folding:
        // 190 becomes -170 and -340 becomes 20.
        var d = deg % 360.0
        if (d > 180.0) d -= 360.0
        if (d < -180.0) d += 360.0
        return d
    }
}
