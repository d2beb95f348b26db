package com.dalvevel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.RouteResult
import com.dalvevel.core.performance.ThermalState
import com.dalvevel.data.traffic.RouteDecisionEngine
import com.dalvevel.data.traffic.TrafficCoordinator
import com.dalvevel.data.traffic.TrafficSettings
import com.dalvevel.feature.map.MapOrientation
import com.dalvevel.feature.map.MapUiState
import com.dalvevel.feature.map.RouteTrafficSummary
import com.dalvevel.feature.navigation.NavigationUiState
import kotlin.Pair

// Small read and write helpers that wrap Compose state holders used by the root screen.

private fun readCurrentTab(currentTab: MutableState<WhereTab>): WhereTab =
    currentTab.value
/**
 * Writing value on a Compose MutableState notifies every scope that read it, so each write helper
 * here can trigger recomposition of the root screen.
 */
private fun writeCurrentTab(currentTab: MutableState<WhereTab>, tab: WhereTab) {
    currentTab.value = tab
}
private fun readSelectedPoiId(selectedPoiId: MutableState<Long?>): Long? =
    selectedPoiId.value
/**
 * Passing null clears the selection; the other nullable write helpers clear their state the same
 * way.
 */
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
 * State, unlike MutableState, has no setter, so navigation, orientation, thermal, traffic
 * settings, map and diagnostics values get read helpers only.
 */
private fun readNavState(navState: androidx.compose.runtime.State<NavigationUiState>): NavigationUiState =
    navState.value
private fun readMapOrientation(mapOrientation: androidx.compose.runtime.State<MapOrientation>): MapOrientation =
    mapOrientation.value
private fun readThermal(thermal: androidx.compose.runtime.State<ThermalState>): ThermalState =
    thermal.value
private fun readTrafficSettings(trafficSettings: androidx.compose.runtime.State<TrafficSettings>): TrafficSettings =
    trafficSettings.value
private fun readTrafficSnapshot(trafficSnapshot: MutableState<TrafficCoordinator.Snapshot?>): TrafficCoordinator.Snapshot? =
    trafficSnapshot.value
private fun writeTrafficSnapshot(trafficSnapshot: MutableState<TrafficCoordinator.Snapshot?>, snapshot: TrafficCoordinator.Snapshot?) {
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
/**
 * Passing null clears any pending detour offer.
 */
private fun writeDetourOffer(
    detourOffer: MutableState<Pair<String, RouteDecisionEngine.Decision.Reroute>?>,
    offer: Pair<String, RouteDecisionEngine.Decision.Reroute>?,
) {
    detourOffer.value = offer
}
private fun readMapState(map: androidx.compose.runtime.State<MapUiState>): MapUiState = map.value
private fun readGpsIntervalMs(gpsIntervalMs: MutableState<Long?>): Long? = gpsIntervalMs.value
private fun writeGpsIntervalMs(gpsIntervalMs: MutableState<Long?>, value: Long?) {
    gpsIntervalMs.value = value
}
/**
 * The last fix time is a non-null Long, while the traffic refresh time below may be null, so
 * callers of the two readers handle them differently.
 */
private fun readLastFixAt(lastFixAt: MutableState<Long>): Long = lastFixAt.value
private fun writeLastFixAt(lastFixAt: MutableState<Long>, value: Long) {
    lastFixAt.value = value
}
private fun readTrafficRefreshedAt(trafficRefreshedAt: MutableState<Long?>): Long? = trafficRefreshedAt.value
private fun writeTrafficRefreshedAt(trafficRefreshedAt: MutableState<Long?>, value: Long?) {
    trafficRefreshedAt.value = value
}
private fun readDiagnosticsOn(diagnosticsOn: androidx.compose.runtime.State<Boolean>): Boolean =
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
 * Only the tab changes here; the selected POI, planned route, detour offer and other root state
 * keep their current values.
 */
private fun onTabSelected(tab: WhereTab, currentTab: MutableState<WhereTab>) {
    writeCurrentTab(currentTab, tab)
}
