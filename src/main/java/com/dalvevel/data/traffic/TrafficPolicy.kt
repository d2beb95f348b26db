/*
 * Holds the traffic feature's tunable limits as one immutable value and derives the
 * speed-dependent look-ahead distance from it.
 */
package com.dalvevel.data.traffic

import kotlin.math.min
import kotlin.ranges.coerceAtLeast

/**
 * All the numbers, in one place. Every limit the traffic feature applies lives here.
 *
 * @property corridorWidthKm width of the route corridor in kilometers
 * @property lookAheadKm upper bound on the look-ahead horizon, see [lookAheadFor]
 * @property lookAheadMinutes how far ahead of the user traffic is relevant - converted to
 *   a kilometer horizon by the current speed, so fast travel looks further ahead
 * @property refreshInterval how often traffic is refreshed
 * @property minimumMovementMeters minimum movement in meters
 * @property defaultTtlMillis default time-to-live in milliseconds
 * @property allowMetered whether metered connections may be used
 */
data class TrafficPolicy(
    val corridorWidthKm: Double = 5.0,
    val lookAheadKm: Double = 150.0,
    val lookAheadMinutes: Int = 90,
    val refreshInterval: Long = 5 * 60 * 1000L,
    val minimumMovementMeters: Double = 10_000.0,
    val defaultTtlMillis: Long = 15 * 60 * 1000L,
    val allowMetered: Boolean = true,
) {
    /**
     * lookAheadFor takes the policy as a parameter rather than reading it from an instance.
     */
    companion object {
        /**
         * The look-ahead horizon for [speedKmh]: the distance driven in
         * [lookAheadMinutes], with the speed floored at 30 km/h, and capped
         * at the [policy]'s absolute [TrafficPolicy.lookAheadKm] maximum.
         */
        fun lookAheadFor(
            policy: TrafficPolicy,
            speedKmh: Double,
        ): Double {
            // Example: 60 km/h over 90 minutes gives 60 * 90 / 60 = 90 km, while 10 km/h is
            // floored to 30 and gives 45 km.
            val bySpeed = speedKmh.coerceAtLeast(30.0) * policy.lookAheadMinutes / 60.0
            // At 120 km/h the 180 km result is capped to the default 150 km, so with the defaults
            // lookAheadKm only matters above 100 km/h.
            return min(bySpeed, policy.lookAheadKm)
        }
    }
}
