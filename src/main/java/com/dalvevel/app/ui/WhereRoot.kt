package com.dalvevel.app.ui

import android.Manifest
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalvevel.app.AppContainer
import com.dalvevel.app.BuildConfig
import com.dalvevel.core.location.LocationState
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.RouteRequest
import com.dalvevel.core.model.RouteResult
import com.dalvevel.core.model.RoutingOutcome
import com.dalvevel.core.performance.PerformancePolicy
import com.dalvevel.core.performance.ThermalState
import com.dalvevel.data.routing.graph.BaseEdgeCost
import com.dalvevel.data.routing.graph.TrafficEdgeCost
import com.dalvevel.data.traffic.RouteCorridor
import com.dalvevel.data.traffic.RouteDecisionEngine
import com.dalvevel.data.traffic.TrafficCoordinator
import com.dalvevel.data.traffic.TrafficEngine
import com.dalvevel.data.traffic.TrafficImpactAnalyzer
import com.dalvevel.data.traffic.TrafficSettings
import com.dalvevel.feature.datamanager.DataManagerViewModel
import com.dalvevel.feature.map.DetourPrompt
import com.dalvevel.feature.map.MapOrientation
import com.dalvevel.feature.map.MapViewModel
import com.dalvevel.feature.map.PerformanceStats
import com.dalvevel.feature.map.RouteTrafficItem
import com.dalvevel.feature.map.RouteTrafficSummary
import com.dalvevel.feature.navigation.NavigationViewModel
import com.dalvevel.feature.place.PlaceViewModel
import com.dalvevel.feature.search.SearchViewModel
import kotlinx.coroutines.delay

// Prędkość zakładana przy ocenie ruchu na planowanej trasie.
private const val PLANNING_SPEED_KMH = 130.0

