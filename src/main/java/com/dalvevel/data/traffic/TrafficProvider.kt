package com.dalvevel.data.traffic

import com.dalvevel.core.model.BoundingBox

/** Supplies traffic events. */
interface TrafficProvider {
    /** A short display name. */
    val name: String

    /** Active traffic information overlapping [area]. */
    suspend fun events(area: BoundingBox): Result<List<TrafficEvent>>
}
