/*
 * Drives navigation state for a screen from either live GPS fixes or a simulated drive along the
 * route geometry. Both sources feed the same onFix path. onFix advances the NavigationEngine,
 * publishes progress into the state flow and triggers voice prompts. When OffRouteDetector reports
 * a deviation, it requests a new route from RoutingEngine, and a successful reroute swaps in a
 * fresh engine and resets the detector and speaker. The engine, the destination and the two jobs
 * are shared mutable state, and stop clears them all and restores the default state.
 */
package com.dalvevel.feature.navigation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalvevel.core.common.GeoMath
import com.dalvevel.core.location.LocationAccuracyMode
import com.dalvevel.core.location.LocationRepository
import com.dalvevel.core.location.LocationState
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.RouteRequest
import com.dalvevel.core.model.RouteResult
import com.dalvevel.core.model.RoutingOutcome
import com.dalvevel.core.model.RoutingProfile
import com.dalvevel.data.routing.RoutingEngine
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Ekran nawigacji. Obsługuje dwa źródła pozycji:
 *
 *  - GPS z repozytorium lokalizacji (`start`/`stop`),
 *  - symulację — krok po trasie co [SIMULATION_TICK_MS] (`toggleSimulation`).
 *
 * Silnik śledzenia ([NavigationEngine]) i detektor odchyłki ([OffRouteDetector])
 * są tutaj spinane ze stanem i pozycją. Gdy użytkownik zjedzie z trasy,
 * przelicza ją na nowo od bieżącej pozycji i wymienia silnik (wraz z resetem głosu).
 */
