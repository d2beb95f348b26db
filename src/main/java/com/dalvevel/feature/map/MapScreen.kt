/*
 * Draws the map tab from MapViewModel's state, or only a notice when no style is available.
 * Otherwise it hosts a MapLibre MapView and waits for both the map and its loaded style. Keyed
 * effects then keep each overlay in step with its piece of state. A transparent touch layer turns
 * taps, long presses, drags and pinches into POI clicks, dropped pins and camera moves, and camera
 * idle reports the visible area back to the view model. Top and bottom panels show chips, traffic,
 * pin and route controls, or the caller's panels while navigating.
 */
package com.dalvevel.feature.map

import android.graphics.PointF
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dalvevel.core.common.CategoryLabels
import com.dalvevel.core.location.LocationState
import com.dalvevel.core.model.BoundingBox
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.RouteResult
import com.dalvevel.core.model.WhereCategory
import com.dalvevel.core.performance.BearingFilter
import com.dalvevel.core.performance.PerformancePolicy
import kotlin.math.log2
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

/**
 * The map tab: the active region's style with the overlays of [MapViewModel]'s state, the route,
 * the location/vehicle, traffic, and the controls that hand the user's actions to the view model
 * and to the callbacks of the root screen. With no map package installed it says so instead.
 */
@Composable
fun MapScreen(
    mapViewModel: MapViewModel,
    onOpenSearch: () -> Unit,
    onPoiClick: (Long) -> Unit,
    onCategoryClick: (WhereCategory) -> Unit,
    route: RouteResult?,
    navigationActive: Boolean,
    mapOrientation: MapOrientation,
    onStopNavigation: () -> Unit,
    onStartNavigation: () -> Unit,
    simulationActive: Boolean,
    routePlanned: Boolean,
    navigationPosition: GeoPoint?,
    navigationBearingDegrees: Float?,
    performance: PerformancePolicy,
    performanceStats: PerformanceStats?,
    trafficEvents: List<Pair<List<GeoPoint>, Boolean>>,
    trafficPrompt: DetourPrompt?,
    routeTraffic: RouteTrafficSummary?,
    onAcceptDetour: () -> Unit,
    onTrafficEventClick: () -> Unit,
    onDismissTraffic: () -> Unit,
    onRefreshTraffic: () -> Unit,
    onStartSimulation: () -> Unit,
    onClearRoute: () -> Unit,
    topPanel: @Composable () -> Unit,
    bottomPanel: @Composable () -> Unit,
    onMapLongPress: (GeoPoint) -> Unit,
    onAddWaypoint: () -> Unit,
    droppedPinLabel: String?,
    statusMessage: String?,
    onDroppedPinClick: () -> Unit,
    modifier: Modifier = Modifier,
    onRouteToPin: () -> Unit = {},
) {
    // Collected with the lifecycle, so collection pauses while the screen is stopped.
    val state by mapViewModel.state.collectAsStateWithLifecycle()

    // The early return skips every effect below, so no map view exists until a style is available.
    if (state.styleJson == null) {
        Box(modifier, contentAlignment = Alignment.Center) {
            Text(
                "Brak zainstalowanych pakietów map. Zainstaluj pakiet regionu w zakładce Dane.",
                modifier = Modifier.padding(24.dp),
            )
        }
        return
    }

    val location by mapViewModel.location.collectAsStateWithLifecycle()
    // Any location state other than a Fix counts as no position.
    val fix = location as? LocationState.Fix
    // Follow the fix into another region (regionFor decides, with its margin).
    LaunchedEffect(fix?.position) { fix?.let { mapViewModel.followPosition(it.position) } }
    val context = LocalContext.current
    // map and style stay null until the getMapAsync callback and the style-load callback fill
    // them. Effects keyed on them return early until then and rerun once they are set.
    var map by remember { mutableStateOf<MapLibreMap?>(null) }
    var style by remember { mutableStateOf<Style?>(null) }
    // Remembered, so one filter instance persists across recompositions and every new bearing
    // updates that same instance.
    val bearingFilter = remember { BearingFilter() }
    var trafficSheetOpen by remember { mutableStateOf(false) }
    // Once the performance overlay is dismissed, it stays hidden for as long as this composition
    // lives, even when new stats arrive.
    var statsDismissed by remember { mutableStateOf(false) }

    // Reruns when the map first appears or the style JSON changes, and each run loads a fresh
    // style.
    LaunchedEffect(map, state.styleJson) {
        val m = map ?: return@LaunchedEffect
        val json = state.styleJson ?: return@LaunchedEffect
        m.setStyle(Style.Builder().fromJson(json)) { loaded ->
            // The overlays go in first: the vehicle marker draws from their location source.
            MapOverlays.installOverlayLayers(loaded)
            MapOverlays.installVehicleMarker(loaded, context)
            // style is set only after the layers are installed, and it is the key of the overlay
            // effects below. Those effects therefore push their data into the new style only once
            // its layers exist.
            style = loaded
        }
    }
    // A new map starts on the last focus, or on the middle of the active region.
    LaunchedEffect(state.coverage) {
        val box = state.coverage ?: return@LaunchedEffect
        // Runs only when nothing is focused yet, so an existing focus target keeps its place.
        // Example: a box spanning latitude 49 to 55 and longitude 14 to 24 centres on (52.0,
        // 19.0).
        if (state.focusTarget == null) {
            mapViewModel.focusOn(GeoPoint((box.minLat + box.maxLat) / 2.0, (box.minLon + box.maxLon) / 2.0))
        }
    }
    // Keyed on the target's id, so the camera jumps only when a new focus is requested. The
    // builder copies the current camera, so bearing and tilt are kept.
    LaunchedEffect(map, state.focusTarget?.id) {
        val m = map ?: return@LaunchedEffect
        val target = state.focusTarget ?: return@LaunchedEffect
        m.moveCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder(m.cameraPosition)
                    .target(LatLng(target.point.lat, target.point.lon))
                    .zoom(target.zoom)
                    .build(),
            ),
        )
    }
    // While navigating the camera follows the snapped position; HEADING turns the map with the
    // filtered bearing, NORTH_UP (and the map without navigation) keeps north up.
    LaunchedEffect(map, navigationActive, navigationPosition, navigationBearingDegrees, mapOrientation) {
        val m = map ?: return@LaunchedEffect
        // The deadband is reapplied on every run of this effect, so a changed policy applies from
        // the next run.
        bearingFilter.setDeadband(performance.bearingDeadbandDegrees)
        // A null bearing leaves the filter unchanged. In HEADING the map then keeps the filter's
        // last value, or 0 if it has none yet.
        navigationBearingDegrees?.let { bearingFilter.update(it.toDouble()) }
        val bearing = if (navigationActive && mapOrientation == MapOrientation.HEADING) {
            bearingFilter.value() ?: 0.0
        } else {
            0.0
        }
        // Outside navigation there is no target, so this effect only resets the bearing to north.
        val target = navigationPosition?.takeIf { navigationActive }?.let { LatLng(it.lat, it.lon) }
        // Skips the move when there is no target and the bearing already matches. Example: not
        // navigating, with the map already north up.
        if (target == null && bearing == m.cameraPosition.bearing) return@LaunchedEffect
        m.moveCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder(m.cameraPosition)
                    .target(target ?: m.cameraPosition.target)
                    .bearing(bearing)
                    .build(),
            ),
        )
    }

    // What the camera shows is what the view model loads POIs, trails and contours for.
    fun reportViewport(shown: MapLibreMap) {
        // The visible region's latitude and longitude bounds form the box that is sent together
        // with the current zoom.
        val bounds = shown.projection.getVisibleRegion().latLngBounds
        mapViewModel.onViewportChanged(
            BoundingBox(
                minLat = bounds.latitudeSouth,
                minLon = bounds.longitudeWest,
                maxLat = bounds.latitudeNorth,
                maxLon = bounds.longitudeEast,
            ),
            shown.cameraPosition.zoom,
        )
    }

    // Local copies of the delegated state, so the null checks below smart-cast them.
    val m = map
    val s = style
    if (m != null && s != null) {
        // Every overlay effect is keyed on the style, so a newly loaded style gets all overlays
        // pushed again. Each effect also reruns when its own data changes.
        LaunchedEffect(s, state.viewportPois) { MapOverlays.updatePois(m, state.viewportPois) }
        LaunchedEffect(s, state.trails) { MapOverlays.updateTrails(m, state.trails) }
        LaunchedEffect(s, state.contours) { MapOverlays.updateContours(m, state.contours) }
        LaunchedEffect(s, state.regionOutlines) { MapOverlays.updateRegionOutlines(m, state.regionOutlines) }
        LaunchedEffect(s, state.terrainVisible) { MapOverlays.setTerrainVisible(m, state.terrainVisible) }
        LaunchedEffect(s, trafficEvents) { MapOverlays.updateTraffic(m, trafficEvents) }
        LaunchedEffect(s, route, routePlanned) {
            // Geometry and style are set together, so the line's look follows the route profile
            // and the routePlanned flag.
            MapOverlays.updateRoute(m, route)
            MapOverlays.setRouteStyle(m, route?.profile, routePlanned)
        }
        LaunchedEffect(s, fix, navigationActive, navigationPosition, route?.profile) {
            // While navigating, the position shown is the navigation position, falling back to the
            // fix, with the route profile's vehicle marker. Otherwise the fix itself is shown with
            // no vehicle marker.
            if (navigationActive) {
                MapOverlays.updateUserPosition(m, navigationPosition ?: fix?.position)
                MapOverlays.setVehicleMarker(m, route?.profile)
            } else {
                MapOverlays.updateUserLocation(m, fix)
                MapOverlays.setVehicleMarker(m, null)
            }
        }
    }

    Box(modifier) {
        // The factory creates the MapView once. The map arrives asynchronously, and setting it
        // starts the keyed effects above.
        AndroidView(
            factory = { ctx ->
                MapView(ctx).also { view ->
                    view.getMapAsync { ready ->
                        ready.addOnCameraIdleListener { reportViewport(ready) }
                        // Setting map recomposes the screen, which starts the style load and
                        // restarts the gesture handlers with a non-null map.
                        map = ready
                    }
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        // Touch layer over the map: drag pans, pinch zooms, a tap opens a POI, a long press drops
        // a pin.
        Box(
            Modifier
                .matchParentSize()
                .semantics { contentDescription = "Mapa" }
                .pointerInput(m) {
                    // pointerInput is keyed on m, so the handlers restart once the map exists.
                    // Until then m is null and gestures do nothing.
                    detectTapGestures(
                        onTap = { at ->
                            val hit = m?.queryRenderedFeatures(PointF(at.x, at.y), MapOverlays.POI_LAYER)?.firstOrNull()
                            hit?.getNumberProperty("poiId")?.let { onPoiClick(it.toLong()) }
                        },
                        onLongPress = { at ->
                            val point = m?.projection?.fromScreenLocation(PointF(at.x, at.y)) ?: return@detectTapGestures
                            onMapLongPress(GeoPoint(point.latitude, point.longitude))
                        },
                    )
                }
                .pointerInput(m) {
                    // pan is the finger movement in pixels and zoom is the pinch scale of the
                    // event. log2 turns the scale into zoom levels: a scale of 2 adds 1, and a
                    // scale of 1 adds nothing.
                    detectTransformGestures { _, pan, zoom, _ ->
                        val camera = m?.cameraPosition ?: return@detectTransformGestures
                        // The point under the middle of the screen after the drag is the new target.
                        val middle = Offset(size.width / 2f, size.height / 2f) - pan
                        // Only the target and zoom change; the builder copies the current bearing
                        // and tilt, so the rotation argument is ignored.
                        m.moveCamera(
                            CameraUpdateFactory.newCameraPosition(
                                CameraPosition.Builder(camera)
                                    .target(m.projection.fromScreenLocation(PointF(middle.x, middle.y)))
                                    .zoom(camera.zoom + log2(zoom.toDouble()))
                                    .build(),
                            ),
                        )
                    }
                },
        )

        Column(Modifier.fillMaxWidth().align(Alignment.TopCenter)) {
            // While navigating, the caller's top panel replaces all the chip rows.
            if (navigationActive) {
                topPanel()
            } else {
                Row(
                    Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Button(onClick = onOpenSearch) { Text("🔍 Szukaj") }
                    // Region chips appear only when there is more than one region to choose from.
                    if (state.availableRegions.size > 1) {
                        state.availableRegions.forEach { region ->
                            FilterChip(
                                selected = region == state.activeRegion,
                                onClick = { mapViewModel.selectRegion(region) },
                                label = { Text(MapOverlays.regionLabel(region)) },
                            )
                        }
                    }
                }
                Row(
                    Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // One chip per category, selected while that category is in the active set.
                    WhereCategory.entries.forEach { category ->
                        FilterChip(
                            selected = category in state.activeCategories,
                            onClick = {
                                mapViewModel.toggleCategory(category)
                                // The filter applies from the next load: load the same view again.
                                m?.let(::reportViewport)
                            },
                            label = { Text(CategoryLabels.categoryLabel(category)) },
                        )
                    }
                }
                Row(
                    Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    FilterChip(state.poiVisible, { mapViewModel.togglePoi() }, { Text("POI") })
                    FilterChip(
                        state.terrainVisible, { mapViewModel.toggleTerrain() }, { Text("Teren") },
                        enabled = state.terrainAvailable,
                    )
                    FilterChip(
                        state.trailsVisible, { mapViewModel.toggleTrails() }, { Text("Szlaki") },
                        enabled = state.trailsAvailable,
                    )
                    FilterChip(
                        state.contoursVisible, { mapViewModel.toggleContours() }, { Text("Poziomice") },
                        enabled = state.contoursAvailable,
                    )
                    // Shown as selected when no layer is visible; a tap always calls
                    // showOnlyNavigation.
                    FilterChip(
                        !mapViewModel.anyLayerVisible(), { mapViewModel.showOnlyNavigation() },
                        { Text("Tylko nawigacja") },
                    )
                }
            }
            // The banner's keep action is wired to onTrafficEventClick.
            trafficPrompt?.let {
                TrafficBanner(it, onKeep = onTrafficEventClick, onDetour = onAcceptDetour, onDismiss = onDismissTraffic)
            }
            // Shown while stats exist and the user has not dismissed the overlay.
            if (performanceStats != null && !statsDismissed) {
                PerformanceOverlay(performanceStats, onDismiss = { statsDismissed = true }, Modifier.padding(8.dp))
            }
        }

        Column(
            Modifier.fillMaxWidth().align(Alignment.BottomCenter).padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            statusMessage?.let {
                Surface(tonalElevation = 4.dp, shape = MaterialTheme.shapes.small) {
                    Text(it, modifier = Modifier.padding(8.dp))
                }
            }
            // The badge toggles the traffic sheet. The open flag is local, so it survives a new
            // summary.
            routeTraffic?.let { summary ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    DtxBadge(summary, onClick = { trafficSheetOpen = !trafficSheetOpen })
                    TextButton(onClick = onRefreshTraffic) { Text("Odśwież ruch") }
                }
                if (trafficSheetOpen) {
                    // The sheet is capped at 240 dp high.
                    Surface(Modifier.heightIn(max = 240.dp), tonalElevation = 6.dp) { RouteTrafficSheet(summary) }
                }
            }
            droppedPinLabel?.let { label ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    AssistChip(onClick = onDroppedPinClick, label = { Text("📍 $label") })
                    TextButton(onClick = onRouteToPin) { Text("Trasa tutaj") }
                    // Adding a stop needs a route, so this button appears only when a route
                    // exists.
                    if (route != null) TextButton(onClick = onAddWaypoint) { Text("Dodaj przystanek") }
                }
            }
            // Tapping the along-route chip clears that search.
            state.alongRouteLabel?.let { label ->
                AssistChip(onClick = { mapViewModel.clearAlongRoute() }, label = { Text("$label  ✕") })
            }
            // Route controls show only when there is a route and navigation is off; during
            // navigation the block below takes their place.
            if (route != null && !navigationActive) {
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Button(onClick = onStartNavigation) { Text("Start") }
                    OutlinedButton(onClick = onStartSimulation) { Text("Symulacja") }
                    // Searches along the route geometry for the active categories. With none
                    // active, the label reads "wszystko" and an empty category list is passed.
                    OutlinedButton(onClick = {
                        val categories = state.activeCategories.toList()
                        val names = categories.joinToString { CategoryLabels.categoryLabel(it) }
                        mapViewModel.searchAlongRoute(
                            route.geometry,
                            "Wzdłuż trasy: ${names.ifEmpty { "wszystko" }}",
                            categories,
                        )
                    }) { Text("Wzdłuż trasy") }
                    TextButton(onClick = onClearRoute) { Text("Wyczyść trasę") }
                }
            }
            if (navigationActive) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Shown only during a simulation, and it calls the same onStartSimulation
                    // callback.
                    if (simulationActive) OutlinedButton(onClick = onStartSimulation) { Text("Zatrzymaj symulację") }
                    TextButton(onClick = onStopNavigation) { Text("Zakończ nawigację") }
                }
                // The caller's bottom panel sits below the navigation buttons.
                bottomPanel()
            }
        }
    }
}
