/*
 * Integer road-class codes stored in GraphEdge.highway; BACKBONE_CLASSES and L1_CLASSES group them
 * into routing hierarchy levels.
 */
package com.dalvevel.data.routing.graph

/** OSM `highway` values mapped to small ints. */
object HighwayClass {
    const val MOTORWAY = 1
    const val TRUNK = 2
    const val PRIMARY = 3
    const val SECONDARY = 4
    const val TERTIARY = 5
    const val UNCLASSIFIED = 6
    const val RESIDENTIAL = 7
    const val SERVICE = 8
    const val LIVING_STREET = 9
    const val TRACK = 10
    const val CYCLEWAY = 11
    const val FOOTWAY = 12
    const val PATH = 13
    const val PEDESTRIAN = 14
    const val STEPS = 15
    /**
     * Link codes come after the main classes, so the class sets name each link explicitly instead
     * of using numeric ranges.
     */
    const val MOTORWAY_LINK = 16
    const val TRUNK_LINK = 17
    const val PRIMARY_LINK = 18
    const val SECONDARY_LINK = 19
    const val TERTIARY_LINK = 20
}
