/*
 * Pairs a base URL string with its list of catalog regions.
 */
package com.dalvevel.data.map

data class ServerCatalog(
    val baseUrl: String,
    val regions: List<CatalogRegion>,
)
