package com.dalvevel.core.model

/** OSM element type; unknown ids fall back to [NODE]. */
enum class OsmType(val id: Int) {
    NODE(0),
    WAY(1),
    RELATION(2),
    ;

    companion object {
        /**
         * Linear scan over three entries; an id of 5 or -1 yields NODE.
         */
        fun fromId(id: Int): OsmType = entries.firstOrNull { it.id == id } ?: NODE
    }
}
