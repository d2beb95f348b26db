package com.dalvevel.feature.search

import com.dalvevel.data.search.SearchResult

/**
 * Defaults give an empty field with no results and no search running.
 */
data class SearchUiState(
    val query: String = "",
    val results: List<SearchResult> = emptyList(),
    val searching: Boolean = false,
)
