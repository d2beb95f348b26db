package com.dalvevel.data.search

import com.dalvevel.core.common.GeoMath
import com.dalvevel.core.common.TextNormalizer
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.PoiSummary
import com.dalvevel.core.model.WhereCategory
import com.dalvevel.core.model.WhereSubcategory
import kotlin.math.exp
import kotlin.math.ln

/**
 * Logika rankingu — czysta, bez I/O.
 *
 * Składowe:
 *  - text match: wynik BM25.
 *  - prefix bonus: nazwa POI równa zapytaniu lub zaczynająca się od niego.
 *  - category match: brak/dopasowanie do wantedCategories/wantedSubcategories.
 *  - importance: waga POI.
 *  - distance: jeśli znamy origin — bonus exp(-d/scale) i logarytmiczna kara za odległość.
 */
object Ranking {

    fun score(
        poi: PoiSummary,
        bm25: Double,
        queryTokens: List<String>,
        wantedCategories: List<WhereCategory>,
        wantedSubcategories: List<WhereSubcategory>,
        searchOrigin: GeoPoint?,
    ): Double {
        // Niższy bm25 oznacza lepsze dopasowanie, stąd zmiana znaku.
        var score = -bm25 * TEXT_WEIGHT

        val name = poi.name?.let { TextNormalizer.normalize(it) }
        // Guards against an empty query, for which startsWith would always be true.
        if (name != null && queryTokens.isNotEmpty()) {
            val q = queryTokens.joinToString(" ")
            // Exact and prefix bonuses are exclusive, so an exact name gets 5, not 7.
            if (name == q) score += EXACT_NAME_BONUS
            else if (name.startsWith(q)) score += PREFIX_BONUS
        }

        // Subkategoria dopasowana dokładnie do intencji → mocny bonus.
        if (poi.subcategory in wantedSubcategories) score += CATEGORY_BONUS
        // Sama kategoria (gdy user podał np. "stacja") → mniejszy bonus.
        else if (poi.category in wantedCategories) score += CATEGORY_BONUS / 2

        score += poi.importance * IMPORTANCE_WEIGHT

        // Without an origin, no proximity bonus or distance penalty applies.
        if (searchOrigin != null) {
            val distance = poi.distanceMeters
                ?: GeoMath.haversineMeters(searchOrigin, poi.position)
            // Bliskość z opadającą krzywą plus logarytmiczna kara za odległość.
            score += PROXIMITY_BONUS * exp(-distance / PROXIMITY_SCALE_M)
            // Example: at 0 m the net is +8. At 15 km it is about +2.94 - 1.12 = +1.82. At 100 km
            // it is about -3.57.
            score -= ln(1.0 + distance / DISTANCE_PENALTY_SCALE_M) * DISTANCE_PENALTY_WEIGHT
        }
        return score
    }

    const val TEXT_WEIGHT = 1.0
    const val EXACT_NAME_BONUS = 5.0
    const val PREFIX_BONUS = 2.0
    const val CATEGORY_BONUS = 3.0
    const val IMPORTANCE_WEIGHT = 2.0
    const val PROXIMITY_BONUS = 8.0
    const val PROXIMITY_SCALE_M = 15_000.0
    const val DISTANCE_PENALTY_WEIGHT = 2.0
    const val DISTANCE_PENALTY_SCALE_M = 20_000.0
}
