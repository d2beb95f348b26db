/*
 * Holds a reverse-geocoding answer, whose display text joins the available address parts or falls
 * back to coordinates.
 */
package com.dalvevel.data.search

import com.dalvevel.core.model.GeoPoint

data class ReverseGeocodeResult(
    val addressLine: String?,
    val locality: String?,
    val position: GeoPoint,
) {
    val displayText: String
        get() = listOfNotNull(addressLine, locality).joinToString(", ").ifBlank {
            position.formatCoordinate()
        }
}
