/*
 * Builds the app's root screen: a Scaffold whose bottom bar switches between map, search, saved
 * places, data manager and settings, with a modal place sheet on top whenever a place is selected.
 * WhereRoot owns the shared Compose state: tab, selected place, planned route and its destination,
 * traffic snapshot, detour offer and status message. It passes these holders to WhereRootContent
 * and to small top-level helpers, so every screen reads and writes the same values. Three
 * LaunchedEffects chain the traffic logic. The first refreshes the coordinator snapshot and swaps
 * container.edgeCost, the second scores a planned route before driving, and the third turns the
 * leading on-route event into a detour offer or an automatic reroute.
 */
package com.dalvevel.app.ui

import android.Manifest
import android.content.Intent
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalvevel.app.AppContainer
import com.dalvevel.app.BuildConfig
import com.dalvevel.app.settings.ThemeMode
import com.dalvevel.core.location.LocationState
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.RouteRequest
import com.dalvevel.core.model.RouteResult
import com.dalvevel.core.model.RoutingOutcome
import com.dalvevel.core.model.RoutingProfile
import com.dalvevel.core.performance.PerformancePolicy
import com.dalvevel.core.performance.ThermalState
import com.dalvevel.data.routing.graph.BaseEdgeCost
import com.dalvevel.data.routing.graph.TrafficEdgeCost
import com.dalvevel.data.traffic.RouteCorridor
import com.dalvevel.data.traffic.RouteDecisionEngine
import com.dalvevel.data.traffic.TrafficCoordinator
import com.dalvevel.data.traffic.TrafficEngine
import com.dalvevel.data.traffic.TrafficEventType
import com.dalvevel.data.traffic.TrafficImpactAnalyzer
import com.dalvevel.data.traffic.TrafficSettings
import com.dalvevel.feature.datamanager.DataManagerScreen
import com.dalvevel.feature.datamanager.DataManagerViewModel
import com.dalvevel.feature.map.DetourPrompt
import com.dalvevel.feature.map.LayerVisibility
import com.dalvevel.feature.map.MapOrientation
import com.dalvevel.feature.map.MapScreen
import com.dalvevel.feature.map.MapUiState
import com.dalvevel.feature.map.MapViewModel
import com.dalvevel.feature.map.PerformanceStats
import com.dalvevel.feature.map.RouteTrafficItem
import com.dalvevel.feature.map.RouteTrafficSummary
import com.dalvevel.feature.navigation.NavigationBottomPanel
import com.dalvevel.feature.navigation.NavigationTopPanel
import com.dalvevel.feature.navigation.NavigationUiState
import com.dalvevel.feature.navigation.NavigationViewModel
import com.dalvevel.feature.navigation.VoiceAddress
import com.dalvevel.feature.place.PlaceCard
import com.dalvevel.feature.place.PlaceViewModel
import com.dalvevel.feature.search.PlannedPoint
import com.dalvevel.feature.search.SearchScreen
import com.dalvevel.feature.search.SearchViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// Prędkość zakładana przy ocenie ruchu na planowanej trasie.
private const val PLANNING_SPEED_KMH = 130.0

/**
 * Root composable: builds the ViewModels from one container-backed factory, keeps the cross-screen
 * state, runs the traffic, diagnostics and status-timer effects, and composes the Scaffold plus
 * the place sheet. State holders are passed down as MutableState rather than as values. Child
 * callbacks therefore write straight into the state this function reads on its next recomposition.
 */
