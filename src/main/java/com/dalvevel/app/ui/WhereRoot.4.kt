package com.dalvevel.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dalvevel.app.AppContainer
import com.dalvevel.app.settings.ThemeMode
import com.dalvevel.core.location.LocationState
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.RouteResult
import com.dalvevel.core.model.RoutingProfile
import com.dalvevel.data.traffic.RouteDecisionEngine
import com.dalvevel.data.traffic.TrafficCoordinator
import com.dalvevel.data.traffic.TrafficEventType
import com.dalvevel.data.traffic.TrafficSettings
import com.dalvevel.feature.map.LayerVisibility
import com.dalvevel.feature.map.MapOrientation
import com.dalvevel.feature.map.MapUiState
import com.dalvevel.feature.map.MapViewModel
import com.dalvevel.feature.navigation.NavigationBottomPanel
import com.dalvevel.feature.navigation.NavigationUiState
import com.dalvevel.feature.navigation.NavigationViewModel
import com.dalvevel.feature.navigation.VoiceAddress
import com.dalvevel.feature.place.PlaceCard
import com.dalvevel.feature.place.PlaceViewModel
import com.dalvevel.feature.search.PlannedPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Launches the navigation refresh when the navigation screen is entered. */
private fun refreshOnStart(uiScope: kotlinx.coroutines.CoroutineScope, container: AppContainer) {
    // The refresh is launched, not awaited. Entering the screen does not wait for it to finish.
    uiScope.launch { refreshNavigationState(container) }
}

/**
 * Reroutes from the current snapped position: dismisses the on-route traffic alert that prompted
 * it, resets the decision engine and recomputes the route now.
 */
private fun rerouteFromCurrent(
    decisionEngine: RouteDecisionEngine,
    navigationViewModel: com.dalvevel.feature.navigation.NavigationViewModel,
    routeDestination: MutableState<GeoPoint?>,
    navState: State<NavigationUiState>,
    trafficSnapshot: MutableState<TrafficCoordinator.Snapshot>,
    dismissedEventId: MutableState<String?>,
) {
    // Without a destination or a snapped position from a guidance update, the reroute silently
    // does nothing.
    val destination = readRouteDestination(routeDestination) ?: return
    val position = navigationStateOf(navState).update?.snappedPosition ?: return
    // Only the first on-route event is taken. When nothing is on route this is null, which clears
    // any earlier dismissal.
    val staleId = trafficSnapshotOf(trafficSnapshot).onRoute.firstOrNull()?.event?.id
    dismissedEventId.value = staleId
    // The decision engine is reset before the new route is requested, so the reroute starts with
    // the engine's state already reset.
    decisionEngine.onRouteChanged()
    navigationViewModel.rerouteNow(position, destination)
}

/** Toggles GPS-simulated guidance for the route currently shown on the map. */
private fun toggleSimulation(
    shownRoute: RouteResult?,
    navigationViewModel: com.dalvevel.feature.navigation.NavigationViewModel,
    routeDestination: MutableState<GeoPoint?>,
    statusMessage: MutableState<String?>,
) {
    val route = shownRoute
    val destination = readRouteDestination(routeDestination)
    // Both a shown route and a destination are required. If either is missing, the user gets a
    // status message instead of a toggle.
    if (route == null || destination == null) {
        setStatusMessage(statusMessage, "Najpierw wyznacz trasę")
        return
    }
    navigationViewModel.toggleSimulation(route, destination)
}

/** Starts turn-by-turn navigation along the route currently shown on the map. */
private fun startNavigation(
    shownRoute: RouteResult?,
    navigationViewModel: com.dalvevel.feature.navigation.NavigationViewModel,
    routeDestination: MutableState<GeoPoint?>,
) {
    val route = shownRoute
    val destination = readRouteDestination(routeDestination)
    // Unlike toggleSimulation, a missing route or destination here is ignored with no message.
    if (route != null && destination != null) {
        navigationViewModel.start(route, destination)
    }
}

/** Ends navigation and clears the route from the map. */
private fun stopNavigation(
    navigationViewModel: com.dalvevel.feature.navigation.NavigationViewModel,
    plannedRoute: MutableState<RouteResult?>,
    routeDestination: MutableState<GeoPoint?>,
    routePlanned: MutableState<Boolean>,
) {
    // The planned route, destination and planned flag are cleared together, so no stale route
    // stays on the map after guidance ends.
    setPlannedRoute(plannedRoute, null)
    setRouteDestination(routeDestination, null)
    setRoutePlanned(routePlanned, false)
    navigationViewModel.stop()
}

/** Renders the guidance panel from the current live navigation state. */
@Composable
private fun navigationPanel(
    navigationViewModel: com.dalvevel.feature.navigation.NavigationViewModel,
    navState: State<NavigationUiState>,
) {
    val state = navigationStateOf(navState)
    // This onStop only stops guidance. Unlike stopNavigation, it leaves the planned route and
    // destination on the map.
    NavigationBottomPanel(
        state = state,
        onStop = { navigationViewModel.stop() },
    )
}

/** Stores [point] as the dropped pin in the background. */
private fun dropPin(
    uiScope: kotlinx.coroutines.CoroutineScope,
    container: AppContainer,
    droppedPin: MutableState<Pair<GeoPoint, String>?>,
    point: GeoPoint,
) {
    uiScope.launch {
        storeDroppedPin(container, point, droppedPin)
    }
}

