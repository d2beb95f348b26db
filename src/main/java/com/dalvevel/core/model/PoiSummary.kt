/*
 * Describes one point of interest by position, category pair and importance.
 */
package com.dalvevel.core.model

/**
 * distanceMeters stays null unless a caller supplies it.
 */
data class PoiSummary(
    val id: Long,
    val position: GeoPoint,
    val name: String?,
    val category: WhereCategory,
    val subcategory: WhereSubcategory,
    val city: String?,
    val openingHours: String?,
    val importance: Double,
    val distanceMeters: Double? = null,
)
