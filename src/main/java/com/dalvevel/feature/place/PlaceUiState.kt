/*
 * Holds a point of interest with its loading flag, saved favorite id, and routing result with a
 * progress flag.
 */
package com.dalvevel.feature.place

import com.dalvevel.core.model.Poi
import com.dalvevel.core.model.RoutingOutcome

data class PlaceUiState(
    val poi: Poi? = null,
    val loading: Boolean = false,
    val favoriteId: Long? = null,
    val routing: RoutingOutcome? = null,
    val routingInProgress: Boolean = false,
)
