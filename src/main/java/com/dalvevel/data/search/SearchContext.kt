package com.dalvevel.data.search

import com.dalvevel.core.model.GeoPoint

/**
 * Punkty referencyjne wyszukiwania: pozycja użytkownika i środek widoku mapy.
 */
data class SearchContext(
    val userPosition: GeoPoint? = null,
    val viewportCenter: GeoPoint? = null,
)
