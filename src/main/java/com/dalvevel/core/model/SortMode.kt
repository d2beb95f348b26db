package com.dalvevel.core.model

/**
 * Sort mode for [SearchQuery].
 */
enum class SortMode {
    /** Sort by relevance. */
    RELEVANCE,

    /** Sort by distance. */
    DISTANCE,

    /** Sort by name. */
    NAME,
}
