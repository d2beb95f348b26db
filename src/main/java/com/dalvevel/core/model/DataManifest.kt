/*
 * Describes a data package by format tag, schema version and region, with optional dates and
 * optional map, POI and routing entries.
 */
package com.dalvevel.core.model

/**
 * Data package manifest.
 */
data class DataManifest(
    val format: String,
    val schemaVersion: Int,
    val region: String,
    val generated: String?,
    val osmDataDate: String?,
    val map: ManifestFile?,
    val poi: ManifestFile?,
    val routing: ManifestRouting?,
) {
    companion object {
        const val FORMAT = "WHERE_DATA"
        const val SUPPORTED_SCHEMA_VERSION = 1
    }
}
