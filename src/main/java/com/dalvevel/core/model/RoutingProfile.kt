/*
 * Lists the three travel modes a route can be computed for.
 */
package com.dalvevel.core.model

enum class RoutingProfile {
    CAR,
    WALK,
    BICYCLE,
}
