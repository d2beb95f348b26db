package com.dalvevel.data.routing.graph

import com.dalvevel.core.model.RoutingProfile
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.min

/**
 * Predkosci i czasy przejazdu lukow dla poszczegolnych profili. Dla samochodu
 * ograniczenie maxspeed z luku, jesli jest, zastepuje predkosc wynikajaca z klasy drogi.
 */
internal object Costing {
    fun speedKmh(profile: RoutingProfile, edge: GraphEdge): Double = when (profile) {
        RoutingProfile.CAR -> when (edge.highway) {
            HighwayClass.MOTORWAY -> 110.0
            HighwayClass.TRUNK -> 90.0
            HighwayClass.PRIMARY -> 70.0
            HighwayClass.SECONDARY -> 60.0
            HighwayClass.TERTIARY -> 50.0
            HighwayClass.UNCLASSIFIED -> 40.0
            HighwayClass.RESIDENTIAL -> 30.0
            HighwayClass.SERVICE, HighwayClass.TRACK -> 15.0
            HighwayClass.LIVING_STREET -> 10.0
            HighwayClass.MOTORWAY_LINK -> 60.0
            HighwayClass.TRUNK_LINK -> 55.0
            HighwayClass.PRIMARY_LINK -> 50.0
            HighwayClass.SECONDARY_LINK -> 40.0
            HighwayClass.TERTIARY_LINK -> 35.0
            else -> 20.0
        }.let { base -> edge.maxspeedKmh?.toDouble()?.coerceIn(5.0, 130.0)?.let { min(it, 130.0) } ?: base }

        RoutingProfile.WALK -> if (edge.highway == HighwayClass.STEPS) 2.0 else 5.0
        RoutingProfile.BICYCLE -> when (edge.highway) {
            HighwayClass.TRACK, HighwayClass.PATH -> 12.0
            HighwayClass.CYCLEWAY -> 18.0
            else -> 15.0
        }
    }

    /**
     * Funkcja Toblera: predkosc pieszego w km/h w zaleznosci od nachylenia.
     */
    fun toblerSpeedKmh(slope: Double): Double =
        6.0 * exp(-3.5 * abs(slope + 0.05))

    /** Czas przejscia [fraction] luku w danym kierunku, z uwzglednieniem podejsc i zejsc. */
    fun walkSeconds(edge: GraphEdge, forward: Boolean, fraction: Double): Double {
        val length = edge.lengthMeters * fraction
        if (length <= 0.0) return 0.0
        // Going backward swaps ascent and descent.
        val ascent = (if (forward) edge.ascentMeters else edge.descentMeters) * fraction
        val descent = (if (forward) edge.descentMeters else edge.ascentMeters) * fraction
        val totalVertical = ascent + descent
        if (totalVertical <= 0.0) {
            // Bez danych wysokosci: stala predkosc na plaskim.
            return if (edge.highway == HighwayClass.STEPS) (length / (2.0 / 3.6)) else (length / (5.0 / 3.6))
        }
        // Length is split in proportion to climb. For 100 m with 6 m up and 2 m down, 75 m is
        // walked at slope 0.08 and 25 m at -0.08.
        val upLength = length * (ascent / totalVertical)
        val downLength = length - upLength
        var total = 0.0
        if (upLength > 0.0) total += upLength / (toblerSpeedKmh(ascent / upLength) / 3.6)
        if (downLength > 0.0) total += downLength / (toblerSpeedKmh(-descent / downLength) / 3.6)
        return total * (if (edge.highway == HighwayClass.STEPS) 1.6 else 1.0)
    }

    /** Gorna granica predkosci danego profilu. */
    fun maxSpeedKmh(profile: RoutingProfile): Double = when (profile) {
        // Each value equals the highest speed this object can produce for that profile.
        RoutingProfile.CAR -> 130.0
        RoutingProfile.WALK -> 6.0
        RoutingProfile.BICYCLE -> 18.0
    }

    /**
     * Czas przejazdu [fraction] dlugosci luku danym profilem. Samochod uzywa
     * transitSeconds luku, jesli jest dostepny; pieszy liczony jest z nachyleniem,
     * pozostale przypadki z dlugosci i [speedKmh].
     */
    fun costSeconds(
        profile: RoutingProfile,
        edge: GraphEdge,
        fraction: Double = 1.0,
        forward: Boolean = true,
    ): Double {
        val precomputed = edge.transitSeconds
        // For CAR, precomputed transitSeconds overrides class and maxspeed speeds and is scaled
        // linearly by fraction.
        if (precomputed != null && profile == RoutingProfile.CAR) return precomputed * fraction
        return when (profile) {
            RoutingProfile.WALK -> walkSeconds(edge, forward, fraction)
            else -> (edge.lengthMeters * fraction) / (speedKmh(profile, edge) / 3.6)
        }
    }
}
