package com.dalvevel.feature.map

/** How the map is oriented: along the [HEADING] or with [NORTH_UP]. */
enum class MapOrientation { HEADING, NORTH_UP }
