package com.dalvevel.data.search

/**
 * Offline geocoder + POI search.
 *
 *   - **Forward geocoding** — text query → list of [SearchResult]
 *     ranked by score.
 *   - **Reverse geocoding** — handled by [ReverseGeocoder]; this
 *     layer is purely forward.
 *
 * Search runs against every [com.dalvevel.core.database.WhereDatabase]
 * region supplied. Merging across regions just means concatenating
 * per-DB results and re-ranking the union.
 */
interface SearchRepository {

    /**
     * Returns at most limit hits, highest score first. Places and POIs are ranked in one merged
     * list.
     */
    suspend fun search(
        rawQuery: String,
        context: SearchContext,
        limit: Int = 40,
    ): List<SearchResult>
}