@Composable
fun WhereRoot(container: AppContainer) {
    // Zakładka i wybrane miejsce przeżywają zmianę konfiguracji.
    val currentTabState = rememberSaveable { mutableStateOf(WhereTab.MAP) }
    // The holder is kept next to the delegated var because WhereRootContent and the helpers need
    // the MutableState itself to switch tabs; both refer to the same saved value.
    var currentTab by currentTabState
    // A non-null id is what opens the ModalBottomSheet at the end of this function; being
    // saveable, an open sheet comes back after rotation with the same place.
    val selectedPoiIdState = rememberSaveable { mutableStateOf<Long?>(null) }
    var selectedPoiId by selectedPoiIdState

    // Zapytaj o lokalizację, gdy brak uprawnień.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { }
    // Keyed on Unit, so the check runs once when WhereRoot enters composition, not on each
    // recomposition. The request is made only when lastKnownLocation reports PermissionDenied, and
    // the empty result callback means nothing here reacts to the user's answer.
    LaunchedEffect(Unit) {
        if (container.locationRepository.lastKnownLocation() is LocationState.PermissionDenied) {
            permissionLauncher.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            )
        }
    }

    // Fabryka ViewModeli oparta na kontenerze.
    val factory = remember { ContainerViewModelFactory(container) }
    // All five ViewModels come from the same factory. viewModel() keeps each one in the
    // surrounding ViewModelStoreOwner, so they outlive recompositions and configuration changes,
    // while the plain remember state below does not.
    val mapViewModel: MapViewModel = viewModel(factory = factory)
    val searchViewModel: SearchViewModel = viewModel(factory = factory)
    val placeViewModel: PlaceViewModel = viewModel(factory = factory)
    val dataViewModel: DataManagerViewModel = viewModel(factory = factory)
    val navigationViewModel: NavigationViewModel = viewModel(factory = factory)
    /** Planowana (jeszcze nieuruchomiona) trasa. */
    val plannedRouteState = remember { mutableStateOf<RouteResult?>(null) }
    // Plain remember, not rememberSaveable: unlike the tab and the selected place, a planned route
    // is not restored after a configuration change.
    var plannedRoute by plannedRouteState
    /** Cel planowanej trasy — potrzebny detektorowi objazdu. */
    val routeDestinationState = remember { mutableStateOf<GeoPoint?>(null) }
    // Read by the detour effect, startNavigation, toggleSimulation and rerouteFromCurrent. Each of
    // them does nothing, or only shows a message, while this is null, so a route without a
    // destination cannot be driven or rerouted from here.
    var routeDestination by routeDestinationState
    // The State holder itself goes to WhereRootContent, so lambdas such as the top and bottom
    // panels read the newest navigation state when they run rather than a value captured at this
    // recomposition.
    val navStateHolder = navigationViewModel.state.collectAsStateWithLifecycle()
    val navState by navStateHolder
    val mapOrientationState = container.appSettings.mapOrientation
        .collectAsStateWithLifecycle(MapOrientation.HEADING)
    // Until the settings flow emits, the map starts in HEADING orientation.
    val mapOrientation by mapOrientationState
    // The live navigation route takes precedence. For example, with planned route A and navigation
    // rerouted onto B, the map, the planning effect and the start button all see B. A is shown
    // again only once navState.route is null.
    val shownRoute = navState.route ?: plannedRoute

    // Polityka wydajności zależna od stanu termicznego i nawigacji.
    val thermalUpdates = remember { container.thermalMonitor.updates() }
    // The flow is created once inside remember, so recompositions do not resubscribe; UNKNOWN is
    // the value until the monitor emits.
    val thermal by thermalUpdates.collectAsStateWithLifecycle(ThermalState.UNKNOWN)
    // Recomputed only when the thermal state or the navigating flag changes. modeFor picks a mode
    // from both inputs, and forMode turns it into the policy handed to MapScreen and to the
    // diagnostics overlay.
    val performance = remember(thermal, navState.active) {
        PerformancePolicy.forMode(
            PerformancePolicy.modeFor(thermal, navState.active),
        )
    }
    // Próbka stanu dla rejestratora wydajności.
    LaunchedEffect(thermal, navState.active) {
        // One sample per change of thermal state or navigating flag, with the headroom read at
        // that moment rather than tracked continuously.
        container.performanceRecorder.sample(thermal, container.thermalMonitor.headroom(), navState.active)
    }

    // Ruch drogowy: preferencja → coordinator → korekta routingu.
    val trafficSettings by container.appSettings.trafficSettings
        .collectAsStateWithLifecycle(TrafficSettings())
    // An empty Snapshot stands for no traffic data: it is what the map shows before the first
    // update and after traffic is switched off.
    val trafficSnapshotState = remember { mutableStateOf(TrafficCoordinator.Snapshot()) }
    var trafficSnapshot by trafficSnapshotState
    /** Id zdarzenia odrzuconego przez kierowcę. */
    val dismissedEventIdState = remember { mutableStateOf<String?>(null) }
    // Holds a single id, so dismissing another event replaces the previous one. The prompt filter
    // still shows a dismissed event when that event is blocking.
    var dismissedEventId by dismissedEventIdState
    /** Bumped by "Odśwież ruch": both traffic effects below run again. */
    val trafficRefresh = remember { mutableIntStateOf(0) }
    // The effect restarts, cancelling any run still in flight, whenever navigation starts or
    // stops, the traffic settings change, the snapped position moves or the refresh counter is
    // bumped. While driving, coordinator.update is therefore called for each new snapped position.
    LaunchedEffect(navState.active, trafficSettings, navState.update?.snappedPosition, trafficRefresh.intValue) {
        val coordinator = container.trafficCoordinator(trafficSettings)
        // With no coordinator, both outputs are reset together. Stale events disappear from the
        // map, and routing goes back to plain edge costs instead of keeping penalties from an
        // earlier snapshot.
        if (coordinator == null) {
            trafficSnapshot = TrafficCoordinator.Snapshot()
            // This write is not scoped to one route; the chosen cost stays in the container until
            // the next run of this effect replaces it.
            container.edgeCost = BaseEdgeCost
            return@LaunchedEffect
        }
        // Analiza tylko odcinka trasy przed pozycją kierowcy.
        val routeGeometry = navState.route?.takeIf { navState.active }?.geometry ?: emptyList()
        val ahead = if (routeGeometry.isEmpty()) emptyList() else {
            // The start index is the route point nearest the snapped position, or the first point
            // when there is no fix, giving 0. Example: a 10-point route with the driver nearest
            // point 4 gives ahead = points 4 to 9, six points, so events already passed are not
            // counted.
            val from = (navState.update?.snappedPosition ?: routeGeometry.firstOrNull())
                ?.let { RouteCorridor.nearestIndex(routeGeometry, it) } ?: 0
            routeGeometry.drop(from)
        }
        // hasRoute follows navState.active, so outside navigation the coordinator gets no route
        // and an empty routeAhead.
        val snapshot = coordinator.update(
            settings = trafficSettings,
            hasRoute = navState.active,
            position = navState.update?.snappedPosition,
            routeAhead = ahead,
            speedKmh = navState.speedKmh,
        )
        // The snapshot is stored first, and the edge cost below is derived from this same
        // snapshot. What the map shows and how routing is penalised therefore never come from
        // different updates.
        trafficSnapshot = snapshot
        // Korekta kosztów krawędzi z tego samego zdjęcia ruchu.
        container.edgeCost =
            if (snapshot.hasRoutingImpact) TrafficEdgeCost(
                blockedEdgeIds = snapshot.blockedEdgeIds,
                penaltySeconds = snapshot.penaltySeconds,
            )
            else BaseEdgeCost
    }
    /** Podsumowanie ruchu na planowanej trasie. */
    val routeTrafficState = remember { mutableStateOf<RouteTrafficSummary?>(null) }
    // Null hides the planned-route traffic summary. It is set to null whenever there is no route,
    // navigation is active or traffic is disabled.
    var routeTraffic by routeTrafficState
    // Runs for the route shown on the map. A new planned route, a settings change, the start or
    // end of navigation, or a manual refresh each recompute the summary.
    LaunchedEffect(shownRoute, trafficSettings, navState.active, trafficRefresh.intValue) {
        val route = shownRoute
        // During navigation the first effect owns the traffic analysis, so the planning summary is
        // cleared rather than left stale.
        if (route == null || navState.active || !trafficSettings.enabled) {
            routeTraffic = null
            return@LaunchedEffect
        }
        // Traffic is enabled at this point, so a null coordinator is reported as a problem in the
        // summary instead of silently hiding it.
        val coordinator = container.trafficCoordinator(trafficSettings)
        if (coordinator == null) {
            // No coordinator is built without an endpoint, so the engine cannot report NotConfigured.
            routeTraffic = RouteTrafficSummary(problem = "nie podano adresu punktu dostępowego")
            return@LaunchedEffect
        }
        // hasRoute = true makes the coordinator score the whole planned route as if
        // driving it from its start at PLANNING_SPEED_KMH. This branch runs only while not
        // navigating and with traffic enabled.
        val planning = coordinator.update(
            settings = trafficSettings,
            hasRoute = true,
            position = route.geometry.firstOrNull(),
            routeAhead = route.geometry,
            speedKmh = PLANNING_SPEED_KMH,
        )
        // Statuses that explain why the check could not be done become the Polish note, and a
        // Failed status carries its own message. Any other status leaves note null, which marks
        // the summary as checked.
        val note = when (val status = planning.status) {
            is TrafficEngine.Status.Failed -> status.message
            TrafficEngine.Status.NoConnectivity -> "brak sieci"
            TrafficEngine.Status.NotConfigured -> "nie podano adresu punktu dostępowego"
            TrafficEngine.Status.MeteredNotAllowed -> "pobieranie po połączeniu płatnym wyłączone"
            else -> null
        }
        // Items keep the order of planning.onRoute. The coordinator was given the route start as
        // its position, so distanceAheadMeters here equals the distance from the route's start,
        // hence the field it is copied into.
        routeTraffic = RouteTrafficSummary(
            items = planning.onRoute.map { impact ->
                RouteTrafficItem(
                    title = trafficTitle(impact.event.type),
                    distanceFromStartMeters = impact.distanceAheadMeters,
                    delaySeconds = impact.delaySeconds,
                    blocking = impact.blocking,
                    roadRef = impact.event.roadRef,
                    description = impact.event.description,
                )
            },
            checked = note == null,
            problem = note,
        )
    }
    /** Sugestia objazdu dla bieżącego pierwszego zdarzenia na trasie. */
    val decisionEngine = remember { RouteDecisionEngine() }
    // The offer is stored with the id of the event it was computed for. The prompt then shows the
    // savings only while that same event leads the route; see the prompt construction below.
    var detourOffer by remember { mutableStateOf<Pair<String, RouteDecisionEngine.Decision.Reroute>?>(null) }
    // Keyed on the leading event's id and on whether the first position is known, so the offer is
    // made once the first fix arrives; after that a route or position change alone does not
    // recompute it. navState is read as it stands when the effect starts.
    LaunchedEffect(
        trafficSnapshot.onRoute.firstOrNull()?.event?.id, trafficSettings.suggestDetours, navState.update == null,
    ) {
        // If one of the keys changes while the routing call below is suspended, this run is
        // cancelled before it can write an offer for an event that no longer leads.
        val impact = trafficSnapshot.onRoute.firstOrNull()
        val currentRoute = navState.route
        val destination = routeDestination
        val position = navState.update?.snappedPosition
        // No offer is made without a leading event, an active route, a destination and a snapped
        // position, or while detour suggestions are off or the analyser judges the event not worth
        // a reroute. Each of these cases clears any earlier offer.
        if (impact == null || currentRoute == null || destination == null || position == null
            || !trafficSettings.suggestDetours
            || !TrafficImpactAnalyzer.worthRerouting(impact)
        ) {
            detourOffer = null
            return@LaunchedEffect
        }
        // Routes from the snapped position to the same destination, using the current route's
        // profile. Any outcome other than Success becomes null and clears the offer.
        val alternative = container.routingEngine.route(
            RouteRequest(start = position, destination = destination, profile = currentRoute.profile),
        ).let { (it as? RoutingOutcome.Success)?.route }
        if (alternative == null) {
            detourOffer = null
            return@LaunchedEffect
        }
        // The current route's remaining time and distance come from the navigation update; they
        // fall back to the whole route's totals when no update is available.
        val remainingOldSeconds = navState.update?.remainingSeconds ?: currentRoute.durationSeconds
        val remainingOldMeters = navState.update?.remainingMeters ?: currentRoute.distanceMeters
        // Staying costs the event's delay plus the remaining time. Example: a 600 s delay with 1
        // 800 s remaining gives currentSeconds 2 400. An alternative of 2 000 s and 21 000 m,
        // against 18 000 m remaining, gives alternativeSeconds 2 000 and extraMeters 3 000. A
        // shorter alternative makes extraMeters negative.
        val decision = decisionEngine.decide(
            currentSeconds = impact.delaySeconds + remainingOldSeconds,
            alternativeSeconds = alternative.durationSeconds,
            extraMeters = alternative.distanceMeters - remainingOldMeters,
            blocking = impact.blocking,
        )
        // Only a Reroute decision becomes an offer; any other decision clears it.
        detourOffer = (decision as? RouteDecisionEngine.Decision.Reroute)
            ?.let { impact.event.id to it }
        // Objazd automatyczny, gdy silnik tak zdecyduje albo kierowca włączył
        // automatyczne objazdy w ustawieniach.
        if (decision is RouteDecisionEngine.Decision.Reroute
            && (decision.automatic || trafficSettings.automaticDetours)
        ) {
            // The decision engine is told about the route change before the reroute is requested,
            // the same order rerouteFromCurrent uses for a driver-accepted detour.
            decisionEngine.onRouteChanged()
            navigationViewModel.rerouteNow(position, destination)
        }
    }

    // Collected here only for the POI, trail and contour counts in the diagnostics overlay.
    val mapState by mapViewModel.state.collectAsStateWithLifecycle()

    // Dane do nakładki diagnostycznej wydajności.
    var lastFixAt by remember { mutableStateOf(0L) }
    // Null until two positions have been seen, since an interval needs a previous timestamp.
    var gpsIntervalMs by remember { mutableStateOf<Long?>(null) }
    // Null until the first Refreshed status, which keeps trafficAgeSeconds null in the overlay.
    var trafficRefreshedAt by remember { mutableStateOf<Long?>(null) }
    // Odstęp między kolejnymi pozycjami GPS.
    LaunchedEffect(navState.update?.snappedPosition) {
        // elapsedRealtime is monotonic and ignores wall-clock changes. lastFixAt starts at 0, so
        // the first position only records its time; positions at 10 000 ms and 11 200 ms then give
        // an interval of 1 200 ms. The effect reruns only when the position value changes, so an
        // identical repeated position is not counted.
        val now = SystemClock.elapsedRealtime()
        if (lastFixAt > 0) gpsIntervalMs = now - lastFixAt
        lastFixAt = now
    }
    // Czas OSTATNIEGO pomyślnego pobrania — nie każdej próby.
    LaunchedEffect(trafficSnapshot.status) {
        // Keyed on the status value, so a new status equal to the previous one does not restart
        // the effect and does not move the timestamp.
        if (trafficSnapshot.status is TrafficEngine.Status.Refreshed) {
            trafficRefreshedAt = SystemClock.elapsedRealtime()
        }
    }
    val diagnosticsOnState = container.appSettings.diagnosticsOverlay
        .collectAsStateWithLifecycle(false)
    val diagnosticsOnFlag by diagnosticsOnState
    // The overlay exists only in debug builds with the setting on; otherwise null is passed and
    // MapScreen gets no stats. Traffic age uses integer division, so 125 400 ms since the last
    // refresh shows as 125 s. The age is computed at recomposition time, not ticked.
    val diagnostics = if (BuildConfig.DEBUG && diagnosticsOnFlag) PerformanceStats(
        thermal = thermal,
        thermalHeadroom = container.thermalMonitor.headroom(),
        policy = performance,
        poiCount = mapState.viewportPois.size,
        trailCount = mapState.trails.size,
        contourCount = mapState.contours.size,
        trafficCount = trafficSnapshot.drawable.size,
        trafficAgeSeconds = trafficRefreshedAt?.let {
            (SystemClock.elapsedRealtime() - it) / 1000L
        },
        gpsIntervalMs = gpsIntervalMs,
        navigating = navState.active,
    ) else null

    // Punkt zaznaczony na mapie.
    val droppedPinState = remember { mutableStateOf<Pair<GeoPoint, String>?>(null) }
    // Krótki komunikat stanu; znika po 6 s.
    val statusMessageState = remember { mutableStateOf<String?>(null) }
    // Set from many callbacks and cleared by the timer effect below. MapScreen receives it
    // directly, while the Scaffold top bar shows it on the other tabs.
    var statusMessage by statusMessageState
    // Passed to MapScreen. The route-planning callbacks set it to true, and stopNavigation clears
    // it together with the planned route and destination.
    val routePlannedState = remember { mutableStateOf(false) }
    // Jobs launched from callbacks run in this scope, which is cancelled when WhereRoot leaves
    // composition. Pending settings writes, lookups and route planning therefore stop with the
    // screen.
    val uiScope = rememberCoroutineScope()
    // Keyed on the message: a different message restarts the 6 s timer. Setting the same text
    // again keeps the running timer, because the key does not change.
    LaunchedEffect(statusMessage) {
        if (statusMessage != null) {
            delay(6000)
            statusMessage = null
        }
    }


    // Built as a lambda so Scaffold composes it in the bottomBar slot; tapping an item only writes
    // the current tab.
    val navBar: @Composable () -> Unit = {
        NavigationBar {
            // The bar shows one item per WhereTab entry, in declaration order.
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

    // The content slot receives the Scaffold padding, which WhereRootContent applies so every tab
    // clears the bottom bar.
    Scaffold(
        topBar = {
            // MapScreen shows the status message itself; the other tabs show it above their screen.
            val message = statusMessage
            if (currentTab != WhereTab.MAP && message != null) Text(message, Modifier.padding(16.dp))
        },
        bottomBar = navBar,
        content = { padding ->
            WhereRootContent(
                mapViewModel = mapViewModel,
                currentTab = currentTabState,
                selectedPoiId = selectedPoiIdState,
                shownRoute = shownRoute,
                navigationViewModel = navigationViewModel,
                performance = performance,
                trafficPrompt = trafficSnapshot.onRoute
                    .firstOrNull { it.blocking || it.event.id != dismissedEventId }
                    ?.let {
                        // The prompt goes to the first on-route event that is either blocking or
                        // not the dismissed one. Example: with events A (dismissed, not blocking)
                        // and B, the prompt shows B; if A is blocking, it stays on A. Detour
                        // figures are attached only when the stored offer was made for this
                        // event's id.
                        val detour = detourOffer?.takeIf { offer ->
                            offer.first == it.event.id
                        }?.second
                        // Without a matching offer, the prompt shows 0 s saved and 0.0 m extra.
                        DetourPrompt(
                            title = trafficTitle(it.event.type),
                            distanceAheadMeters = it.distanceAheadMeters,
                            delaySeconds = it.delaySeconds,
                            blocking = it.blocking,
                            savedSeconds = detour?.savedSeconds ?: 0,
                            extraMeters = detour?.extraMeters ?: 0.0,
                        )
                    },
                navState = navStateHolder,
                decisionEngine = decisionEngine,
                performanceStats = diagnostics,
                uiScope = uiScope,
                container = container,
                searchViewModel = searchViewModel,
                dataViewModel = dataViewModel,
                mapOrientation = mapOrientationState,
                routePlanned = routePlannedState,
                routeTraffic = routeTrafficState,
                trafficSnapshot = trafficSnapshotState,
                droppedPin = droppedPinState,
                statusMessage = statusMessageState,
                routeDestination = routeDestinationState,
                dismissedEventId = dismissedEventIdState,
                plannedRoute = plannedRouteState,
                diagnosticsOn = diagnosticsOnState,
                trafficRefresh = trafficRefresh,
                padding = padding,
            )
        },
    )
    // Copied to a local so the null check smart-casts; a delegated property cannot be smart-cast.
    val poiId = selectedPoiId
    if (poiId != null) {
        // Loads the place each time a different id is selected while the sheet is open.
        LaunchedEffect(poiId) { placeViewModel.load(poiId) }
        // Dismissing the sheet clears the selection, which removes the sheet on the next
        // recomposition, and drops any route the place card was computing.
        ModalBottomSheet(onDismissRequest = { closePlaceSheet(placeViewModel, selectedPoiIdState) }) {
            // The sheet content receives the holders so that a route planned from the card becomes
            // the planned route and the map tab opens.
            placeSheetContent(
                container,
                placeViewModel,
                selectedPoiIdState,
                currentTabState,
                plannedRouteState,
                routeDestinationState,
                mapViewModel,
                droppedPinState,
            )
        }
    }
}

// Small read and write helpers that wrap Compose state holders used by the root screen.

private fun readCurrentTab(currentTab: MutableState<WhereTab>): WhereTab =
    currentTab.value
/**
 * Writes go straight to the holder, so whichever composable reads it recomposes on its own; these
 * helpers add no checks of their own.
 */
private fun writeCurrentTab(currentTab: MutableState<WhereTab>, tab: WhereTab) {
    currentTab.value = tab
}
private fun readSelectedPoiId(selectedPoiId: MutableState<Long?>): Long? =
    selectedPoiId.value
private fun writeSelectedPoiId(selectedPoiId: MutableState<Long?>, id: Long?) {
    selectedPoiId.value = id
}
private fun readPlannedRoute(plannedRoute: MutableState<RouteResult?>): RouteResult? =
    plannedRoute.value
private fun writePlannedRoute(plannedRoute: MutableState<RouteResult?>, result: RouteResult?) {
    plannedRoute.value = result
}
private fun readRouteDestination(routeDestination: MutableState<GeoPoint?>): GeoPoint? =
    routeDestination.value
private fun writeRouteDestination(routeDestination: MutableState<GeoPoint?>, point: GeoPoint?) {
    routeDestination.value = point
}
/**
 * Only a read-only State is taken here because NavigationViewModel owns navigation state; the root
 * reads it and acts only through the ViewModel.
 */
private fun readNavState(navState: State<NavigationUiState>): NavigationUiState =
    navState.value
private fun readMapOrientation(mapOrientation: State<MapOrientation>): MapOrientation =
    mapOrientation.value
private fun readThermal(thermal: State<ThermalState>): ThermalState =
    thermal.value
private fun readTrafficSettings(trafficSettings: State<TrafficSettings>): TrafficSettings =
    trafficSettings.value
/**
 * The snapshot holder is mutable because the first traffic effect writes it; rerouteFromCurrent
 * only reads the leading event from it.
 */
private fun readTrafficSnapshot(trafficSnapshot: MutableState<TrafficCoordinator.Snapshot>): TrafficCoordinator.Snapshot =
    trafficSnapshot.value
private fun writeTrafficSnapshot(trafficSnapshot: MutableState<TrafficCoordinator.Snapshot>, snapshot: TrafficCoordinator.Snapshot) {
    trafficSnapshot.value = snapshot
}
private fun readDismissedEventId(dismissedEventId: MutableState<String?>): String? =
    dismissedEventId.value
private fun writeDismissedEventId(dismissedEventId: MutableState<String?>, value: String?) {
    dismissedEventId.value = value
}
private fun readRouteTraffic(routeTraffic: MutableState<RouteTrafficSummary?>): RouteTrafficSummary? =
    routeTraffic.value
private fun writeRouteTraffic(routeTraffic: MutableState<RouteTrafficSummary?>, summary: RouteTrafficSummary?) {
    routeTraffic.value = summary
}
private fun readDetourOffer(
    detourOffer: MutableState<Pair<String, RouteDecisionEngine.Decision.Reroute>?>,
): Pair<String, RouteDecisionEngine.Decision.Reroute>? = detourOffer.value
private fun writeDetourOffer(
    detourOffer: MutableState<Pair<String, RouteDecisionEngine.Decision.Reroute>?>,
    offer: Pair<String, RouteDecisionEngine.Decision.Reroute>?,
) {
    detourOffer.value = offer
}
private fun readMapState(map: State<MapUiState>): MapUiState = map.value
private fun readGpsIntervalMs(gpsIntervalMs: MutableState<Long?>): Long? = gpsIntervalMs.value
private fun writeGpsIntervalMs(gpsIntervalMs: MutableState<Long?>, value: Long?) {
    gpsIntervalMs.value = value
}
private fun readLastFixAt(lastFixAt: MutableState<Long>): Long = lastFixAt.value
private fun writeLastFixAt(lastFixAt: MutableState<Long>, value: Long) {
    lastFixAt.value = value
}
private fun readTrafficRefreshedAt(trafficRefreshedAt: MutableState<Long?>): Long? = trafficRefreshedAt.value
private fun writeTrafficRefreshedAt(trafficRefreshedAt: MutableState<Long?>, value: Long?) {
    trafficRefreshedAt.value = value
}
private fun readDiagnosticsOn(diagnosticsOn: State<Boolean>): Boolean =
    diagnosticsOn.value
private fun readDroppedPin(droppedPin: MutableState<Pair<GeoPoint, String>?>): Pair<GeoPoint, String>? =
    droppedPin.value
private fun writeDroppedPin(droppedPin: MutableState<Pair<GeoPoint, String>?>, pin: Pair<GeoPoint, String>?) {
    droppedPin.value = pin
}
private fun readStatusMessage(statusMessage: MutableState<String?>): String? = statusMessage.value
private fun writeStatusMessage(statusMessage: MutableState<String?>, value: String?) {
    statusMessage.value = value
}
private fun readRoutePlanned(routePlanned: MutableState<Boolean>): Boolean = routePlanned.value
private fun writeRoutePlanned(routePlanned: MutableState<Boolean>, value: Boolean) {
    routePlanned.value = value
}

/**
 * Same as assigning the tab directly; it does not close the place sheet or touch any other state.
 */
private fun onTabSelected(tab: WhereTab, currentTab: MutableState<WhereTab>) {
    writeCurrentTab(currentTab, tab)
}

// Scaffold content of the WhereRoot screen: one screen per bottom tab
// (map, search, saved places, data manager and settings).
@Composable
private fun WhereRootContent(
  padding: PaddingValues,
  currentTab: MutableState<WhereTab>,
  shownRoute: RouteResult?,
  navState: State<NavigationUiState>,
  mapViewModel: MapViewModel,
  performance: PerformancePolicy,
  performanceStats: PerformanceStats?,
  trafficPrompt: DetourPrompt?,
  droppedPin: MutableState<Pair<GeoPoint, String>?>,

  decisionEngine: RouteDecisionEngine,
  routePlanned: MutableState<Boolean>,
  routeTraffic: MutableState<RouteTrafficSummary?>,
  trafficSnapshot: MutableState<TrafficCoordinator.Snapshot>,
  dismissedEventId: MutableState<String?>,
  navigationViewModel: NavigationViewModel,
  searchViewModel: SearchViewModel,
  selectedPoiId: MutableState<Long?>,
  routeDestination: MutableState<GeoPoint?>,
  statusMessage: MutableState<String?>,
  plannedRoute: MutableState<RouteResult?>,
  container: AppContainer,
  uiScope: CoroutineScope,
  dataViewModel: DataManagerViewModel,
  mapOrientation: State<MapOrientation>,
  diagnosticsOn: State<Boolean>,
  trafficRefresh: MutableIntState,
) {
  // Every tab screen gets the same modifier, so it fills the Scaffold body inside the bar padding.
  val contentModifier = Modifier.fillMaxSize().padding(padding)
  // Only the current tab's screen is composed. Switching disposes the previous screen's
  // composition and the flows collected in it, while the ViewModels remain.
  when (currentTab.value) {
    // The map tab gets most of the shared state: route, navigation position, traffic events and
    // prompt, planned-route summary, dropped pin and status message, plus the callbacks that
    // change them.
    WhereTab.MAP -> MapScreen(
      performanceStats = performanceStats,
      mapViewModel = mapViewModel,
      onOpenSearch = { currentTab.value = WhereTab.SEARCH },
      onPoiClick = { selectedPoiId.value = it },
      onCategoryClick = { currentTab.value = WhereTab.SEARCH },
      route = shownRoute,
      navigationActive = navState.value.active,
      mapOrientation = mapOrientation.value,
      onStopNavigation = { navigationViewModel.stop() },
      onStartNavigation = {
        if (shownRoute != null) {
          // Clearing the status message here removes any leftover planning text once navigation
          // starts; a missing destination is ignored by startNavigation.
          startNavigation(shownRoute, navigationViewModel, routeDestination)
          statusMessage.value = null
        }
      },
      simulationActive = navState.value.simulating,
      routePlanned = routePlanned.value,
      navigationPosition = navState.value.update?.snappedPosition,
      navigationBearingDegrees = navState.value.bearingDegrees,
      performance = performance,
      trafficEvents = trafficSnapshot.value.drawable,
      trafficPrompt = trafficPrompt,
      routeTraffic = routeTraffic.value,
      onAcceptDetour = {
        rerouteFromCurrent(decisionEngine, navigationViewModel, routeDestination, navState, trafficSnapshot, dismissedEventId)
      },
      onTrafficEventClick = {
        dismissedEventId.value = trafficSnapshot.value.onRoute.firstOrNull()?.event?.id
      },
      onDismissTraffic = {
        dismissedEventId.value = trafficSnapshot.value.onRoute.firstOrNull()?.event?.id
      },
      onRefreshTraffic = {
        uiScope.launch {
          // The engine skips its throttle once, and the traffic effects run again and fetch anew.
          container.trafficCoordinator(container.appSettings.trafficSettings.first())?.engine?.onConnectivityRestored()
          // The refresh uses the coordinator built for the settings as stored now. The counter
          // bump then restarts both traffic effects, which are keyed on trafficRefresh.intValue.
          // With no coordinator, only the counter changes.
          trafficRefresh.intValue++
        }
      },
      onStartSimulation = {
        toggleSimulation(shownRoute, navigationViewModel, routeDestination, statusMessage)
      },
      onClearRoute = {
        stopNavigation(navigationViewModel, plannedRoute, routeDestination, routePlanned)
      },
      topPanel = { NavigationTopPanel(navState.value) },
      bottomPanel = {
        navigationPanel(navigationViewModel, navState)
      },
      onMapLongPress = { point ->
        // The pin is set only after the lookup finishes; without an address the formatted
        // coordinate becomes the label, so a long press always drops a pin.
        dropPin(uiScope, container, droppedPin, point)
      },
      onAddWaypoint = {
        val pin = droppedPin.value
        val destination = routeDestination.value
        if (pin != null && destination != null) {
          // The message appears at once, before the planning call, so the user gets feedback while
          // it runs.
          statusMessage.value = "Dodaję przystanek…"
          uiScope.launch {
            // The dropped pin becomes the via point, keeping its label.
            val stop = PlannedPoint(lat = pin.first.lat, lon = pin.first.lon, label = pin.second)
            // planVia routes through the stop to the current destination, which stays unchanged.
            // Success replaces the planned route and removes the pin. Failure shows the
            // exception's message or a fallback text.
            container.routePlanner.planVia(stop, destination)
              .onSuccess { route ->
                plannedRoute.value = route
                routePlanned.value = true
                droppedPin.value = null
                statusMessage.value = "Trasa przez przystanek gotowa"
              }
              .onFailure { statusMessage.value = it.message ?: "Nie udało się dodać przystanku" }
          }
        }
      },
      droppedPinLabel = droppedPin.value?.second,
      statusMessage = statusMessage.value,
      onDroppedPinClick = { droppedPin.value = null },
      modifier = contentModifier,
      onRouteToPin = {
        planRouteToPin(container, uiScope, droppedPin, statusMessage, plannedRoute, routePlanned, routeDestination)
      },
    )
    // Search can open a place card, show a place on the map with a pin named after it, or plan a
    // route through planRoute, which needs a start point or a GPS fix.
    WhereTab.SEARCH -> SearchScreen(
      viewModel = searchViewModel,
      onOpenPoi = { selectedPoiId.value = it },
      onShowPlaceOnMap = { point, name ->
        mapViewModel.focusOn(point)
        droppedPin.value = point to name
        currentTab.value = WhereTab.MAP
      },
      onPlanRoute = { origin, destination, profile ->
        planRoute(
          container, uiScope, statusMessage, plannedRoute, routeDestination, routePlanned, currentTab,
          origin, destination, profile,
        )
      },
      modifier = contentModifier,
    )
    // Saved entries without a point are ignored by the show-on-map action.
    WhereTab.SAVED -> SavedScreen(
      userDatabase = container.userDatabase,
      onOpenPoi = { selectedPoiId.value = it },
      onShowOnMap = { point ->
        if (point != null) focusMapPoint(mapViewModel, uiScope, container, droppedPin, currentTab, point)
      },
      modifier = contentModifier,
    )
    // The data manager tab needs only its ViewModel and the shared modifier.
    WhereTab.DATA -> DataManagerScreen(dataViewModel, contentModifier)
    // Settings flows are collected only while this tab is shown. Each initial value is what the
    // screen displays until its flow emits.
    WhereTab.SETTINGS -> {
      val themeMode by container.appSettings.themeMode.collectAsStateWithLifecycle(initialValue = ThemeMode.AUTO)
      val historyOn by container.appSettings.historyEnabled.collectAsStateWithLifecycle(initialValue = true)
      val voiceAddress by container.appSettings.voiceAddress.collectAsStateWithLifecycle(initialValue = VoiceAddress.NONE)
      val voiceName by container.appSettings.voiceName.collectAsStateWithLifecycle(initialValue = "")
      val banterMinutes by container.appSettings.banterIntervalMinutes
        .collectAsStateWithLifecycle(initialValue = 0)
      val layers by container.appSettings.layerVisibility
        .collectAsStateWithLifecycle(initialValue = LayerVisibility())
      val mapUi by mapViewModel.state.collectAsStateWithLifecycle()
      val traffic by container.appSettings.trafficSettings
        .collectAsStateWithLifecycle(initialValue = TrafficSettings())
      // The summary is null when the recorder has no data. It is rebuilt on every recomposition of
      // this tab; a reset writes the status message, and reading it here rebuilds the summary at once.
      statusMessage.value
      // hasData is checked first, so report is not requested when there is nothing recorded, and
      // the screen gets null instead.
      val thermalSummary = if (container.performanceRecorder.hasData()) {
        container.performanceRecorder.report(container.thermalMonitor.available)
      } else null
      // Most changes are persisted from a coroutine in uiScope. The screen then receives the new
      // value back through the collected flows above, not from the callback.
      SettingsScreen(
        themeMode = themeMode,
        onThemeChange = { mode -> uiScope.launch { container.appSettings.setThemeMode(mode) } },
        historyEnabled = historyOn,
        onHistoryChange = { value -> uiScope.launch { container.appSettings.setHistoryEnabled(value) } },
        mapOrientation = mapOrientation.value,
        onMapOrientationChange = { orientation ->
          uiScope.launch { container.appSettings.setMapOrientation(orientation) }
        },
        voiceAddress = voiceAddress,
        onVoiceAddressChange = { target -> uiScope.launch { container.appSettings.setVoiceAddress(target) } },
        voiceName = voiceName,
        onVoiceChange = { name -> uiScope.launch { container.appSettings.setVoiceName(name) } },
        banterMinutes = banterMinutes,
        onBanterIntervalChange = { minutes ->
          updateBanterMinutes(uiScope, container, minutes)
        },
        layerVisibility = layers,
        onLayerVisibilityChange = { changed ->
          uiScope.launch { container.appSettings.setLayerVisibility(changed) }
        },
        trafficSettings = traffic,
        onTrafficSettingsChange = { changed ->
          uiScope.launch { container.appSettings.setTrafficSettings(changed) }
        },
        performanceSummary = thermalSummary,
        onSharePerformanceSummary = {
          val text = container.performanceRecorder.report(container.thermalMonitor.available)
          val intent = Intent(Intent.ACTION_SEND).apply {
            // The report goes out as plain text through the system chooser. It is started from the
            // application context, hence FLAG_ACTIVITY_NEW_TASK. A failure to start it turns into
            // a status message instead of an exception.
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "WHERE — raport termiczny")
            putExtra(Intent.EXTRA_TEXT, text)
          }
          val chooser = Intent.createChooser(intent, "Wyślij raport").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          runCatching { container.appContext.startActivity(chooser) }
            .onFailure { statusMessage.value = "Brak aplikacji do wysłania raportu" }
        },
        onResetPerformanceSummary = {
          container.performanceRecorder.reset()
          statusMessage.value = "Pomiary wyczyszczone"
        },
        diagnosticsAvailable = BuildConfig.DEBUG,
        diagnosticsEnabled = diagnosticsOn.value,
        onDiagnosticsChange = { enabled ->
          updateDiagnosticsOverlay(uiScope, container, enabled)
        },
        trailsAvailable = mapUi.trailsAvailable,
        contoursAvailable = mapUi.contoursAvailable,
        terrainAvailable = mapUi.terrainAvailable,
        modifier = contentModifier,
      )
    }
  }
}

