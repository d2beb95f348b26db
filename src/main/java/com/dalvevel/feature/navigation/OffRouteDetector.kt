package com.dalvevel.feature.navigation

/**
 * Off-route detection with a deviation threshold that grows with the reported GPS
 * accuracy (capped at a maximum), and that requires several consecutive suspicious
 * fixes before confirming off route. Fewer confirmations are needed at or above
 * [Config.fastSpeedKmh] than at lower speeds.
 */
class OffRouteDetector(
    private val config: Config = Config(),
) {
    data class Config(
        /** Minimum deviation threshold in metres. */
        val baseThresholdMeters: Double = 30.0,
        /** Additional threshold as a multiple of the GPS accuracy in metres. */
        val accuracyFactor: Double = 1.5,
        /** Upper bound of the threshold, whatever the accuracy. */
        val maxThresholdMeters: Double = 120.0,
        /** Consecutive suspicious fixes below [fastSpeedKmh] to consider the rider off-route. */
        val confirmationsWhenSlow: Int = 4,
        /** Consecutive suspicious fixes at or above [fastSpeedKmh] (faster response). */
        val confirmationsWhenFast: Int = 2,
        val fastSpeedKmh: Double = 70.0,
    )

    enum class State { ON_ROUTE, POSSIBLY_OFF_ROUTE, OFF_ROUTE }

    var state: State = State.ON_ROUTE
        private set

    private var suspicious = 0

    /**
     * Evaluates a map-matched fix. Returns `true` **only the moment** off route is first
     * confirmed (so the caller reroutes once). A fix within the threshold clears the
     * state back to on-route; further suspicious fixes keep a confirmed off-route.
     */
    fun update(
        deviationMeters: Double,
        accuracyMeters: Float?,
        speedKmh: Double,
    ): Boolean {
        val threshold = thresholdFor(accuracyMeters)
        // A deviation exactly at the threshold counts as on route, and one such fix clears the
        // whole streak.
        if (deviationMeters <= threshold) {
            suspicious = 0
            state = State.ON_ROUTE
            return false
        }

        suspicious += 1
        // Speed is read per fix, so a third suspicious fix at 70 km/h confirms at once.
        val required =
            if (speedKmh >= config.fastSpeedKmh) {
                config.confirmationsWhenFast
            } else {
                config.confirmationsWhenSlow
            }
        if (suspicious < required) {
            state = State.POSSIBLY_OFF_ROUTE
            return false
        }

        // Later suspicious fixes keep OFF_ROUTE but return false.
        val wasAlreadyOffRoute = state == State.OFF_ROUTE
        state = State.OFF_ROUTE
        return !wasAlreadyOffRoute
    }

    /**
     * After this, the next confirmation returns true again.
     */
    fun reset() {
        suspicious = 0
        state = State.ON_ROUTE
    }

    /** Effective threshold for the current GPS accuracy. */
    fun thresholdFor(accuracyMeters: Float?): Double {
        // Null, zero, negative or NaN accuracy counts as 0, giving the base threshold. Example: 20
        // m gives 30 + 1.5 × 20 = 60 m; 80 m gives 150, capped at 120.
        val accuracy =
            accuracyMeters?.takeIf { it > 0.0 }?.toDouble() ?: 0.0
        val adaptive = config.baseThresholdMeters + config.accuracyFactor * accuracy
        return adaptive.coerceAtMost(config.maxThresholdMeters)
    }
}
