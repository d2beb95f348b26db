/*
 * Creates each screen's view model from the application container, choosing the constructor by the
 * requested class. The map view model is kept when it is built, so the search view model's centre
 * lambda can ask it for the viewport centre. Any class not listed throws IllegalArgumentException.
 */
package com.dalvevel.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dalvevel.app.AppContainer
import com.dalvevel.feature.datamanager.DataManagerViewModel
import com.dalvevel.feature.map.MapViewModel
import com.dalvevel.feature.navigation.NavigationViewModel
import com.dalvevel.feature.place.PlaceViewModel
import com.dalvevel.feature.search.SearchViewModel
import java.io.File

/** Buduje ViewModele ekranow z zaleznosci kontenera aplikacji. */
class ContainerViewModelFactory(private val container: AppContainer) : ViewModelProvider.Factory {

    /** The map's view model, so search can read the viewport centre. */
    private var mapViewModel: MapViewModel? = null

    /**
     * The unchecked cast holds because each branch builds an instance of exactly the class it
     * matched.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = with(container) {
        when (modelClass) {
            // coverageProvider takes a package root path and finds the installed package with that
            // path. It then takes the POI file named in that package's manifest and returns the
            // coverage box of the open database whose path equals that file's absolute path. Any
            // step that finds nothing yields null.
            MapViewModel::class.java -> MapViewModel(
                appContext,
                packageManager,
                poiRepository,
                locationRepository,
                coverageProvider = { rootPath ->
                    // Zasieg z bazy POI pakietu, jak w reloadDatabases.
                    packageManager.packages.value.find { it.rootPath == rootPath }?.manifest?.poi?.let { poi ->
                        databases().find { it.path == File(rootPath, poi.file).absolutePath }?.coverageBoundingBox()
                    }
                },
                nightModeFlow = mapNightMode,
                trailSources = ::trailDatabases,
                contourSources = ::contourDatabases,
                layerVisibilityFlow = appSettings.layerVisibility,
                onLayerVisibilityChange = appSettings::setLayerVisibility,
                activeRegionFlow = appSettings.activeMapRegion,
                onActiveRegionChange = appSettings::setActiveMapRegion,
            ).also { mapViewModel = it }
            // The centre lambda reads mapViewModel each time it is called, so it gives null while
            // this factory has not yet built a map view model.
            SearchViewModel::class.java -> SearchViewModel(
                searchRepository,
                locationRepository,
                { mapViewModel?.viewportCenter() },
                ::recordSearch,
            )
            // historyEnabled is wrapped in a lambda, so the view model reads the current value on
            // each call rather than the value at creation.
            PlaceViewModel::class.java -> PlaceViewModel(poiRepository, routingEngine, userDatabase, { historyEnabled })
            DataManagerViewModel::class.java ->
                DataManagerViewModel(appContext, packageManager, packageDownloader, ::reloadDatabases)
            NavigationViewModel::class.java -> NavigationViewModel(locationRepository, routingEngine, maneuverSpeaker)
            else -> throw IllegalArgumentException("Nieznany ViewModel: ${modelClass.name}")
        } as T
    }
}
