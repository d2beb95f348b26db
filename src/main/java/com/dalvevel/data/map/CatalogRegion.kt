package com.dalvevel.data.map

/**
 * totalSizeBytes is recomputed on each read; no layers gives 0.
 */
data class CatalogRegion(
    val id: String,
    val region: String,
    val name: String,
    val path: String,
    val osmDataDate: String?,
    val layers: List<CatalogLayer>,
) {
    /** Sum of the [CatalogLayer.sizeBytes] of this region's layers. */
    val totalSizeBytes: Long get() = layers.sumOf { it.sizeBytes }
}
