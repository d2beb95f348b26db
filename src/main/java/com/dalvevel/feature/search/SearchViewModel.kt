package com.dalvevel.feature.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalvevel.core.location.LocationRepository
import com.dalvevel.core.location.LocationState
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.data.search.SearchContext
import com.dalvevel.data.search.SearchRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SearchViewModel(
    private val searchRepository: SearchRepository,
    private val locationRepository: LocationRepository,
    /** Centre of the map's current viewport, null when the map has not been shown. */
    private val viewportCenter: () -> GeoPoint?,
    /** History hook (AppContainer.recordSearch); it writes only while history is on. */
    private val recordSearch: (String) -> Unit,
) : ViewModel() {

    private val _state = MutableStateFlow(SearchUiState())
    val state: StateFlow<SearchUiState> = _state.asStateFlow()

    private var searchJob: Job? = null

    fun onQueryChange(query: String) {
        // Each keystroke cancels the search still waiting or running for the previous text; a search
        // (and its history entry) starts only once the text has rested for 300 ms.
        searchJob?.cancel()
        if (query.isBlank()) {
            _state.value = SearchUiState(query = query)
            return
        }
        _state.value = _state.value.copy(query = query, searching = true)
        searchJob = viewModelScope.launch {
            delay(300)
            val context = SearchContext(
                userPosition = (locationRepository.lastKnownLocation() as? LocationState.Fix)?.position,
                viewportCenter = viewportCenter(),
            )
            val results = searchRepository.search(query, context)
            _state.value = _state.value.copy(results = results, searching = false)
            recordSearch(query)
        }
    }
}