/**
 * Reroutes from the current snapped position: dismisses the on-route traffic alert that prompted
 * it, resets the decision engine and recomputes the route now.
 */
private fun rerouteFromCurrent(
    decisionEngine: RouteDecisionEngine,
    navigationViewModel: NavigationViewModel,
    routeDestination: MutableState<GeoPoint?>,
    navState: State<NavigationUiState>,
    trafficSnapshot: MutableState<TrafficCoordinator.Snapshot>,
    dismissedEventId: MutableState<String?>,
) {
    // Without a destination or a snapped position, accepting the detour does nothing.
    val destination = readRouteDestination(routeDestination) ?: return
    val position = readNavState(navState).update?.snappedPosition ?: return
    // The leading event is marked dismissed before rerouting, so its prompt is not shown again
    // unless the event is blocking.
    val staleId = readTrafficSnapshot(trafficSnapshot).onRoute.firstOrNull()?.event?.id
    dismissedEventId.value = staleId
    // Same order as the automatic reroute in the detour effect: reset the decision engine, then
    // request the new route from the current position.
    decisionEngine.onRouteChanged()
    navigationViewModel.rerouteNow(position, destination)
}

/** Toggles GPS-simulated guidance for the route currently shown on the map. */
private fun toggleSimulation(
    shownRoute: RouteResult?,
    navigationViewModel: NavigationViewModel,
    routeDestination: MutableState<GeoPoint?>,
    statusMessage: MutableState<String?>,
) {
    // Simulation needs both a route and a destination; otherwise a message asks the user to plan a
    // route first.
    val destination = readRouteDestination(routeDestination)
    if (shownRoute == null || destination == null) {
        writeStatusMessage(statusMessage, "Najpierw wyznacz trasę")
        return
    }
    navigationViewModel.toggleSimulation(shownRoute, destination)
}

