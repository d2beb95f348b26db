/*
 * Holds one place record with its position, optional country, region and population, and an
 * importance score.
 */
package com.dalvevel.core.database

import com.dalvevel.core.model.GeoPoint

data class PlaceRow(
    val id: Long,
    val name: String,
    val kind: Int,
    val position: GeoPoint,
    val countryCode: String?,
    val region: String?,
    val population: Long?,
    val importance: Double,
)
