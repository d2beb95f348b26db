/*
 * Drives a place detail screen by holding its state in one StateFlow. load fetches a POI, looks up
 * its favorite id on the IO dispatcher, publishes both, then records a history entry if
 * historyEnabled allows it. toggleFavorite and requestRoute read the current POI and return early
 * without one, so they need a finished load first.
 */
package com.dalvevel.feature.place

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalvevel.core.database.UserDatabase
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.RouteRequest
import com.dalvevel.core.model.RoutingProfile
import com.dalvevel.data.poi.PoiRepository
import com.dalvevel.data.routing.RoutingEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PlaceViewModel(
    private val poiRepository: PoiRepository,
    private val routingEngine: RoutingEngine,
    private val userDatabase: UserDatabase,
    private val historyEnabled: () -> Boolean = { true },
) : ViewModel() {

    private val _state = MutableStateFlow(PlaceUiState())
    val state: StateFlow<PlaceUiState> = _state.asStateFlow()

    fun load(poiId: Long) {
        // Replacing the whole state clears the previous place's favorite and routing result while
        // the new lookup runs.
        _state.value = PlaceUiState(loading = true)
        viewModelScope.launch {
            val poi = poiRepository.poiById(poiId)
            val fav = withContext(Dispatchers.IO) {
                poi?.let { userDatabase.favoriteIdForPoi(it.id) }
            }
            _state.value = PlaceUiState(poi = poi, loading = false, favoriteId = fav)
            // The history entry is written only after state is published, so the database write
            // does not hold up the screen.
            if (poi != null && historyEnabled()) {
                withContext(Dispatchers.IO) {
                    userDatabase.addHistory(1, null, poi.id, poi.displayName, poi.position)
                }
            }
        }
    }

    fun toggleFavorite(folder: String = "Ulubione") {
        val current = _state.value
        val poi = current.poi ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // The decision uses favoriteId from the state captured before launch, not the value at
            // write time.
            val newId = if (current.favoriteId != null) {
                userDatabase.removeFavorite(current.favoriteId)
                null
            } else {
                // A returned -1 is treated as failure and leaves favoriteId null.
                userDatabase.addFavorite(poi.id, poi.displayName ?: "Miejsce", poi.position, folder).takeIf { it != -1L }
            }
            // Copying the latest state keeps any routing changes made while the database call ran.
            _state.value = _state.value.copy(favoriteId = newId)
        }
    }

    fun requestRoute(from: GeoPoint, profile: RoutingProfile) {
        val poi = _state.value.poi ?: return
        // The old outcome is cleared so a stale route is not shown while the new one is computed.
        _state.value = _state.value.copy(routingInProgress = true, routing = null)
        viewModelScope.launch {
            val outcome = routingEngine.route(
                RouteRequest(start = from, destination = poi.position, profile = profile)
            )
            _state.value = _state.value.copy(routingInProgress = false, routing = outcome)
        }
    }

    fun clearRouting() {
        _state.value = _state.value.copy(routing = null)
    }
}