/** Starts turn-by-turn navigation along the route currently shown on the map. */
private fun startNavigation(
    shownRoute: RouteResult?,
    navigationViewModel: NavigationViewModel,
    routeDestination: MutableState<GeoPoint?>,
) {
    // Unlike toggleSimulation, a missing route or destination here is ignored without a message.
    val destination = readRouteDestination(routeDestination)
    if (shownRoute != null && destination != null) {
        navigationViewModel.start(shownRoute, destination)
    }
}

/** Ends navigation and clears the route from the map. */
private fun stopNavigation(
    navigationViewModel: NavigationViewModel,
    plannedRoute: MutableState<RouteResult?>,
    routeDestination: MutableState<GeoPoint?>,
    routePlanned: MutableState<Boolean>,
) {
    // The planned route, destination and flag are cleared before navigation stops, so shownRoute
    // becomes null once navState.route is cleared as well.
    writePlannedRoute(plannedRoute, null)
    writeRouteDestination(routeDestination, null)
    writeRoutePlanned(routePlanned, false)
    navigationViewModel.stop()
}

/** Renders the guidance panel from the current live navigation state. */
@Composable
private fun navigationPanel(
    navigationViewModel: NavigationViewModel,
    navState: State<NavigationUiState>,
) {
    // The state is read when the panel composes, so the panel follows every navigation update.
    val state = readNavState(navState)
    NavigationBottomPanel(
        state = state,
        onStop = { navigationViewModel.stop() },
    )
}

