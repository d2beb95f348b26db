/*
 * Immutable snapshot of a data-package screen: installed and installable packages, free space, the
 * running operation, and a server catalog with its loading and error flags, expanded region and
 * per-region layer selection.
 */
package com.dalvevel.feature.datamanager

import com.dalvevel.core.model.DataPackage
import com.dalvevel.data.map.DataPackDiscovery
import com.dalvevel.data.map.PackageOperation
import com.dalvevel.data.map.ServerCatalog

/**
 * With all defaults it is idle and empty: no catalog, blank server address, zero free space,
 * nothing expanded or selected.
 */
data class DataManagerUiState(
    val packages: List<DataPackage> = emptyList(),
    val installablePacks: List<DataPackDiscovery.InstalledDataPack> = emptyList(),
    val freeSpaceBytes: Long = 0L,
    val operation: PackageOperation? = null,
    val operationRunning: Boolean = false,
    val serverAddress: String = "",
    val catalog: ServerCatalog? = null,
    val catalogError: String? = null,
    val catalogLoading: Boolean = false,
    // Region currently expanded in the catalog.
    val expandedRegionId: String? = null,
    // Layers selected per region: regionId -> layerIds.
    val selectedLayers: Map<String, Set<String>> = emptyMap(),
)