/** Plans a route from the GPS fix to the currently dropped pin. */
private fun planRouteToPin(
    container: AppContainer,
    uiScope: kotlinx.coroutines.CoroutineScope,
    droppedPin: MutableState<Pair<GeoPoint, String>?>,
    statusMessage: MutableState<String?>,
    plannedRoute: MutableState<RouteResult?>,
    routePlanned: MutableState<Boolean>,
    routeDestination: MutableState<GeoPoint?>,
) {
    val pin = droppedPinOf(droppedPin)
    val location = container.locationRepository.lastKnownLocation()
    // A missing pin returns silently, while a missing fix below gets a message. The location is
    // read first either way.
    if (pin == null) {
        return
    }
    // Only a Fix counts. Any other LocationState blocks planning.
    if (location !is LocationState.Fix) {
        setStatusMessage(statusMessage, "Brak pozycji GPS — nie można wyznaczyć trasy")
        return
    }
    // The fix captured here is the start point, so the route begins where the user was when
    // planning was requested.
    uiScope.launch {
        planRouteFromFix(container, location, pin, statusMessage, plannedRoute, routePlanned, routeDestination, droppedPin)
    }
}

/** Plans a route from the (chosen) start point — or GPS — to [destination]. */
private fun planRoute(
    container: AppContainer,
    uiScope: kotlinx.coroutines.CoroutineScope,
    statusMessage: MutableState<String?>,
    plannedRoute: MutableState<RouteResult?>,
    routeDestination: MutableState<GeoPoint?>,
    routePlanned: MutableState<Boolean>,
    currentTab: MutableState<WhereTab>,
    start: PlannedPoint?,
    destination: PlannedPoint,
    profile: RoutingProfile,
) {
    // An explicit start point wins. The GPS fix is used only when no start point is given.
    val fromPosition = start?.position
        ?: (container.locationRepository.lastKnownLocation() as? LocationState.Fix)?.position
    if (fromPosition == null) {
        setStatusMessage(statusMessage, "Brak pozycji GPS — wskaż punkt startu")
        return
    }
    uiScope.launch {
        planRouteFromPoints(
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
    uiScope: kotlinx.coroutines.CoroutineScope,
    container: AppContainer,
    droppedPin: MutableState<Pair<GeoPoint, String>?>,
    currentTab: MutableState<WhereTab>,
    point: GeoPoint,
) {
    // The map moves and the tab switches at once. The pin is stored in a coroutine, so droppedPin
    // can change after the switch to the map tab.
    mapViewModel.focusOn(point)
    uiScope.launch {
        storeFocusedPin(container, point, droppedPin)
    }
    setCurrentTab(currentTab, WhereTab.MAP)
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

private fun updateThemeMode(uiScope: CoroutineScope, container: AppContainer, mode: ThemeMode) {
    // Each change launches its own save. Nothing waits for or cancels an earlier save of the same
    // setting.
    uiScope.launch { saveThemeMode(container, mode) }
}

private fun updateHistoryEnabled(uiScope: CoroutineScope, container: AppContainer, enabled: Boolean) {
    uiScope.launch { saveHistoryEnabled(container, enabled) }
}

private fun updateMapOrientation(uiScope: CoroutineScope, container: AppContainer, orientation: MapOrientation) {
    uiScope.launch { saveMapOrientation(container, orientation) }
}

private fun updateVoiceAddress(uiScope: CoroutineScope, container: AppContainer, mode: VoiceAddress) {
    uiScope.launch { saveVoiceAddress(container, mode) }
}

private fun updateVoiceName(uiScope: CoroutineScope, container: AppContainer, name: String) {
    uiScope.launch { saveVoiceName(container, name) }
}

private fun updateBanterMinutes(uiScope: CoroutineScope, container: AppContainer, minutes: Int) {
    uiScope.launch { saveBanterMinutes(container, minutes) }
}

private fun updateLayers(uiScope: CoroutineScope, container: AppContainer, updated: LayerVisibility) {
    uiScope.launch { saveLayers(container, updated) }
}

private fun updateTrafficSettings(uiScope: CoroutineScope, container: AppContainer, updated: TrafficSettings) {
    uiScope.launch { saveTrafficSettings(container, updated) }
}

private fun updateOption(uiScope: CoroutineScope, container: AppContainer, on: Boolean) {
    uiScope.launch { saveOption(container, on) }
}

/** Closes the place sheet and drops any routing started from it. */
private fun closePlaceSheet(
    placeViewModel: PlaceViewModel,
    selectedPoiId: MutableState<Long?>,
) {
    // The selection is cleared and any routing started from the card is dropped, so reopening
    // starts fresh.
    setSelectedPoiId(selectedPoiId, null)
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
) {
    // This is null when the last known location is not a Fix, and the card then gets no user
    // position.
    val userPosition = (container.locationRepository.lastKnownLocation() as? LocationState.Fix)?.position
    PlaceCard(
        placeViewModel,
        userPosition,
        { _ ->
            setSelectedPoiId(selectedPoiId, null)
            // The argument is ignored. This callback only closes the card and shows the map.
            setCurrentTab(currentTab, WhereTab.MAP)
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
    // The route and destination are set before the card is closed, so the map tab opens with the
    // route already in place.
    setPlannedRoute(plannedRoute, route)
    setRouteDestination(routeDestination, destination)
    setSelectedPoiId(selectedPoiId, null)
    placeViewModel.clearRouting()
    setCurrentTab(currentTab, WhereTab.MAP)
}

/** Maps a traffic event onto the Polish title shown in both the strip and card. */
private fun trafficTitle(type: TrafficEventType): String = when (type) {
    // This `when` has no else branch. A new TrafficEventType will not compile until it is given a
    // title here.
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
