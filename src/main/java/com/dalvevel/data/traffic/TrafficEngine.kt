/*
 * Decides when to fetch traffic events for the stretch of route ahead and keeps them in the store.
 * refreshIfNeeded first checks settings, route and connectivity. It then throttles by time elapsed
 * and distance moved, unless onConnectivityRestored has flagged a reconnection. When it fetches,
 * it records the time and position of the fetch. That state lives in plain fields with no
 * synchronization.
 */
package com.dalvevel.data.traffic

import com.dalvevel.core.common.GeoMath
import com.dalvevel.core.connectivity.ConnectivityRepository
import com.dalvevel.core.connectivity.ConnectivityState
import com.dalvevel.core.model.BoundingBox
import com.dalvevel.core.model.GeoPoint

@Suppress("SwallowedException")
class TrafficEngine(
    private val provider: TrafficProvider,
    private val cache: TrafficStore,
    private val connectivity: ConnectivityRepository,
    private val policy: TrafficPolicy = TrafficPolicy(),
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    sealed interface Status {
        data class Refreshed(val events: Int) : Status
        data object Disabled : Status
        data object NotConfigured : Status
        data object NoConnectivity : Status
        data object MeteredNotAllowed : Status
        data object NotNavigating : Status
        data object TooSoon : Status
        data object NotMovedEnough : Status
        data class Failed(val message: String) : Status
    }

    // Time and position of the last fetch attempt; while both are null, neither throttle check can
    // fire.
    private var lastRefreshAt: Long? = null
    private var lastRefreshFrom: GeoPoint? = null
    // Set by onConnectivityRestored and cleared only once a fetch is attempted, so one
    // reconnection skips throttling exactly once.
    private var networkRestoredPending: Boolean = false

    fun onConnectivityRestored() {
        networkRestoredPending = true
    }

    suspend fun refreshIfNeeded(
        settings: TrafficSettings,
        hasRoute: Boolean,
        position: GeoPoint?,
        routeAhead: List<GeoPoint>,
        speedKmh: Double,
    ): Status {
        if (!settings.enabled) return Status.Disabled
        if (settings.datexEndpoint.isBlank()) return Status.NotConfigured
        if (!hasRoute || position == null || routeAhead.size < 2) return Status.NotNavigating

        val state = connectivity.current()
        if (!state.usable) return Status.NoConnectivity
        if (state == ConnectivityState.METERED && !settings.allowMetered) {
            return Status.MeteredNotAllowed
        }

        val now = clock()
        val justReconnected = networkRestoredPending
        if (!justReconnected) {
            val sinceLast = lastRefreshAt?.let { now - it }
            if (sinceLast != null && sinceLast < policy.refreshInterval) {
                return Status.TooSoon
            }
            // The movement check only fires when the refresh interval has already passed. A
            // stationary device is therefore still refreshed once STATIONARY_FACTOR intervals have
            // elapsed: with a 60000 ms interval, a device that has not moved refreshes after
            // 180000 ms.
            val moved = lastRefreshFrom?.let { GeoMath.haversineMeters(it, position) }
            if (moved != null && moved < policy.minimumMovementMeters &&
                sinceLast != null &&
                sinceLast < policy.refreshInterval * STATIONARY_FACTOR
            ) {
                return Status.NotMovedEnough
            }
        }

        val lookAhead = TrafficPolicy.lookAheadFor(policy, speedKmh)
        val area = RouteCorridor.ahead(routeAhead, 0, lookAhead, policy.corridorWidthKm)
            ?: return Status.NotNavigating

        val fetched = provider.events(area)
        // The time, position and pending flag are updated before the result is inspected, so a
        // failed fetch also starts a new throttle window.
        lastRefreshAt = now
        lastRefreshFrom = position
        networkRestoredPending = false

        return fetched.fold(
            onSuccess = { incoming ->
                val timestamped = incoming.map { event ->
                    if (event.expiresAt > now) {
                        event
                    } else {
                        event.copy(expiresAt = now + policy.defaultTtlMillis)
                    }
                }
                cache.put(timestamped)
                cache.purge(now)
                Status.Refreshed(timestamped.size)
            },
            onFailure = {
                Status.Failed(it.message ?: "nieznany błąd dostawcy")
            },
        )
    }

    /** Zdarzenia w obszarze, które są jeszcze ważne w tej chwili. */
    fun cached(area: BoundingBox): List<TrafficEvent> = cache.fresh(area, clock())

    private companion object {
        /** Po tylu okresach odświeżania bez ruchu i tak odświeżamy. */
        const val STATIONARY_FACTOR = 3
    }
}
