package com.dalvevel.data.search

import com.dalvevel.core.model.GeoPoint

/**
 * Reverse geocoder — zamienia punkt na mapie na adres / miejscowość.
 */
interface ReverseGeocoder {
    /**
     * The result is nullable, so callers must handle a point with no resolved address.
     */
    suspend fun resolve(point: GeoPoint): ReverseGeocodeResult?
}
