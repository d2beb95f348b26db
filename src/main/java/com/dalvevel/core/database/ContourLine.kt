package com.dalvevel.core.database

import com.dalvevel.core.model.GeoPoint

/** Odcinek poziomicy z warstwy linii. */
data class ContourLine(
    val id: Long,
    val elevation: Int,
    val major: Boolean,   // linia główna
    val geometry: List<GeoPoint>,
)
