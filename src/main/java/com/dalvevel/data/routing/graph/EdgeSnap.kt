package com.dalvevel.data.routing.graph

import com.dalvevel.core.model.GeoPoint

/** Wynik dociagniecia punktu do najblizszego luku grafu. */
data class EdgeSnap(
    val edge: GraphEdge,
    /** Polozenie dociagnietego punktu wzdluz luku jako ulamek jego dlugosci. */
    val fraction: Double,
    /** Punkt dociagniety do luku. */
    val snappedPoint: GeoPoint,
    /** Odleglosc punktu od luku w metrach. */
    val distanceMeters: Double,
)
