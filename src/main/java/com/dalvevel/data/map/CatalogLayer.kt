package com.dalvevel.data.map

/** One downloadable map layer. [sha256] may be null. */
data class CatalogLayer(
    val id: String,
    val name: String,
    val description: String,
    val file: String,
    val sizeBytes: Long,
    val sha256: String?,
    val required: Boolean,
)
