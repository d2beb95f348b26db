/*
 * Runs a text query on the IO dispatcher against every region database from the supplier, pooling
 * scored place hits, scored POI hits and, when the query yields no full-text expression but has
 * category filters and an origin, nearby POIs found by bounding box. The origin is the user
 * position, falling back to the viewport center. Each stage calls the supplier again. The pooled
 * hits are sorted by descending score, deduplicated by kind-prefixed id so the highest-scoring
 * copy wins, and cut to the limit.
 */
package com.dalvevel.data.search

import com.dalvevel.core.common.GeoMath
import com.dalvevel.core.common.TextNormalizer
import com.dalvevel.core.database.WhereDatabase
import com.dalvevel.core.model.PlaceKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * End-to-end search pipeline:
 *
 *   1. Parse the free-text query into structured filters + free tokens.
 *   2. Full-text query both places (gazetteer) and POIs (venues)
 *      across all region DBs.
 *   3. Apply category filters, score with [Ranking], dedupe by id,
 *      return top hits.
 */
class SearchEngine(
    /** Supplies the region databases to search. */
    private val databases: () -> List<WhereDatabase>,
) : SearchRepository {

    override suspend fun search(
        rawQuery: String,
        context: SearchContext,
        limit: Int,
    ): List<SearchResult> = withContext(Dispatchers.IO) {
        val parsed = QueryParser.parse(rawQuery)
        // May be null when neither position is known, which disables proximity scoring and the
        // nearby-category stage.
        val origin = context.userPosition ?: context.viewportCenter
        val results = mutableListOf<SearchResult>()

        // --- Places (cities / towns / villages) ---
        val matchExpr = FtsQueryBuilder.build(parsed.freeTokens)
        // Compared against each normalized place name to award the exact-match or prefix bonus.
        val queryNorm = parsed.freeTokens.joinToString(" ")
        if (matchExpr != null) {
            databases().forEach { db ->
                db.searchPlaces(matchExpr, limit = 5).forEach { place ->
                    var score = place.importance * 6.0 + PLACE_BASE_SCORE + kindBoost(place.kind)
                    val nameNorm = TextNormalizer.normalize(place.name)
                    if (queryNorm.isNotEmpty()) {
                        // An exact match adds 10 and skips the prefix bonus, so the two never
                        // stack.
                        if (nameNorm == queryNorm) score += 10.0
                        else if (nameNorm.startsWith(queryNorm)) score += 2.0
                    }
                    // Example: a place 100 km away adds (1 - 0.2) * 2 = 1.6, and anything 500 km
                    // or more away adds 0.
                    if (origin != null) {
                        // Proximity bonus fades out linearly over 500 km.
                        score += (1.0 - (GeoMath.haversineMeters(origin, place.position) / 500_000.0).coerceIn(0.0, 1.0)) * 2.0
                    }
                    results += SearchResult.PlaceHit(place, score)
                }
            }
        }

        // --- POIs ---
        val poiMatch = FtsQueryBuilder.build(parsed.freeTokens)
        // Built from the same tokens as the place expression, so both stages run or neither does,
        // and the nearby stage below runs only when neither does.
        if (poiMatch != null) {
            databases().forEach { db ->
                db.searchPoi(poiMatch, limit = limit * 2).forEach { (poi, bm25) ->
                    val withDistance = if (origin != null) {
                        poi.copy(distanceMeters = GeoMath.haversineMeters(origin, poi.position))
                    } else poi

                    // Subcategory / category filters are strict — if the user
                    // asked for them, only keep matches.
                    if (parsed.subcategories.isNotEmpty() || parsed.categories.isNotEmpty()) {
                        // A POI passes if either its subcategory or its category is among the
                        // wanted ones.
                        if (withDistance.subcategory !in parsed.subcategories &&
                            withDistance.category !in parsed.categories
                        ) return@forEach
                    }

                    val score = Ranking.score(
                        poi = withDistance,
                        bm25 = bm25,
                        queryTokens = parsed.freeTokens,
                        wantedCategories = parsed.categories,
                        wantedSubcategories = parsed.subcategories,
                        searchOrigin = origin,
                    )
                    results += SearchResult.PoiHit(withDistance, score)
                }
            }
        }

        // Category-only queries (no free text) — bias by distance.
        if (poiMatch == null && (parsed.subcategories.isNotEmpty() || parsed.categories.isNotEmpty()) && origin != null) {
            // Example: with no parsed radius, POIs up to 5 km from the origin are considered.
            val radius = parsed.radiusMeters ?: DEFAULT_NEARBY_RADIUS_METERS
            val bbox = GeoMath.boundingBoxAround(origin, radius)
            databases().forEach { db ->
                db.poisInBoundingBox(
                    bbox = bbox,
                    categories = parsed.categories,
                    subcategories = parsed.subcategories,
                    limit = limit * 4,
                ).forEach { poi ->
                    val d = GeoMath.haversineMeters(origin, poi.position)
                    // The box reaches past the radius at its corners, so this exact-distance check
                    // trims it to a circle.
                    if (d > radius) return@forEach
                    val withDistance = poi.copy(distanceMeters = d)
                    // A zero bm25 and no tokens leave the ranking to category and distance alone.
                    val score = Ranking.score(
                        poi = withDistance,
                        bm25 = 0.0,
                        queryTokens = emptyList(),
                        wantedCategories = parsed.categories,
                        wantedSubcategories = parsed.subcategories,
                        searchOrigin = origin,
                    )
                    results += SearchResult.PoiHit(withDistance, score)
                }
            }
        }

        // Sort + dedupe (a POI could appear twice across two region DBs)
        results
            .sortedByDescending { it.score }
            .distinctBy {
                // The kind prefix keeps a place and a POI that share an id value from removing
                // each other.
                when (it) {
                    is SearchResult.PoiHit -> "poi:${it.poi.id}"
                    is SearchResult.PlaceHit -> "place:${it.place.id}"
                }
            }
            .take(limit)
    }

    /**
     * Unknown or unmapped kind ids fall through to the smallest boost.
     */
    private fun kindBoost(kind: Int): Double = when (PlaceKind.fromId(kind)) {
        PlaceKind.CITY -> 3.0
        PlaceKind.TOWN -> 2.0
        PlaceKind.VILLAGE -> 1.0
        else -> 0.5
    }

    private companion object {
        const val DEFAULT_NEARBY_RADIUS_METERS = 5_000.0
        const val PLACE_BASE_SCORE = 6.0
    }
}
