/*
 * Keeps one DataManagerUiState in a StateFlow and replaces it with a modified copy on every
 * change: installs, imports, catalog loading, per-region layer selection, downloads, verification
 * and deletion. Install, import, download and verify share one pattern: return early if
 * operationRunning is set, set it, copy each emitted progress value into operation, then clear it.
 * Install, import, download and delete then call onPackagesChanged. The package list and free
 * space come from a collector started in init, which runs for the ViewModel's lifetime.
 */
package com.dalvevel.feature.datamanager

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalvevel.core.model.DataPackage
import com.dalvevel.data.map.CatalogRegion
import com.dalvevel.data.map.DataPackDiscovery
import com.dalvevel.data.map.DataPackageManager
import com.dalvevel.data.map.PackageDownloader
import com.dalvevel.data.map.deletePackageAndRefresh
import com.dalvevel.data.map.verifyPackageEntries
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * onPackagesChanged defaults to a no-op and is awaited only after an install, import, download or
 * delete finishes.
 */
class DataManagerViewModel(
    private val appContext: Context,
    private val packageManager: DataPackageManager,
    private val downloader: PackageDownloader,
    private val onPackagesChanged: suspend () -> Unit = {},
) : ViewModel() {

    private val _state = MutableStateFlow(DataManagerUiState())
    val state: StateFlow<DataManagerUiState> = _state.asStateFlow()

    init {
        refresh()
        viewModelScope.launch {
            // freeSpaceBytes is read again on every emission of the package list, so it tracks
            // installs and deletions that change the list.
            packageManager.packages.collect { list ->
                _state.value = _state.value.copy(packages = list, freeSpaceBytes = packageManager.freeSpaceBytes())
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            packageManager.refresh()
            // Pack discovery runs on the IO dispatcher; its result replaces installablePacks only
            // after the manager refresh above returns.
            val packs = withContext(Dispatchers.IO) { DataPackDiscovery.findInstalledPacks(appContext) }
            _state.value = _state.value.copy(installablePacks = packs)
        }
    }

    fun installFromPack(pack: DataPackDiscovery.InstalledDataPack) {
        // A second call while any guarded operation is running returns without doing anything.
        if (_state.value.operationRunning) return
        viewModelScope.launch {
            _state.value = _state.value.copy(operationRunning = true)
            // collect suspends until the install flow completes, so operationRunning stays true
            // for the whole install; if the flow throws, the lines after it do not run.
            packageManager.installFromDataPack(pack).collect { op ->
                _state.value = _state.value.copy(operation = op)
            }
            _state.value = _state.value.copy(operationRunning = false)
            onPackagesChanged()
        }
    }

    fun importFrom(treeUri: Uri) {
        if (_state.value.operationRunning) return
        viewModelScope.launch {
            _state.value = _state.value.copy(operationRunning = true)
            packageManager.importPackage(treeUri).collect { op ->
                _state.value = _state.value.copy(operation = op)
            }
            _state.value = _state.value.copy(operationRunning = false)
            onPackagesChanged()
        }
    }

    // ---- server catalog
    fun setServerAddress(address: String) {
        _state.value = _state.value.copy(serverAddress = address, catalogError = null)
    }

    fun loadCatalog() {
        val address = _state.value.serverAddress.trim()
        // A blank or whitespace-only address, or a load already in progress, makes this a no-op;
        // the trimmed address is what gets sent.
        if (address.isEmpty() || _state.value.catalogLoading) return
        viewModelScope.launch {
            _state.value = _state.value.copy(catalogLoading = true, catalogError = null)
            val result = downloader.fetchCatalog(address)
            // Both branches copy _state.value as it is when the fetch returns, not as it was at
            // launch. On success, a region that is not installed, with required layer A and
            // optional layer B, gets {A} preselected, and an installed region gets an empty set.
            _state.value = result.fold(
                onSuccess = { catalog ->
                    // Default selection = the required logical layers per region, none for regions already installed.
                    val defaults = catalog.regions.associate { region ->
                        region.id to if (isInstalled(region.region)) emptySet()
                        else region.layers.filter { it.required }.map { it.id }.toSet()
                    }
                    _state.value.copy(catalog = catalog, catalogLoading = false, selectedLayers = defaults)
                },
                onFailure = {
                    _state.value.copy(catalogLoading = false, catalogError = "Nie udało się połączyć: ${it.message}")
                },
            )
        }
    }

    /** True if a package whose manifest carries this `region` code and a map is already installed. */
    fun isInstalled(region: String): Boolean =
        _state.value.packages.any { it.manifest.region == region && it.manifest.map != null }

    fun toggleRegion(regionId: String) {
        val current = _state.value.expandedRegionId
        // Selecting the expanded region again collapses it, and selecting another replaces it, so
        // at most one region is expanded.
        _state.value = _state.value.copy(expandedRegionId = if (current == regionId) null else regionId)
    }

    fun toggleLayer(regionId: String, layerId: String) {
        val current = _state.value.selectedLayers[regionId] ?: emptySet()
        // A region with no entry counts as empty. With {a}, toggling a gives {} and toggling b
        // gives {a, b}.
        val updated = if (layerId in current) current - layerId else current + layerId
        _state.value = _state.value.copy(
            selectedLayers = _state.value.selectedLayers + (regionId to updated),
        )
    }

    fun selectedFor(regionId: String): Set<String> = _state.value.selectedLayers[regionId].orEmpty()

    fun downloadRegion(region: CatalogRegion) {
        // Without a loaded catalog nothing is downloaded; both checks run before launching.
        val catalog = _state.value.catalog ?: return
        if (_state.value.operationRunning) return
        viewModelScope.launch {
            _state.value = _state.value.copy(operationRunning = true)
            // The selection is read once when the download starts and may be an empty set.
            downloader.download(catalog, region, selectedFor(region.id)).collect { op ->
                _state.value = _state.value.copy(operation = op)
            }
            _state.value = _state.value.copy(operationRunning = false)
            // Unlike install and import, this path refreshes the package manager before notifying.
            packageManager.refresh()
            onPackagesChanged()
        }
    }

    fun verify(pkg: DataPackage) {
        if (_state.value.operationRunning) return
        viewModelScope.launch {
            _state.value = _state.value.copy(operationRunning = true)
            // flowOn moves only the flow body to Dispatchers.IO; the collect lambda that writes
            // state keeps the caller's context.
            flow { verifyPackageEntries(pkg) }.flowOn(Dispatchers.IO).collect { op ->
                _state.value = _state.value.copy(operation = op)
            }
            _state.value = _state.value.copy(operationRunning = false)
        }
    }

    fun delete(pkg: DataPackage) {
        // Deletion neither checks nor sets operationRunning and leaves operation unchanged.
        viewModelScope.launch {
            packageManager.deletePackageAndRefresh(pkg)
            onPackagesChanged()
        }
    }
}
