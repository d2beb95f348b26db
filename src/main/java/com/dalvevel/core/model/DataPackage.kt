/*
 * Pairs a package's manifest with its root path, status and total size.
 */
package com.dalvevel.core.model

data class DataPackage(
    val rootPath: String,
    val manifest: DataManifest,
    val status: PackageStatus,
    val totalSize: Long,
)
