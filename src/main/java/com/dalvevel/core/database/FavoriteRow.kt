package com.dalvevel.core.database

import com.dalvevel.core.model.GeoPoint

/** Zakładka / ulubione miejsce. */
data class FavoriteRow(
    val id: Long,
    val poiId: Long?,
    val name: String,
    val position: GeoPoint,
    val folder: String,
    val note: String?,
    val createdAt: Long,
)
