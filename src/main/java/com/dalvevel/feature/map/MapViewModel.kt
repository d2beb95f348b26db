package com.dalvevel.feature.map

import com.dalvevel.core.model.BoundingBox
import com.dalvevel.core.model.GeoPoint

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
