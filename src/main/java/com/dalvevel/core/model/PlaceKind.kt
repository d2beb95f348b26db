package com.dalvevel.core.model

/**
 * Kind of a named place, stored by its numeric id.
 */
enum class PlaceKind(val id: Int) {
    CITY(1),
    TOWN(2),
    VILLAGE(3),
    HAMLET(4),
    SUBURB(5),
    NEIGHBOURHOOD(6),
    LOCALITY(7),
    /**
     * Declared last but has id 0, and is also returned for any unmatched id, such as 9.
     */
    UNKNOWN(0),
    ;

    companion object {
        // Lookup table from id to kind.
        private val byId: Map<Int, PlaceKind> = entries.associateBy { it.id }

        fun fromId(id: Int): PlaceKind = byId[id] ?: UNKNOWN
    }
}
