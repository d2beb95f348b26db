package com.dalvevel.feature.map

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalvevel.core.database.LineLayerDatabase
import com.dalvevel.core.location.LocationAccuracyMode
import com.dalvevel.core.location.LocationRepository
import com.dalvevel.core.location.LocationState
import com.dalvevel.core.model.BoundingBox
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.PackageStatus
import com.dalvevel.core.model.WhereCategory
import com.dalvevel.core.model.WhereSubcategory
import com.dalvevel.data.map.DataPackageManager
import com.dalvevel.data.poi.PoiRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Margin (in degrees) by which a candidate region's interior depth must exceed the active one's
 * before the live map switches.
 */
internal const val REGION_SWITCH_MARGIN_DEG = 0.05

/**
 * The region a fix has *meaningfully* arrived in, or null to stay on [active].
 *
 * Regions' covered [BoundingBox]es can overlap, so multiple regions may contain the fix; the one whose
 * interior it is deepest within wins. That winner must additionally beat [active]'s depth by
 * [REGION_SWITCH_MARGIN_DEG] before it is chosen, so a position near a shared border does not flip
 * back and forth. Null while nothing contains the fix, or while [active] is still the best reading.
 */
internal fun regionFor(
    point: GeoPoint,
    coverage: Map<String, BoundingBox>,
    active: String?,
): String? {
    val containing = coverage.filterValues { it.contains(point) }
    if (containing.isEmpty()) return null
    // On equal depths, maxByOrNull keeps the first entry in map order.
    val best = containing.maxByOrNull { (_, box) -> depthInside(box, point) } ?: return null
    if (best.key == active) return null
    // With no active region, or one absent from coverage, the depth is negative infinity, so any
    // containing winner switches at once.
    val activeDepth = active?.let { coverage[it] }?.let { depthInside(it, point) }
        ?: Double.NEGATIVE_INFINITY
    // Example: best depth 0.12 against active 0.09 differs by 0.03, below 0.05, so the map stays
    // put.
    if (depthInside(best.value, point) - activeDepth < REGION_SWITCH_MARGIN_DEG) return null
    return best.key
}

/** How far [p] sits inside [box] — the smallest gap to any edge, in degrees; negative outside. */
private fun depthInside(box: BoundingBox, p: GeoPoint): Double = minOf(
    p.lat - box.minLat,
    box.maxLat - p.lat,
    p.lon - box.minLon,
    box.maxLon - p.lon,
)

/**
 * Drives the map: exposes the UI state and location, switches the active region, and fetches
 * POIs, trails and contours for the current viewport.
 */