/** Stores [point] as the dropped pin in the background. */
private fun dropPin(
    uiScope: CoroutineScope,
    container: AppContainer,
    droppedPin: MutableState<Pair<GeoPoint, String>?>,
    point: GeoPoint,
) {
    // The pin is written by updateDroppedPinLabel inside the coroutine, after its lookup, so it
    // does not appear at the moment of the press.
    uiScope.launch {
        updateDroppedPinLabel(container, point, droppedPin)
    }
}

/** Plans a route from the GPS fix to the currently dropped pin. */
private fun planRouteToPin(
    container: AppContainer,
    uiScope: CoroutineScope,
    droppedPin: MutableState<Pair<GeoPoint, String>?>,
    statusMessage: MutableState<String?>,
    plannedRoute: MutableState<RouteResult?>,
    routePlanned: MutableState<Boolean>,
    routeDestination: MutableState<GeoPoint?>,
) {
    // With no pin there is nothing to route to, and the call returns silently. Without a GPS fix,
    // a message is shown instead.
    val pin = readDroppedPin(droppedPin)
    val location = container.locationRepository.lastKnownLocation()
    if (pin == null) {
        return
    }
    if (location !is LocationState.Fix) {
        writeStatusMessage(statusMessage, "Brak pozycji GPS — nie można wyznaczyć trasy")
        return
    }
    // The fix read above is passed in, so routing starts from where the device was at the tap, not
    // when the coroutine runs.
    uiScope.launch {
        planRouteToPin(container, location, pin, statusMessage, plannedRoute, routePlanned, routeDestination, droppedPin)
    }
}

