/*
 * One manifest file entry: name, optional SHA-256 digest and size.
 */
package com.dalvevel.core.model

data class ManifestFile(
    val file: String,
    val sha256: String?,
    val size: Long,
)
