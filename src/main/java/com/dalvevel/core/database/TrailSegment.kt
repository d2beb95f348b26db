package com.dalvevel.core.database

import com.dalvevel.core.model.GeoPoint

/** Fragment szlaku gotowy do narysowania na mapie. */
data class TrailSegment(
    val id: Long,
    val name: String?,
    val ref: String?,
    val network: String?,
    val activity: TrailActivity,
    val colour: String?,
    val geometry: List<GeoPoint>,
)