/** Plans a route from the (chosen) start point — or GPS — to [destination]. */
private fun planRoute(
    container: AppContainer,
    uiScope: CoroutineScope,
    statusMessage: MutableState<String?>,
    plannedRoute: MutableState<RouteResult?>,
    routeDestination: MutableState<GeoPoint?>,
    routePlanned: MutableState<Boolean>,
    currentTab: MutableState<WhereTab>,
    start: PlannedPoint?,
    destination: PlannedPoint,
    profile: RoutingProfile,
) {
    // An explicit start point wins over the GPS fix; only with neither is routing refused with a
    // message.
    val fromPosition = start?.position
        ?: (container.locationRepository.lastKnownLocation() as? LocationState.Fix)?.position
    if (fromPosition == null) {
        writeStatusMessage(statusMessage, "Brak pozycji GPS — wskaż punkt startu")
        return
    }
    uiScope.launch {
        planRoute(
            container, fromPosition, destination, profile, start, statusMessage, plannedRoute,
            routeDestination, routePlanned, currentTab,
        )
    }
}

/**
 * Shows [point] as a focused place on the map: move the map to it, store it as the dropped pin
 * and switch to the map tab.
 */
private fun focusMapPoint(
    mapViewModel: MapViewModel,
    uiScope: CoroutineScope,
    container: AppContainer,
    droppedPin: MutableState<Pair<GeoPoint, String>?>,
    currentTab: MutableState<WhereTab>,
    point: GeoPoint,
) {
    // The map moves and the tab switches immediately, while the pin appears only when the address
    // lookup in the coroutine finishes.
    mapViewModel.focusOn(point)
    uiScope.launch {
        updateDroppedPinAddress(container, point, droppedPin)
    }
    writeCurrentTab(currentTab, WhereTab.MAP)
}

