package com.dalvevel.data.traffic

/**
 * What kind of road event was reported.
 */
enum class TrafficEventType {
    ACCIDENT,
    ROADWORKS,
    ROAD_CLOSED,
    /**
     * LANE_CLOSED is not blocking; only ROAD_CLOSED counts as impassable.
     */
    LANE_CLOSED,
    OBSTACLE,
    WEATHER,
    FLOOD,
    ICE,
    VISIBILITY,
    EVENT,
    OTHER;

    /** A closure makes the road impassable rather than merely slow. */
    val blocking: Boolean get() = this == ROAD_CLOSED
}