class NavigationViewModel(
    private val locationRepository: LocationRepository,
    private val routingEngine: RoutingEngine,
    private val speaker: ManeuverSpeaker?,
) : ViewModel() {

    /**
     * Every update replaces the state with a copy, so later reads within onFix see values written
     * earlier in the same call.
     */
    private val _state = MutableStateFlow(NavigationUiState())
    val state: StateFlow<NavigationUiState> = _state.asStateFlow()

    /**
     * Null means no navigation is running, and onFix then drops every fix.
     */
    private var engine: NavigationEngine? = null
    private val offRouteDetector = OffRouteDetector()
    private var locationJob: Job? = null
    private var simulationJob: Job? = null
    /**
     * Target kept for reroute, which returns without doing anything while it is null.
     */
    private var destination: GeoPoint? = null

    /**
     * Rozpoczyna prawdziwą nawigację z pozycji GPS. Zmianę trasy w trakcie
     * jazdy robi [rerouteNow].
     */
    fun start(route: RouteResult, destination: GeoPoint) {
        this.destination = destination
        // A fresh engine, a reset detector and a reset speaker mean that progress, deviation
        // counts and prompts never carry over from an earlier route.
        engine = NavigationEngine(route)
        offRouteDetector.reset()
        speaker?.reset()
        speaker?.sayStarted(route.distanceMeters, route.durationSeconds, route.ascentMeters)
        _state.value = NavigationUiState(active = true, route = route)

        // The previous collection is cancelled so that calling `start` twice does not process each
        // fix twice; a running simulation ends too.
        simulationJob?.cancel()
        locationJob?.cancel()
        locationJob = viewModelScope.launch {
            locationRepository.locationUpdates(LocationAccuracyMode.NAVIGATION).collect { loc ->
                if (loc is LocationState.Fix) onFix(loc)
            }
        }
    }

    /**
     * Włącza/wyłącza symulację przejazdu po geometrii trasy. Kroczy po punktach
     * ze stałą prędkością, emitując pozycje jak GPS.
     */
    fun toggleSimulation(route: RouteResult, destination: GeoPoint) {
        // A second call stops the simulation but keeps the engine and route, so the last progress
        // stays shown.
        if (_state.value.simulating) {
            simulationJob?.cancel()
            simulationJob = null
            _state.value = _state.value.copy(message = "Symulacja zatrzymana", simulating = false)
            return
        }
        // Symulacja zastępuje wejście GPS.
        locationJob?.cancel()
        locationJob = null
        this.destination = destination
        engine = NavigationEngine(route)
        offRouteDetector.reset()
        speaker?.reset()
        _state.value = NavigationUiState(active = true, route = route, simulating = true)

        simulationJob = viewModelScope.launch {
            // Stała prędkość i stały czas kroku.
            val speedMps = SIMULATION_SPEED_KMH / 3.6
            // At 150 km/h the speed is about 41.67 m/s, so each 300 ms tick advances 41.67 × 0.3 =
            // 12.5 m.
            val stepMeters = speedMps * (SIMULATION_TICK_MS / 1000.0)
            var travelled = 0.0
            val total = routeLength(route.geometry)
            // Positions are emitted up to the total length. A single-point route yields one fix at
            // that point, and an empty geometry breaks at once because pointAlong returns null.
            while (travelled <= total) {
                val pos = pointAlong(route.geometry, travelled) ?: break
                // The point one step ahead supplies the simulated heading. Past the end it is
                // clamped to the last point of the route.
                val ahead = pointAlong(route.geometry, travelled + stepMeters)
                val fix = LocationState.Fix(
                    position = pos,
                    accuracyMeters = 5f,
                    bearingDegrees = ahead?.let { bearingBetween(pos, it) },
                    speedMetersPerSecond = speedMps.toFloat(),
                    timestampMillis = System.currentTimeMillis(),
                    stale = false,
                )
                onFix(fix)
                travelled += stepMeters
                delay(SIMULATION_TICK_MS)
            }
            // Only the simulating flag is cleared when the drive ends. The engine and the active
            // state remain until stop is called.
            _state.value = _state.value.copy(simulating = false)
        }
    }

    fun stop() {
        simulationJob?.cancel()
        simulationJob = null
        locationJob?.cancel()
        locationJob = null
        engine = null
        speaker?.reset()
        _state.value = NavigationUiState()
    }

    private suspend fun onFix(fix: LocationState.Fix) {
        val eng = engine ?: return
        if (fix.stale) return
        val progress = eng.update(fix.position)
        // This is read before the state is overwritten, so sayArrived fires only on the fix that
        // first finishes the route and not on every later one.
        val arrivedBefore = _state.value.update?.finished == true
        // Speed is converted from m/s to km/h, so 10 m/s becomes 36 km/h. A missing speed counts
        // as 0.
        _state.value = _state.value.copy(
            update = progress,
            bearingDegrees = fix.bearingDegrees,
            speedKmh = (fix.speedMetersPerSecond ?: 0f) * 3.6,
        )

        // Luźne komunikaty głosowe w trakcie jazdy.
        _state.value.route?.let { r ->
            speaker?.sayBanter(
                nowMillis = System.currentTimeMillis(),
                profile = r.profile,
                mountainous = r.ascentMeters >= VoicePersona.MOUNTAIN_ASCENT_M,
            )
        }

        // Głos: postęp względem najbliższego manewru.
        progress.nextManeuver?.let { m ->
            val profile = _state.value.route?.profile
                ?: RoutingProfile.CAR
            speaker?.onProgress(m, progress.distanceToManeuverMeters, profile)
        }

        // On arrival the method returns before off-route detection, so a finished route is never
        // rerouted from here.
        if (progress.finished) {
            if (!arrivedBefore) speaker?.sayArrived()
            _state.value = _state.value.copy(message = "Dotarłeś do celu")
            return
        }

        // Detekcja odchyłki → przeliczenie od bieżącej pozycji.
        if (offRouteDetector.update(progress.deviationMeters, fix.accuracyMeters, _state.value.speedKmh) &&
            !_state.value.rerouting
        ) {
            // The rerouting check keeps a second request from starting while one is still pending.
            speaker?.sayOffRoute()
            reroute(fix.position)
        }
    }

    /** Ręczne przeliczenie trasy od [from] do [destination] z profilem bieżącej trasy. */
    fun rerouteNow(from: GeoPoint, destination: GeoPoint) {
        this.destination = destination
        // This runs in viewModelScope but is held by neither job, so stop does not cancel it.
        viewModelScope.launch { reroute(from) }
    }

    private suspend fun reroute(from: GeoPoint) {
        // The profile of the route currently shown is reused. If no destination or route is set,
        // nothing happens and the rerouting flag is never raised.
        val dest = destination ?: return
        val currentRoute = _state.value.route ?: return
        _state.value = _state.value.copy(rerouting = true, message = "Przeliczanie trasy…")
        val request = RouteRequest(
            start = from,
            destination = dest,
            profile = currentRoute.profile,
        )
        // While this call suspends, fixes keep updating the old engine. Every outcome clears the
        // rerouting flag, and failures only set a message.
        when (val outcome = routingEngine.route(request)) {
            is RoutingOutcome.Success -> {
                // Success replaces the engine and resets the detector and the voice, so prompts
                // and deviation counts start over for the new geometry.
                engine = NavigationEngine(outcome.route)
                offRouteDetector.reset()
                speaker?.reset()
                speaker?.sayRerouted()
                _state.value = _state.value.copy(
                    rerouting = false,
                    route = outcome.route,
                    message = null,
                )
            }
            is RoutingOutcome.NoRouteFound ->
                _state.value = _state.value.copy(rerouting = false, message = "Nie udało się przeliczyć trasy: ${outcome.reason}")
            is RoutingOutcome.Unavailable ->
                _state.value = _state.value.copy(rerouting = false, message = outcome.reason)
            is RoutingOutcome.Error ->
                _state.value = _state.value.copy(rerouting = false, message = outcome.message)
        }
    }

    // --- Pomocnicze do symulacji (geometria wzdłuż polilinii) ---

    private fun routeLength(points: List<GeoPoint>): Double {
        var total = 0.0
        // Sums haversine distances between neighbouring points. Fewer than two points give 0.
        for (i in 0 until points.size - 1) total += GeoMath.haversineMeters(points[i], points[i + 1])
        return total
    }

    /**
     * Punkt na polilinii w odległości [meters] od startu; za końcem trasy jej
     * ostatni punkt, null tylko dla pustej listy.
     */
    private fun pointAlong(points: List<GeoPoint>, meters: Double): GeoPoint? {
        if (points.size < 2) return points.firstOrNull()
        var remaining = meters
        for (i in 0 until points.size - 1) {
            val a = points[i]
            val b = points[i + 1]
            val seg = GeoMath.haversineMeters(a, b)
            // Interpolates linearly in latitude and longitude within the segment, so 25 m into a
            // 100 m segment gives t = 0.25. A zero-length segment returns its start point.
            if (remaining <= seg) {
                val t = if (seg > 0) remaining / seg else 0.0
                return GeoPoint(a.lat + (b.lat - a.lat) * t, a.lon + (b.lon - a.lon) * t)
            }
            remaining -= seg
        }
        return points.last()
    }

    private fun bearingBetween(from: GeoPoint, to: GeoPoint): Float {
        // Computes the initial great-circle bearing from the sine and cosine terms of the
        // latitudes and the longitude difference.
        val lat1 = Math.toRadians(from.lat)
        val lat2 = Math.toRadians(to.lat)
        val dLon = Math.toRadians(to.lon - from.lon)
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        // atan2 yields −180..180 degrees. Adding 360 and taking the remainder maps this to 0..360,
        // so due west (−90) becomes 270 and due east stays 90.
        return ((Math.toDegrees(atan2(y, x)) + 360.0) % 360.0).toFloat()
    }

    companion object {
        private const val SIMULATION_SPEED_KMH = 150.0
        private const val SIMULATION_TICK_MS = 300L
    }
}
