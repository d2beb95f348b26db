/*
 * Kinds of route maneuver, covering start, destination, turns, roundabouts, merges, exits and
 * ferries.
 */
package com.dalvevel.core.model

enum class ManeuverType {
    START,
    DESTINATION,
    CONTINUE,
    TURN_LEFT,
    TURN_RIGHT,
    SLIGHT_LEFT,
    SLIGHT_RIGHT,
    SHARP_LEFT,
    SHARP_RIGHT,
    UTURN,
    ROUNDABOUT_ENTER,
    ROUNDABOUT_EXIT,
    MERGE,
    EXIT,
    FERRY,
    OTHER,
}
