package com.dalvevel.feature.map

import com.dalvevel.core.model.BoundingBox

/** One region's bounding box; [active] marks the active region. */
data class RegionOutline(
    val region: String,
    val bounds: BoundingBox,
    val active: Boolean,
)
