/*
 * Routing directory and version; engine and file default to null.
 */
package com.dalvevel.core.model

data class ManifestRouting(
    val directory: String,
    val version: Int,
    val engine: String? = null,
    val file: String? = null,
)
