package com.dalvevel.core.database

import com.dalvevel.core.model.GeoPoint

/** Wpis historii: tekst zapytania lub miejsce, zależnie od [kind]. */
data class HistoryRow(
    val id: Long,
    val kind: Int,
    val text: String?,
    val poiId: Long?,
    val name: String?,
    val position: GeoPoint?,
    val createdAt: Long,
)
