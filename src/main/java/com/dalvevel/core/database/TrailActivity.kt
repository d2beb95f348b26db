package com.dalvevel.core.database

/** Rodzaj aktywnosci, do ktorej przypisany jest szlak. */
enum class TrailActivity(val id: Int) {
    HIKING(1),
    BICYCLE(2),
    MTB(3),
    SKI(4),
    HORSE(5),
    OTHER(0);

    companion object {
        /**
         * Unknown or future ids map to OTHER instead of throwing.
         */
        fun fromId(id: Int): TrailActivity =
            entries.firstOrNull { it.id == id } ?: OTHER
    }
}
