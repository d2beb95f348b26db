package com.dalvevel.data.poi

import com.dalvevel.core.common.GeoMath
import com.dalvevel.core.database.WhereDatabase
import com.dalvevel.core.model.BoundingBox
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.Poi
import com.dalvevel.core.model.PoiSummary
import com.dalvevel.core.model.WhereCategory
import com.dalvevel.core.model.WhereSubcategory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [PoiRepository] backed by one or more SQLite POI databases.
 *
 * [databases] is a provider, not an instance: it is invoked on every query, so each call sees
 * the current set of databases. Results from all databases are concatenated before being
 * sorted and trimmed.
 */
class SqlitePoiRepository(
    private val databases: () -> List<WhereDatabase>,
) : PoiRepository {

    /**
     * When several databases hold the id, the first in list order wins.
     */
    override suspend fun poiById(id: Long): Poi? = withContext(Dispatchers.IO) {
        databases().firstNotNullOfOrNull { it.poiById(id) }
    }

    /**
     * Radius search: expands the bounding-box scan outward (starting at [INITIAL_RADIUS_M], capped
     * at [radiusMeters]) until at least [limit] in-radius results are found or the cap is reached,
     * then does the precise in-radius filter and sort. Always nearest-first.
     */
    override suspend fun nearby(
        center: GeoPoint,
        radiusMeters: Double,
        categories: List<WhereCategory>,
        subcategories: List<WhereSubcategory>,
        limit: Int,
    ): List<PoiSummary> = withContext(Dispatchers.IO) {
        var currentRadius = INITIAL_RADIUS_M.coerceAtMost(radiusMeters)
        while (true) {
            val box = GeoMath.boundingBoxAround(center, currentRadius)
            // The box's corners lie outside the circle, so each database over-fetches by
            // CANDIDATE_FACTOR before the exact distance filter. The `!!` holds because
            // distanceMeters is set just above.
            val candidates = databases().flatMap { database ->
                database.poisInBoundingBox(
                    bbox = box,
                    categories = categories,
                    subcategories = subcategories,
                    limit = limit * CANDIDATE_FACTOR,
                ).map { poi -> poi.copy(distanceMeters = GeoMath.haversineMeters(center, poi.position)) }
            }.filter { it.distanceMeters!! <= currentRadius }
                .sortedBy { it.distanceMeters }

            // Doubling with a cap ends the loop. With a 3000 m ceiling the passes use 500, 1000,
            // 2000, then 3000 m. A ceiling at or below 500 m gives a single pass.
            if (candidates.size >= limit || currentRadius >= radiusMeters) {
                return@withContext candidates.take(limit)
            }
            // Too few results inside this radius yet — double the radius and try again, capped at
            // the caller's own ceiling rather than growing without bound.
            currentRadius = (currentRadius * 2).coerceAtMost(radiusMeters)
        }
        @Suppress("UNREACHABLE_CODE")
        emptyList()
    }

    /**
     * Bbox scan over a viewport with a minimum importance that rises as the zoom level falls:
     * below zoom 10, 0.5; 10-12, 0.3; 12-14, 0.1; at 14 and above, 0.0. Results are ordered most
     * important first and capped at [limit].
     */
    override suspend fun forViewport(
        bbox: BoundingBox,
        zoom: Double,
        categories: List<WhereCategory>,
        limit: Int,
    ): List<PoiSummary> = withContext(Dispatchers.IO) {
        // For example, zoom 11.5 keeps only POIs with importance of at least 0.3.
        val minImportance = when {
            zoom < 10.0 -> 0.5
            zoom < 12.0 -> 0.3
            zoom < 14.0 -> 0.1
            else -> 0.0
        }
        // Each database is capped at limit, so the merged list is re-sorted and trimmed again.
        databases().flatMap { database ->
            database.poisInBoundingBox(
                bbox = bbox,
                categories = categories,
                subcategories = emptyList(),
                minImportance = minImportance,
                limit = limit,
            )
        }.sortedByDescending { it.importance }.take(limit)
    }

    /**
     * Finds POIs along a routed path. Walks [routeGeometry] in [SAMPLE_STEP_M] increments to build
     * a set of sample points plus the cumulative along-route distance at each; prefilters
     * candidates with one bounding-box query covering the whole route's extent padded by
     * [corridorMeters], then keeps a POI if its nearest sample point is within [corridorMeters].
     * Results are ordered by where along the route the matching sample falls, and carry the
     * distance to that sample.
     */
    override suspend fun alongRoute(
        routeGeometry: List<GeoPoint>,
        corridorMeters: Double,
        categories: List<WhereCategory>,
        subcategories: List<WhereSubcategory>,
        limit: Int,
    ): List<PoiSummary> = withContext(Dispatchers.IO) {
        // With fewer than two points there is no segment to sample.
        if (routeGeometry.size < 2) return@withContext emptyList()

        // Build samples: (point, cumulative distance along route from the start).
        val samples = mutableListOf<Pair<GeoPoint, Double>>()
        var cumulative = 0.0
        samples.add(routeGeometry.first() to 0.0)
        for (i in 1 until routeGeometry.size) {
            val a = routeGeometry[i - 1]
            val b = routeGeometry[i]
            val segmentLength = GeoMath.haversineMeters(a, b)
            var offset = SAMPLE_STEP_M
            // A strict `<` stops a sample from landing on b, which is added after the loop. A 250
            // m segment adds samples at 100 and 200, then b at 250. A zero-length segment adds no
            // interior samples and never divides by zero.
            while (offset < segmentLength) {
                val fraction = offset / segmentLength
                samples.add(
                    GeoPoint(
                        lat = a.lat + (b.lat - a.lat) * fraction,
                        lon = a.lon + (b.lon - a.lon) * fraction,
                    ) to (cumulative + offset),
                )
                offset += SAMPLE_STEP_M
            }
            cumulative += segmentLength
            samples.add(b to cumulative)
        }

        val routeBbox = routeGeometry.fold(
            BoundingBox(routeGeometry[0].lat, routeGeometry[0].lon, routeGeometry[0].lat, routeGeometry[0].lon),
        ) { box, point ->
            BoundingBox(
                minLat = minOf(box.minLat, point.lat),
                minLon = minOf(box.minLon, point.lon),
                maxLat = maxOf(box.maxLat, point.lat),
                maxLon = maxOf(box.maxLon, point.lon),
            )
        }
        // Degrees of padding for the corridor: one degree of latitude is taken as 111 km and one
        // of longitude as 75 km, the width of a longitude degree near 47° latitude. For example, a
        // 300 m corridor widens the box by about 0.0027° of latitude and 0.004° of longitude.
        val paddedBox = BoundingBox(
            minLat = routeBbox.minLat - corridorMeters / 111_000.0,
            minLon = routeBbox.minLon - corridorMeters / 75_000.0,
            maxLat = routeBbox.maxLat + corridorMeters / 111_000.0,
            maxLon = routeBbox.maxLon + corridorMeters / 75_000.0,
        )

        // Each database returns at most 2000 candidates, however small limit is.
        val candidates = databases().flatMap { database ->
            database.poisInBoundingBox(
                bbox = paddedBox,
                categories = categories,
                subcategories = subcategories,
                limit = 2000,
            )
        }

        // Distance is measured to the nearest sample, not to the path itself. Samples are up to
        // SAMPLE_STEP_M apart.
        candidates.mapNotNull { poi ->
            var nearestDistance = Double.MAX_VALUE
            var nearestAlong = 0.0
            for ((point, along) in samples) {
                val distance = GeoMath.haversineMeters(poi.position, point)
                // A strict `<` means a tie keeps the earlier sample, so the along-route position
                // is the first matching one.
                if (distance < nearestDistance) {
                    nearestDistance = distance
                    nearestAlong = along
                }
            }
            if (nearestDistance <= corridorMeters) Triple(poi, nearestDistance, nearestAlong) else null
        }.sortedBy { it.third }
            .take(limit)
            .map { (poi, distance, _) -> poi.copy(distanceMeters = distance) }
    }

    private companion object {
        /** Starting radius of [nearby]'s expanding search. */
        const val INITIAL_RADIUS_M = 500.0

        /** Over-fetch per database, then trim to [limit] after the exact in-radius filter. */
        const val CANDIDATE_FACTOR = 4

        /** Distance between [PoiRepository.alongRoute]'s corridor samples along a routed path. */
        const val SAMPLE_STEP_M = 100.0
    }
}