class MapViewModel(
    private val appContext: Context,
    private val packageManager: DataPackageManager,
    private val poiRepository: PoiRepository,
    locationRepository: LocationRepository,
    private val coverageProvider: suspend (String?) -> BoundingBox? = { null },
    nightModeFlow: Flow<Boolean> = flowOf(false),
    /** Trail databases queried for the viewport. */
    private val trailSources: () -> List<LineLayerDatabase> = { emptyList() },
    /** Contour databases queried for the viewport. */
    private val contourSources: () -> List<LineLayerDatabase> = { emptyList() },
    /**
     * Persisted layer state. The view model writes back through [onLayerVisibilityChange] and
     * the flow is the source of truth — the UI only observes it.
     */
    layerVisibilityFlow: Flow<LayerVisibility> = flowOf(LayerVisibility()),
    private val onLayerVisibilityChange: suspend (LayerVisibility) -> Unit = {},
    /** Persisted region selection; used as the active region while it is still delivered. */
    activeRegionFlow: Flow<String?> = flowOf(null),
    private val onActiveRegionChange: suspend (String) -> Unit = {},
) : ViewModel() {
    private var lastViewport: Pair<BoundingBox, Double>? = null

    private val _state = MutableStateFlow(MapUiState())
    val state: StateFlow<MapUiState> = _state.asStateFlow()

    // WhileSubscribed(5_000) keeps location updates running for 5 s after the last subscriber
    // leaves, so a brief resubscription does not restart them.
    val location: StateFlow<LocationState> = locationRepository
        .locationUpdates(LocationAccuracyMode.BALANCED)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), LocationState.Unavailable)

    /**
     * Coverage of every ready region, keyed by region id, used to find the region a position
     * fix falls in.
     */
    @Volatile
    private var knownCoverage: Map<String, BoundingBox> = emptyMap()

    /** Region the user asked to switch to but whose coverage isn't known yet. */
    private var pendingRegionFocus: String? = null

    init {
        viewModelScope.launch { packageManager.refresh() }
        viewModelScope.launch {
            layerVisibilityFlow.collect { layers ->
                _state.value = _state.value.copy(
                    trailsVisible = layers.trails,
                    contoursVisible = layers.contours,
                    terrainVisible = layers.terrain,
                    poiVisible = layers.poi,
                )
                // Re-runs the last viewport load with the new flags. Before any viewport change,
                // lastViewport is null and nothing is fetched.
                lastViewport?.let { (bbox, zoom) -> onViewportChanged(bbox, zoom) }
            }
        }
        // Rebuild the style when the packages, the theme or the selected region change.
        viewModelScope.launch {
            combine(packageManager.packages, nightModeFlow, activeRegionFlow) { pkgs, night, chosen ->
                Triple(pkgs, night, chosen)
            }.collect { (pkgs, night, chosen) ->
                val ready = pkgs.filter { it.status == PackageStatus.READY }
                // Sorting makes the fallback region deterministic regardless of package order.
                val regions = ready.map { it.manifest.region }.sorted()
                // An explicit selection wins only while it's still delivered; otherwise fall
                // back to the first region in sorted order.
                val active = if (chosen != null && chosen in regions) chosen else regions.firstOrNull()
                // With no ready region, activePkg is null, so the map file, terrain, coverage and
                // focus stay empty.
                val activePkg = ready.firstOrNull { it.manifest.region == active }
                val map = activePkg?.let { pkg ->
                    pkg.manifest.map?.let { File(pkg.rootPath, it.file) }
                }
                val terrainFile = activePkg?.let {
                    // Terrain is optional. A missing file leaves terrainAvailable false.
                    File(it.rootPath, "optional/terrain/terrain.pmtiles").takeIf(File::isFile)
                }
                val theme = if (night) MapStyles.Theme.NIGHT else MapStyles.Theme.DAY
                val coverage = coverageProvider(activePkg?.rootPath)
                // Outline every ready region whose coverage is known, marking the active one.
                val outlines = ready.mapNotNull { pkg ->
                    coverageProvider(pkg.rootPath)?.let { bounds ->
                        RegionOutline(
                            region = pkg.manifest.region,
                            bounds = bounds,
                            active = pkg.manifest.region == active,
                        )
                    }
                }
                // Only regions whose coverage is known are listed, so followPosition never
                // switches to a region without bounds.
                knownCoverage = outlines.associate { it.region to it.bounds }
                // A region switch the user asked for focuses the camera on the centre of the
                // new region once its coverage is known; until then the focus stays pending.
                val focus = if (pendingRegionFocus != null && pendingRegionFocus == active && coverage != null) {
                    pendingRegionFocus = null
                    // The camera targets the centre of the coverage box. For example, lat 40..42
                    // and lon 10..14 give (41, 12).
                    FocusTarget(
                        point = GeoPoint(
                            lat = (coverage.minLat + coverage.maxLat) / 2.0,
                            lon = (coverage.minLon + coverage.maxLon) / 2.0,
                        ),
                        zoom = 8.0,
                        id = System.currentTimeMillis(),
                    )
                } else {
                    _state.value.focusTarget
                }
                _state.value = _state.value.copy(
                    styleJson = MapStyles.styleJson(
                        appContext,
                        theme,
                        tilesFile = map,
                        terrainFile = terrainFile,
                        terrainVisible = _state.value.terrainVisible,
                    ),
                    nightMode = night,
                    coverage = coverage,
                    availableRegions = regions,
                    regionOutlines = outlines,
                    activeRegion = active,
                    focusTarget = focus,
                    trailsAvailable = trailSources().isNotEmpty(),
                    contoursAvailable = contourSources().isNotEmpty(),
                    terrainAvailable = terrainFile != null,
                )
            }
        }
    }

    /**
     * Switch the active region when a position fix lands in a known region other than the
     * active one. No-op when the fix is in no region, or already in the active one.
     */
    fun followPosition(point: GeoPoint) {
        // Test the fix against every region the device holds, not just the loaded one.
        val target = regionFor(point, knownCoverage, _state.value.activeRegion) ?: return
        selectRegion(target)
    }

    fun toggleCategory(category: WhereCategory) {
        val current = _state.value.activeCategories
        // Only the filter changes here. It applies from the next viewport load.
        _state.value = _state.value.copy(
            activeCategories = if (current.contains(category)) current - category else current + category,
        )
    }

    /**
     * Load POIs in a corridor around [routeGeometry], filtered by [categories] and
     * [subcategories], and show them under [label].
     */
    fun searchAlongRoute(
        routeGeometry: List<GeoPoint>,
        label: String,
        categories: List<WhereCategory> = emptyList(),
        subcategories: List<WhereSubcategory> = emptyList(),
    ) {
        // Cancelling the viewport load stops it from overwriting the route results.
        viewportJob?.cancel()
        viewportJob = viewModelScope.launch {
            val pois = poiRepository.alongRoute(routeGeometry, corridorMeters = 400.0, categories, subcategories)
            _state.value = _state.value.copy(viewportPois = pois, alongRouteLabel = label)
        }
    }

    /** Re-centre the map on [point] at [zoom]. */
    fun focusOn(point: GeoPoint, zoom: Double = 13.0) {
        _state.value = _state.value.copy(
            focusTarget = FocusTarget(point, zoom, id = System.currentTimeMillis()),
        )
    }

    fun clearAlongRoute() {
        // Cancelling first stops an in-flight load from repopulating the cleared list.
        viewportJob?.cancel()
        _state.value = _state.value.copy(viewportPois = emptyList(), alongRouteLabel = null)
    }

    /**
     * User-initiated region change. The choice is persisted through [onActiveRegionChange]
     * and the camera moves to the region once its coverage is known. No-op for the region
     * that is already active.
     */
    fun selectRegion(region: String) {
        // Returning early avoids leaving the active region pending, which would jump the camera on
        // the next unrelated rebuild.
        if (region == _state.value.activeRegion) return
        // This is set before persisting so that the rebuild triggered by the persisted region
        // finds it.
        pendingRegionFocus = region
        // This only persists the choice. activeRegion changes when activeRegionFlow delivers it,
        // and only if that region is ready.
        viewModelScope.launch { onActiveRegionChange(region) }
    }

    /** Composite of the four persistable visibility bits currently in state. */
    fun layers(): LayerVisibility =
        with(_state.value) {
            LayerVisibility(
                poi = poiVisible,
                terrain = terrainVisible,
                trails = trailsVisible,
                contours = contoursVisible,
            )
        }

    /** Write a full composite back through the persistence callback. */
    private fun applyLayers(next: LayerVisibility) {
        // State is not changed here. The visibility flags update only when layerVisibilityFlow
        // emits the written value back.
        viewModelScope.launch { onLayerVisibilityChange(next) }
    }

    /** Toggle POI markers. */
    fun togglePoi() = applyLayers(layers().let { it.copy(poi = !it.poi) })

    /** Toggle the terrain layer. */
    fun toggleTerrain() = applyLayers(layers().let { it.copy(terrain = !it.terrain) })

    fun toggleTrails() = applyLayers(layers().let { it.copy(trails = !it.trails) })

    fun toggleContours() = applyLayers(layers().let { it.copy(contours = !it.contours) })

    /** Switch to the navigation-only layer preset. */
    fun showOnlyNavigation() = applyLayers(LayerVisibility.NAVIGATION_ONLY)

    /** Whether any layer is currently visible. */
    fun anyLayerVisible(): Boolean = layers().anyVisible

    /** Centre of the last viewport, null before the first one. */
    fun viewportCenter(): GeoPoint? = lastViewport?.let { (b, _) ->
        GeoPoint((b.minLat + b.maxLat) / 2.0, (b.minLon + b.maxLon) / 2.0)
    }

    // Viewport loads and the along-route search share this job, so starting either cancels the
    // other.
    private var viewportJob: Job? = null

    /**
     * A user panned/zoomed the map. Debounced (300 ms) so a fling doesn't hammer the database,
     * and POIs, trails and contours are only loaded when their layer is visible and the zoom
     * is at or above the layer's minimum.
     */
    fun onViewportChanged(bbox: BoundingBox, zoom: Double) {
        // Remember the live view so a layer toggle can redraw against it.
        lastViewport = bbox to zoom
        // Every call within 300 ms cancels the previous job while it is still delaying, so only
        // the last viewport of a fling is queried.
        viewportJob?.cancel()
        viewportJob = viewModelScope.launch {
            delay(300)
            // Flags and categories are read after the debounce, so toggles made during the delay
            // are honoured.
            val cats = _state.value.activeCategories.toList()
            val pois = if (!_state.value.poiVisible || zoom < MIN_POI_ZOOM) {
                emptyList()
            } else {
                poiRepository.forViewport(bbox, zoom, cats, limit = 300)
            }
            val trails = if (!_state.value.trailsVisible || zoom < MIN_TRAILS_ZOOM) {
                emptyList()
            } else {
                // A failing source contributes no segments instead of failing the whole load.
                withContext(Dispatchers.IO) {
                    // Each source is capped separately, so the total can reach 1200 times the
                    // number of sources.
                    trailSources().flatMap {
                        runCatching {
                            it.trailsInBoundingBox(bbox, limit = 1200)
                        }.getOrDefault(emptyList())
                    }
                }
            }
            val contours = if (!_state.value.contoursVisible || zoom < MIN_CONTOURS_ZOOM) {
                emptyList()
            } else {
                // Below ALL_CONTOURS_ZOOM, show only major contours; at higher zoom show every
                // contour (subject to the row limit).
                val majorOnly = zoom < ALL_CONTOURS_ZOOM
                withContext(Dispatchers.IO) {
                    contourSources().flatMap {
                        runCatching { it.contoursInBoundingBox(bbox, onlyMajor = majorOnly, limit = 1500) }
                            .getOrDefault(emptyList())
                    }
                }
            }
            // This replaces pois, including any along-route results.
            _state.value = _state.value.copy(viewportPois = pois, trails = trails, contours = contours)
        }
    }

    private companion object {
        /**
         * Thresholds are inclusive: a layer loads when the zoom is at or above its value.
         */
        const val MIN_POI_ZOOM = 12.0
        const val MIN_TRAILS_ZOOM = 11.0
        const val MIN_CONTOURS_ZOOM = 11.0
        const val ALL_CONTOURS_ZOOM = 13.0
    }
}
