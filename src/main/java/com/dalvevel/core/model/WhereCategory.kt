package com.dalvevel.core.model

/**
 * Top-level POI category grouping.
 *
 * @property id Stable integer identifier.
 */
enum class WhereCategory(val id: Int) {
    FOOD(1),
    ACCOMMODATION(2),
    TOURISM(3),
    HERITAGE(4),
    TRANSPORT(5),
    CAR(6),
    SERVICES(7),
    HEALTH(8),
    SHOPPING(9),
    LEISURE(10),
    OTHER(99);

    companion object {
        /**
         * Ids must stay unique, since associateBy keeps only the last entry for a repeated id.
         */
        private val byId = entries.associateBy { it.id }

        /**
         * Resolves an id to a [WhereCategory].
         * Defaults to [OTHER] for unknown ids.
         */
        fun fromId(id: Int): WhereCategory = byId[id] ?: OTHER
    }
}
