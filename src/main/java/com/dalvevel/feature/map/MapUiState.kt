package com.dalvevel.feature.map

import com.dalvevel.core.database.ContourLine
import com.dalvevel.core.database.TrailSegment
import com.dalvevel.core.model.BoundingBox
import com.dalvevel.core.model.PoiSummary
import com.dalvevel.core.model.WhereCategory

/**
 * Immutable snapshot of everything the map UI needs to render for the current tile set and
 * filter state.
 */
data class MapUiState(
    /** Map style JSON for the MapLibre renderer; null when no tile set is installed. */
    val styleJson: String? = null,
    /** Night palette currently applied. */
    val nightMode: Boolean = false,
    /** Active category filter. */
    val activeCategories: Set<WhereCategory> = emptySet(),
    /** POIs in the current viewport. */
    val viewportPois: List<PoiSummary> = emptyList(),
    /** Covered bounds of the active tile set; null when no map is installed. */
    val coverage: BoundingBox? = null,
    /** Installed regions by ID. */
    val availableRegions: List<String> = emptyList(),
    /** Installed regional boundaries. */
    val regionOutlines: List<RegionOutline> = emptyList(),
    /** Region ID currently providing the live map. */
    val activeRegion: String? = null,
    /** Label for the most recent along-route query, when one is shown. */
    val alongRouteLabel: String? = null,
    /** Most recent "go to this result" target. */
    val focusTarget: FocusTarget? = null,
    /** A trails pack is installed for the active tile set. */
    val trailsAvailable: Boolean = false,
    /** A contours pack is installed for the active tile set. */
    val contoursAvailable: Boolean = false,
    /** A raster terrain pack is installed for the active tile set. */
    val terrainAvailable: Boolean = false,
    /** User toggle: trail lines are drawn on the map. */
    val trailsVisible: Boolean = false,
    /** User toggle: contour lines are drawn on the map. */
    val contoursVisible: Boolean = false,
    /** User toggle: raster terrain is drawn over the basemap. */
    val terrainVisible: Boolean = false,
    /** User toggle: POI category pins are drawn (default on). */
    val poiVisible: Boolean = true,
    /** Trail geometry in the viewport. */
    val trails: List<TrailSegment> = emptyList(),
    /** Contour geometry in the viewport. */
    val contours: List<ContourLine> = emptyList(),
)