/** Settings readers; writers below persist each change on [CoroutineScope] passed in. */
private fun themeModeOf(themeMode: State<ThemeMode>): ThemeMode = themeMode.value

private fun historyOnOf(historyOn: State<Boolean>): Boolean = historyOn.value

private fun voiceAddressOf(voiceAddress: State<VoiceAddress>): VoiceAddress = voiceAddress.value

private fun voiceNameOf(voiceName: State<String>): String = voiceName.value

private fun banterMinutesOf(banterMinutes: State<Int>): Int = banterMinutes.value

private fun layersOf(layers: State<LayerVisibility>): LayerVisibility = layers.value

private fun mapStateOf(mapState: State<MapUiState>): MapUiState = mapState.value

private fun trafficSettingsOf(traffic: State<TrafficSettings>): TrafficSettings = traffic.value

/**
 * Each update helper launches the matching persisting call in uiScope and returns at once, so the
 * write completes after the calling callback has returned.
 */
private fun updateThemeMode(uiScope: CoroutineScope, container: AppContainer, mode: ThemeMode) {
    uiScope.launch { applyThemeMode(container, mode) }
}

private fun updateHistoryEnabled(uiScope: CoroutineScope, container: AppContainer, enabled: Boolean) {
    uiScope.launch { applyHistoryEnabled(container, enabled) }
}

