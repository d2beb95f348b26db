package com.dalvevel.core.model

/**
 * A spatial search request. Fill only the fields you want to filter on.
 *
 * @property text Free-text search.
 * @property categories Filter by top-level categories.
 * @property subcategories Filter by specific subcategories.
 * @property center Geo-location center point for radius-based search.
 * @property radiusMeters Maximum distance in meters from [center].
 * @property boundingBox Alternative to [center]+[radiusMeters].
 * @property city Filter by city name.
 * @property country Filter by country.
 * @property openNow Only return currently-open POIs.
 * @property sort Sort results by this key.
 * @property limit Maximum number of results. Default 50.
 */
data class SearchQuery(
    val text: String? = null,
    val categories: List<WhereCategory> = emptyList(),
    val subcategories: List<WhereSubcategory> = emptyList(),
    val center: GeoPoint? = null,
    val radiusMeters: Double? = null,
    val boundingBox: BoundingBox? = null,
    val city: String? = null,
    val country: String? = null,
    val openNow: Boolean = false,
    val sort: SortMode = SortMode.RELEVANCE,
    val limit: Int = 50,
)
