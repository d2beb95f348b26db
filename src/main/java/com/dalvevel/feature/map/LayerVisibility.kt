/*
 * Flags which optional map layers are drawn; by default only points of interest show.
 */
package com.dalvevel.feature.map

/**
 * Which map layers are drawn.
 */
data class LayerVisibility(
    val poi: Boolean = true,
    val terrain: Boolean = false,
    val trails: Boolean = false,
    val contours: Boolean = false,
) {
    /**
     * False only when all four flags are off, as in NAVIGATION_ONLY.
     */
    val anyVisible: Boolean get() = poi || terrain || trails || contours

    companion object {
        /** All optional layers hidden. */
        val NAVIGATION_ONLY = LayerVisibility(
            poi = false, terrain = false, trails = false, contours = false,
        )
    }
}
