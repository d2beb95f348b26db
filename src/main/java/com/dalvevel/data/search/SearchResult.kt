package com.dalvevel.data.search

import com.dalvevel.core.database.PlaceRow
import com.dalvevel.core.model.PoiSummary

/**
 * A heterogenous search hit — could be a POI or a place (city /
 * town / village) — at this layer we keep them distinct so the UI
 * can render them with appropriate icons.
 */
sealed interface SearchResult {
    /**
     * Places and POIs are sorted together on this value, so both scales must stay comparable.
     */
    val score: Double

    data class PoiHit(
        val poi: PoiSummary,
        override val score: Double,
    ) : SearchResult

    data class PlaceHit(
        val place: PlaceRow,
        override val score: Double,
    ) : SearchResult
}
