package com.dalvevel.data.routing.graph

/**
 * Dostep do lukow po ich identyfikatorach.
 */
fun interface EdgeLookup {
    /** Zwraca luki o podanych identyfikatorach. */
    fun byIds(ids: LongArray): List<GraphEdge>
}
