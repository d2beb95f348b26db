/*
 * Resolves a point to an address line and a locality by querying every region database within a
 * bounding box and keeping the candidate nearest by haversine distance. Addresses must also lie
 * within 250 m, while places are taken from a 20 km box without a further distance check.
 */
package com.dalvevel.data.search

import com.dalvevel.core.common.GeoMath
import com.dalvevel.core.database.WhereDatabase
import com.dalvevel.core.model.GeoPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Simple reverse geocoder: nearest address row + nearest place.
 * Uses bounding-box queries to narrow the candidates.
 */
class SimpleReverseGeocoder(
    private val databases: () -> List<WhereDatabase>,
) : ReverseGeocoder {

    override suspend fun resolve(point: GeoPoint): ReverseGeocodeResult = withContext(Dispatchers.IO) {
        // Address lookup within ~250m
        val addrBbox = GeoMath.boundingBoxAround(point, ADDRESS_RADIUS_M)
        // Returns null when no address is in the box or the nearest lies beyond 250 m in a box
        // corner.
        val nearestAddr = databases()
            .flatMap { db -> db.addressesInBoundingBox(addrBbox) }
            .minByOrNull { a -> GeoMath.haversineMeters(point, a.position) }
            ?.takeIf { a -> GeoMath.haversineMeters(point, a.position) <= ADDRESS_RADIUS_M }

        // Nearest place (city / town / village)
        val placeBbox = GeoMath.boundingBoxAround(point, PLACE_RADIUS_M)
        // Unlike the address lookup, no distance cutoff follows, so any place in the box can be
        // picked.
        val nearestPlace = databases()
            .flatMap { db -> db.placesInBoundingBox(placeBbox) }
            .minByOrNull { p -> GeoMath.haversineMeters(point, p.position) }

        // The address line joins street and house number with a space and is null when both are
        // missing or blank.
        ReverseGeocodeResult(
            addressLine = nearestAddr?.let { addr ->
                listOfNotNull(addr.street, addr.houseNumber).joinToString(" ").takeIf { it.isNotBlank() }
            },
            locality = nearestPlace?.name,
            position = point,
        )
    }

    private companion object {
        const val ADDRESS_RADIUS_M = 250.0
        const val PLACE_RADIUS_M = 20_000.0
    }
}
