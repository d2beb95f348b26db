package com.dalvevel.core.performance

import kotlin.math.abs

/**
 * Bearing/heading smoothing.
 *
 * Rules, in order:
 * 1. wrap-safe difference (350° -> 10° is +20°, not -340°)
 * 2. standstill gating — when nearly stopped the heading is frozen rather
 *    than chased into noise
 * 3. deadband — ignore changes smaller than [deadbandDegrees]
 * 4. exponential smoothing for what remains
 *
 * Pure Kotlin, no Android dependencies.
 */
class BearingFilter(
    private var deadbandDegrees: Double = 5.0,
    private val smoothing: Double = 0.35,
) {

    /**
     * Null until the first update; after that it only ever changes when an update is accepted.
     */
    private var current: Double? = null

    /**
     * Takes effect on the next update. The current value is kept, so nothing is re-filtered.
     */
    fun setDeadband(degrees: Double) {
        deadbandDegrees = degrees
    }

    /** Last output value; stable while gated. Null before the first accepted update. */
    fun value(): Double? = current

    /**
     * @param measured bearing in degrees
     * @param speedMs current speed in m/s; below [STANDSTILL_SPEED_MS] the
     *   measurement is treated as untrustworthy
     * @return the filtered bearing, or null when gated.
     */
    fun update(measured: Double, speedMs: Double = Double.MAX_VALUE): Double? {
        val target = normalize(measured)
        val previous = current

        // The first reading is taken as is, with no speed gate or deadband, so the filter always
        // has a value to compare against.
        if (previous == null) {
            current = target
            return target
        }

        // Gated updates leave current untouched, so value() keeps returning the last accepted
        // bearing.
        if (speedMs < STANDSTILL_SPEED_MS) return null

        val diff = signedDifference(previous, target)
        // The change is measured from the smoothed value, not the last measurement, so slow drift
        // under the deadband never moves the output.
        if (abs(diff) < deadbandDegrees) return null

        // Example: previous 350, measured 10 gives diff +20, so next = 350 + 0.35·20 = 357.
        val next = normalize(previous + smoothing * diff)
        current = next
        return next
    }

    fun reset() {
        current = null
    }

    private companion object {
        const val STANDSTILL_SPEED_MS = 1.0

        /**
         * Kotlin % keeps the sign of the dividend, hence the +360. For example, -30 becomes 330.
         */
        fun normalize(degrees: Double): Double = (degrees % 360.0 + 360.0) % 360.0

        /** Shortest signed difference a -> b in (-180, 180]. */
        fun signedDifference(from: Double, to: Double): Double {
            // Example: 350 -> 10 gives (10 - 350 + 540) % 360 - 180 = 20.
            var diff = (to - from + 540.0) % 360.0 - 180.0
            // Exact opposites come out as -180; mapping them to 180 keeps the range half-open.
            if (diff == -180.0) diff = 180.0
            return diff
        }
    }
}
