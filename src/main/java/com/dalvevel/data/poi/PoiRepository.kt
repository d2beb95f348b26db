package com.dalvevel.data.poi

import com.dalvevel.core.model.BoundingBox
import com.dalvevel.core.model.GeoPoint
import com.dalvevel.core.model.Poi
import com.dalvevel.core.model.PoiSummary
import com.dalvevel.core.model.WhereCategory
import com.dalvevel.core.model.WhereSubcategory

/**
 * Źródło danych POI.
 */
interface PoiRepository {

    /** POI w prostokącie widoku, filtrowane po kategoriach, dla danego zoomu. */
    suspend fun forViewport(
        bbox: BoundingBox,
        zoom: Double,
        categories: List<WhereCategory> = emptyList(),
        limit: Int = 300,
    ): List<PoiSummary>

    /**
     * POI w zadanym promieniu od punktu (m).
     */
    suspend fun nearby(
        center: GeoPoint,
        radiusMeters: Double,
        categories: List<WhereCategory> = emptyList(),
        subcategories: List<WhereSubcategory> = emptyList(),
        limit: Int = 50,
    ): List<PoiSummary>

    /** Pełne dane POI do ekranu szczegółów. */
    suspend fun poiById(id: Long): Poi?

    /**
     * POI wzdłuż zadanej trasy (lista punktów geometrii), w korytarzu
     * o szerokości [corridorMeters] od trasy.
     */
    suspend fun alongRoute(
        routeGeometry: List<GeoPoint>,
        corridorMeters: Double = 400.0,
        categories: List<WhereCategory> = emptyList(),
        subcategories: List<WhereSubcategory> = emptyList(),
        limit: Int = 40,
    ): List<PoiSummary>
}