@Composable
fun WhereRoot(container: AppContainer) {
    // Zakładka i wybrane miejsce przeżywają zmianę konfiguracji.
    var currentTab by rememberSaveable { mutableStateOf(WhereTab.MAP) }
    var selectedPoiId by rememberSaveable { mutableStateOf<Long?>(null) }

    // Zapytaj o lokalizację, gdy brak uprawnień.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { }
    // Runs once when this composable enters composition. The permission result is not handled
    // here.
    LaunchedEffect(Unit) {
        // Only PermissionDenied triggers the request. Other location states skip it.
        if (container.locationRepository.lastKnownLocation() is LocationState.PermissionDenied) {
            permissionLauncher.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            )
        }
    }

    // Fabryka ViewModeli oparta na kontenerze.
    val factory = remember { ContainerViewModelFactory(container) }
    val mapViewModel: MapViewModel = viewModel(factory = factory)
    val searchViewModel: SearchViewModel = viewModel(factory = factory)
    val placeViewModel: PlaceViewModel = viewModel(factory = factory)
    val dataViewModel: DataManagerViewModel = viewModel(factory = factory)
    val navigationViewModel: NavigationViewModel = viewModel(factory = factory)
    /** Planowana (jeszcze nieuruchomiona) trasa. */
    var plannedRoute by remember { mutableStateOf<RouteResult?>(null) }
    /** Cel planowanej trasy — potrzebny detektorowi objazdu. */
    var routeDestination by remember { mutableStateOf<GeoPoint?>(null) }
    val navState by navigationViewModel.state.collectAsStateWithLifecycle()
    val mapOrientation by container.appSettings.mapOrientation
        .collectAsStateWithLifecycle(MapOrientation.HEADING)
    // An active navigation route takes precedence over the planned one.
    val shownRoute = navState.route ?: plannedRoute

    // Polityka wydajności zależna od stanu termicznego i nawigacji.
    val thermal by container.thermalMonitor.updates().collectAsStateWithLifecycle(ThermalState.UNKNOWN)
    // Recomputed only when the thermal state or the navigation flag changes.
    val performance = remember(thermal, navState.active) {
        PerformancePolicy.forMode(
            PerformancePolicy.modeFor(thermal, navState.active),
        )
    }
    // Próbka stanu dla rejestratora wydajności.
    LaunchedEffect(thermal, navState.active) {
        // Headroom is read once per sample, not tracked between changes.
        container.performanceRecorder.sample(thermal, container.thermalMonitor.headroom(), navState.active)
    }

    // Ruch drogowy: preferencja → coordinator → korekta routingu.
    val trafficSettings by container.appSettings.trafficSettings
        .collectAsStateWithLifecycle(TrafficSettings())
    var trafficSnapshot by remember { mutableStateOf(TrafficCoordinator.Snapshot()) }
    /** Id zdarzenia odrzuconego przez kierowcę. */
    var dismissedEventId by remember { mutableStateOf<String?>(null) }
    // Restarts on every new snapped position as well as on settings and navigation changes, so the
    // snapshot and the edge costs follow the driver. A coordinator that comes back null resets
    // both to their base state.
    LaunchedEffect(navState.active, trafficSettings, navState.update?.snappedPosition) {
        val coordinator = container.trafficCoordinator(trafficSettings)
        if (coordinator == null) {
            trafficSnapshot = TrafficCoordinator.Snapshot()
            container.setEdgeCost(BaseEdgeCost)
            return@LaunchedEffect
        }
        // Analiza tylko odcinka trasy przed pozycją kierowcy.
        val routeGeometry = navState.route?.takeIf { navState.active }?.geometry ?: emptyList()
        val ahead = if (routeGeometry.isEmpty()) emptyList() else {
            val from = (navState.update?.snappedPosition ?: routeGeometry.firstOrNull())
                ?.let { RouteCorridor.nearestIndex(routeGeometry, it) } ?: 0
            // Example: if the nearest of 100 geometry points has index 40, the last 60 points are
            // analysed.
            routeGeometry.drop(from)
        }
        val snapshot = coordinator.update(
            settings = trafficSettings,
            activeNavigation = navState.active,
            position = navState.update?.snappedPosition,
            corridor = ahead,
            speedKmh = navState.speedKmh,
        )
        // The published snapshot and the edge costs below come from the same update, so what the
        // map shows matches what routing avoids.
        trafficSnapshot = snapshot
        // Korekta kosztów krawędzi z tego samego zdjęcia ruchu.
        container.setEdgeCost(
            if (snapshot.hasRoutingImpact) TrafficEdgeCost(
                blockedEdgeIds = snapshot.blockedEdgeIds,
                extraCostsById = snapshot.penaltySeconds,
            )
            else BaseEdgeCost,
        )
    }
    /** Podsumowanie ruchu na planowanej trasie. */
    var routeTraffic by remember { mutableStateOf<RouteTrafficSummary?>(null) }
    LaunchedEffect(shownRoute, trafficSettings, navState.active) {
        val route = shownRoute
        if (route == null || navState.active || !trafficSettings.enabled) {
            routeTraffic = null
            return@LaunchedEffect
        }
        val coordinator = container.trafficCoordinator(trafficSettings)
        if (coordinator == null) {
            routeTraffic = null
            return@LaunchedEffect
        }
        // activeNavigation = true makes the coordinator score the whole planned route as if
        // driving it from its start at PLANNING_SPEED_KMH. This branch runs only while not
        // navigating and with traffic enabled.
        val planning = coordinator.update(
            settings = trafficSettings,
            activeNavigation = true,
            position = route.geometry.firstOrNull(),
            corridor = route.geometry,
            speedKmh = PLANNING_SPEED_KMH,
        )
        // Only these statuses produce a note. Any note marks the summary as not up to date.
        val note = when (val status = planning.status) {
            is TrafficEngine.Status.Failed -> status.message
            TrafficEngine.Status.NoConnectivity -> "brak sieci"
            TrafficEngine.Status.NotConfigured -> "nie podano adresu punktu dostępowego"
            TrafficEngine.Status.MeteredNotAllowed -> "pobieranie po połączeniu płatnym wyłączone"
            else -> null
        }
        routeTraffic = RouteTrafficSummary(
            affecting = planning.onRoute.map { impact ->
                RouteTrafficItem(
                    title = trafficTitle(impact.event.type),
                    distanceAheadMeters = impact.distanceAheadMeters,
                    delaySeconds = impact.delaySeconds,
                    blocking = impact.blocking,
                    roadRef = impact.event.roadRef,
                    description = impact.event.description,
                )
            },
            dataUpToDate = note == null,
            statusNote = note,
        )
    }
    /** Sugestia objazdu dla bieżącego pierwszego zdarzenia na trasie. */
    val decisionEngine = remember { RouteDecisionEngine() }
    var detourOffer by remember { mutableStateOf<Pair<String, RouteDecisionEngine.Decision.Reroute>?>(null) }
    // Keyed on the leading event's id, so a route or position change alone does not recompute the
    // offer. navState is read as it stands when the effect starts.
    LaunchedEffect(trafficSnapshot.onRoute.firstOrNull()?.event?.id, trafficSettings.suggestDetours) {
        val impact = trafficSnapshot.onRoute.firstOrNull()
        val currentRoute = navState.route
        val destination = routeDestination
        val position = navState.update?.snappedPosition
        if (impact == null || currentRoute == null || destination == null || position == null
            || !trafficSettings.suggestDetours
            || !TrafficImpactAnalyzer.worthRerouting(impact)
        ) {
            detourOffer = null
            return@LaunchedEffect
        }
        val alternative = container.routingEngine.route(
            RouteRequest(from = position, to = destination, profile = currentRoute.profile),
        ).let { (it as? RoutingOutcome.Success)?.route }
        if (alternative == null) {
            detourOffer = null
            return@LaunchedEffect
        }
        // Without a live update, the full route's duration and length stand in for what remains.
        val remainingOldSeconds = navState.update?.remainingSeconds ?: currentRoute.durationSeconds
        val remainingOldMeters = navState.update?.remainingMeters ?: currentRoute.distanceMeters
        // The old side includes the event's delay. Example: 1200 s remaining + 300 s delay = 1500
        // s, against 1350 s for the alternative. extraDistanceMeters goes negative when the
        // alternative is shorter.
        val decision = decisionEngine.decide(
            oldRemainingDurationSeconds = impact.delaySeconds + remainingOldSeconds,
            newDurationSeconds = alternative.durationSeconds,
            extraDistanceMeters = alternative.distanceMeters - remainingOldMeters,
            hasBlockedSegment = impact.blocking,
        )
        // The offer is tied to the event id so the prompt shows savings only for that same event.
        detourOffer = (decision as? RouteDecisionEngine.Decision.Reroute)
            ?.let { impact.event.id to it }
        // Objazd automatyczny, gdy silnik tak zdecyduje albo kierowca włączył
        // automatyczne objazdy w ustawieniach.
        if (decision is RouteDecisionEngine.Decision.Reroute
            && (decision.automatic || trafficSettings.automaticDetours)
        ) {
            // The engine is told about the route change before the reroute starts.
            decisionEngine.onRouteChanged()
            navigationViewModel.rerouteNow(position, destination)
        }
    }

    val mapState by mapViewModel.state.collectAsStateWithLifecycle()

    // Dane do nakładki diagnostycznej wydajności.
    var lastFixAt by remember { mutableStateOf(0L) }
    var gpsIntervalMs by remember { mutableStateOf<Long?>(null) }
    var trafficRefreshedAt by remember { mutableStateOf<Long?>(null) }
    // Odstęp między kolejnymi pozycjami GPS.
    LaunchedEffect(navState.update?.snappedPosition) {
        val now = SystemClock.elapsedRealtime()
        // lastFixAt of 0 marks "no earlier fix", so the first position only records a timestamp.
        // elapsedRealtime is monotonic and counts from boot.
        if (lastFixAt > 0) gpsIntervalMs = now - lastFixAt
        lastFixAt = now
    }
    // Czas OSTATNIEGO pomyślnego pobrania — nie każdej próby.
    LaunchedEffect(trafficSnapshot.status) {
        // Failed or other statuses leave the previous timestamp in place, so the age shown keeps
        // growing.
        if (trafficSnapshot.status is TrafficEngine.Status.Refreshed) {
            trafficRefreshedAt = SystemClock.elapsedRealtime()
        }
    }
    val diagnosticsOnFlag by container.appSettings.diagnosticsOverlay
        .collectAsStateWithLifecycle(false)
    // Built only in debug builds with the overlay flag on. Otherwise it is null.
    val diagnostics = if (BuildConfig.DEBUG && diagnosticsOnFlag) PerformanceStats(
        thermal = thermal,
        thermalHeadroom = container.thermalMonitor.headroom(),
        quality = performance,
        pois = mapState.viewportPois.size,
        trails = mapState.trails.size,
        contourLines = mapState.contours.size,
        trafficEvents = trafficSnapshot.drawable.size,
        trafficAgeSeconds = trafficRefreshedAt?.let {
            (SystemClock.elapsedRealtime() - it) / 1000L
        },
        gpsIntervalMs = gpsIntervalMs,
        navigationActive = navState.active,
    ) else null

    // Punkt zaznaczony na mapie.
    var droppedPin by remember { mutableStateOf<GeoPoint?>(null) }
    // Krótki komunikat stanu; znika po 6 s.
    var statusMessage by remember { mutableStateOf<String?>(null) }
    var routePlanned by remember { mutableStateOf(false) }
    val uiScope = rememberCoroutineScope()
    // Setting a different message restarts the 6 s timer. Setting an equal string does not restart
    // it.
    LaunchedEffect(statusMessage) {
        if (statusMessage != null) {
            delay(6000)
            statusMessage = null
        }
    }


    val navBar: @Composable () -> Unit = {
        NavigationBar {
            WhereTab.entries.forEach { tab ->
                NavigationBarItem(
                    selected = currentTab == tab,
                    onClick = { currentTab = tab },
                    // Ikona zakładki jako emoji.
                    icon = { Text(tab.emoji) },
                    label = { Text(tab.label) },
                )
            }
        }
    }

    Scaffold(
        bottomBar = navBar,
        content = { padding ->
            WhereRootContent(
                mapViewModel,
                currentTab,
                selectedPoiId,
                shownRoute,
                navigationViewModel,
                performance,
                trafficSnapshot.onRoute
                    .firstOrNull { it.blocking || it.event.id != dismissedEventId }
                    ?.let {
                        // A detour offer for a different event is ignored, leaving savings at 0.
                        val detour = detourOffer?.takeIf { offer ->
                            offer.first == it.event.id
                        }?.second
                        DetourPrompt(
                            kindLabel = trafficTitle(it.event.type),
                            distanceAheadMeters = it.distanceAheadMeters,
                            delaySeconds = it.delaySeconds,
                            blocking = it.blocking,
                            savingSeconds = detour?.savedSeconds ?: 0,
                            extraMeters = detour?.extraMeters ?: 0.0,
                        )
                    },
                navState,
                decisionEngine,
                diagnostics,
                uiScope,
                container,
                searchViewModel,
                dataViewModel,
                mapOrientation,
                routePlanned,
                routeTraffic,
                trafficSnapshot,
                droppedPin,
                statusMessage,
                routeDestination,
                dismissedEventId,
                plannedRoute,
                diagnosticsOnFlag,
                padding,
            )
        },
    )
    // Local copy so the null check smart-casts for the calls below.
    val poiId = selectedPoiId
    if (poiId != null) {
        // Loads again whenever a different place is selected inside the open sheet.
        LaunchedEffect(poiId) { placeViewModel.load(poiId) }
        ModalBottomSheet(onDismissRequest = { selectedPoiId = null }) {
            PlaceSheetContent(
                container,
                placeViewModel,
                { id -> selectedPoiId = id },
                { requested ->
                    currentTab = requested
                    // Switching tabs closes the sheet.
                    selectedPoiId = null
                },
                { route ->
                    plannedRoute = route
                    // A route chosen from the sheet replaces any planned route and moves to the
                    // navigation tab.
                    currentTab = WhereTab.NAVIGATION
                    selectedPoiId = null
                },
                { destination -> routeDestination = destination },
            )
        }
    }
}