private fun updateMapOrientation(uiScope: CoroutineScope, container: AppContainer, orientation: MapOrientation) {
    uiScope.launch { applyMapOrientation(container, orientation) }
}

private fun updateVoiceAddress(uiScope: CoroutineScope, container: AppContainer, mode: VoiceAddress) {
    uiScope.launch { setVoiceAddress(container, mode) }
}

private fun updateVoiceName(uiScope: CoroutineScope, container: AppContainer, name: String) {
    uiScope.launch { setVoiceName(container, name) }
}

/**
 * Used by the settings tab for the banter interval; the new value reaches the screen through the
 * collected flow.
 */
private fun updateBanterMinutes(uiScope: CoroutineScope, container: AppContainer, minutes: Int) {
    uiScope.launch { setBanterIntervalMinutes(container, minutes) }
}

private fun updateLayers(uiScope: CoroutineScope, container: AppContainer, updated: LayerVisibility) {
    uiScope.launch { setLayerVisibility(container, updated) }
}

private fun updateTrafficSettings(uiScope: CoroutineScope, container: AppContainer, updated: TrafficSettings) {
    uiScope.launch { setTrafficSettings(container, updated) }
}

/**
 * Used by the settings tab's diagnostics switch; the overlay reacts once diagnosticsOverlay emits
 * the stored value.
 */
private fun updateDiagnosticsOverlay(uiScope: CoroutineScope, container: AppContainer, on: Boolean) {
    uiScope.launch { setDiagnosticsOverlay(container, on) }
}

/** Closes the place sheet and drops any routing started from it. */
private fun closePlaceSheet(
    placeViewModel: PlaceViewModel,
    selectedPoiId: MutableState<Long?>,
) {
    // Clearing the id removes the sheet, and clearRouting drops the card's route state so it does
    // not carry over to the next place.
    writeSelectedPoiId(selectedPoiId, null)
    placeViewModel.clearRouting()
}

/** Place sheet content: the place card, measured from the last known GPS fix if there is one. */
@Composable
private fun ColumnScope.placeSheetContent(
    container: AppContainer,
    placeViewModel: PlaceViewModel,
    selectedPoiId: MutableState<Long?>,
    currentTab: MutableState<WhereTab>,
    plannedRoute: MutableState<RouteResult?>,
    routeDestination: MutableState<GeoPoint?>,
    mapViewModel: MapViewModel,
    droppedPin: MutableState<Pair<GeoPoint, String>?>,
) {
    // Read on each composition of the sheet; without a Fix, the card receives null.
    val userPosition = (container.locationRepository.lastKnownLocation() as? LocationState.Fix)?.position
    PlaceCard(
        placeViewModel,
        userPosition,
        { poi ->
            writeSelectedPoiId(selectedPoiId, null)
            // Closes the card and shows the place on the map with a pin, as search does.
            mapViewModel.focusOn(poi.position)
            // The label falls back to the formatted coordinate when the place has no display name.
            writeDroppedPin(droppedPin, poi.position to (poi.displayName ?: poi.position.formatCoordinate()))
            writeCurrentTab(currentTab, WhereTab.MAP)
        },
        { route, destination ->
            applyPlaceRoute(placeViewModel, plannedRoute, routeDestination, selectedPoiId, currentTab, route, destination)
        },
    )
}

/** Shows a route planned from the place card on the map and closes the card. */
private fun applyPlaceRoute(
    placeViewModel: PlaceViewModel,
    plannedRoute: MutableState<RouteResult?>,
    routeDestination: MutableState<GeoPoint?>,
    selectedPoiId: MutableState<Long?>,
    currentTab: MutableState<WhereTab>,
    route: RouteResult,
    destination: GeoPoint,
) {
    // Route and destination are set together because driving and rerouting need both; then the
    // sheet closes and the map tab opens.
    writePlannedRoute(plannedRoute, route)
    writeRouteDestination(routeDestination, destination)
    writeSelectedPoiId(selectedPoiId, null)
    // clearRouting runs after the route has been copied into the shared state, so the planned
    // route survives it.
    placeViewModel.clearRouting()
    writeCurrentTab(currentTab, WhereTab.MAP)
}

/** Maps a traffic event onto the Polish title shown in both the strip and card. */
private fun trafficTitle(type: TrafficEventType): String = when (type) {
    // A when over the enum without an else, so adding a TrafficEventType requires a branch here
    // before the code compiles.
    TrafficEventType.ACCIDENT -> "Wypadek"
    TrafficEventType.ROADWORKS -> "Roboty drogowe"
    TrafficEventType.ROAD_CLOSED -> "Droga zamknięta"
    TrafficEventType.LANE_CLOSED -> "Zamknięty pas"
    TrafficEventType.OBSTACLE -> "Przeszkoda"
    TrafficEventType.FLOOD -> "Zalanie"
    TrafficEventType.ICE -> "Oblodzenie"
    TrafficEventType.VISIBILITY -> "Ograniczona widoczność"
    TrafficEventType.WEATHER -> "Trudne warunki"
    TrafficEventType.EVENT -> "Wydarzenie na drodze"
    TrafficEventType.OTHER -> "Utrudnienie"
}
