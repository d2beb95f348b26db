package com.dalvevel.data.traffic

/**
 * Decides whether the router should automatically switch routes because of
 * current traffic.
 */
class RouteDecisionEngine(
    private val config: Config = Config(),
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    data class Config(
        val minimumSavingSeconds: Int = 300,
        val minimumRelativeSaving: Double = 0.10,
        val rerouteCooldownMillis: Long = 5 * 60_000L,
        /** Window after any route switch during which the route is kept. */
        val routeStabilityMillis: Long = 2 * 60_000L,
    )

    sealed interface Decision {
        data class Keep(val reason: String) : Decision
        data class Reroute(
            val savedSeconds: Int,
            val extraMeters: Double,
            val automatic: Boolean,
        ) : Decision
    }

    /** Timestamp of the most recent route change, or null after reset/start. */
    private var lastChangeAt: Long? = null

    // decide never records a switch itself, so this must be called after every route change,
    // including blocking reroutes.
    fun onRouteChanged() {
        lastChangeAt = clock()
    }

    fun reset() {
        lastChangeAt = null
    }

    fun decide(
        currentSeconds: Double,
        alternativeSeconds: Double,
        extraMeters: Double,
        blocking: Boolean,
    ): Decision {
        val saving = currentSeconds - alternativeSeconds
        if (blocking) {
            // A blocking event bypasses the normal rules instead of being hidden by the noise filters.
            return Decision.Reroute(saving.coerceAtLeast(0.0).toInt(), extraMeters, automatic = true)
        }

        val sinceChange = lastChangeAt?.let { clock() - it }
        // The stability window is checked first only to pick the reason. With the defaults, both
        // windows keep the route for five minutes.
        if (sinceChange != null && sinceChange < config.routeStabilityMillis) {
            return Decision.Keep("trasa zmieniona przed chwilą")
        }
        if (sinceChange != null && sinceChange < config.rerouteCooldownMillis) {
            return Decision.Keep("karencja po zmianie trasy")
        }
        if (saving < config.minimumSavingSeconds) return Decision.Keep("oszczędność poniżej progu")
        // Both thresholds must pass. A 300 s saving fails on a 3600 s route (needs 360 s) but
        // passes on a 2400 s route.
        if (saving < currentSeconds * config.minimumRelativeSaving) {
            return Decision.Keep("oszczędność nieistotna wobec długości trasy")
        }

        // The fractional part of the saving is truncated.
        return Decision.Reroute(saving.toInt(), extraMeters, automatic = false)
    }
}
