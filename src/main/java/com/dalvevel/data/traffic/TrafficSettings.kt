/*
 * Immutable traffic preferences covering display, detours, metered fetching and the DATEX
 * endpoint, which defaults to DatexEndpoints.DEFAULT.
 */
package com.dalvevel.data.traffic

import com.dalvevel.data.traffic.datex.DatexEndpoints

data class TrafficSettings(
    val enabled: Boolean = false,
    val showOnMap: Boolean = true,
    val suggestDetours: Boolean = true,
    val automaticDetours: Boolean = false,
    /** Fetch over cellular as well as Wi-Fi. */
    val allowMetered: Boolean = true,
    val datexEndpoint: String = DatexEndpoints.DEFAULT.url,
    /** Empty = no client certificate. */
    val clientCertPath: String = "",
    val clientCertPassword: String = "",
) {
    /**
     * Turning traffic on is not enough: a blank or whitespace-only endpoint makes the settings
     * unusable.
     */
    val usable: Boolean get() = enabled && datexEndpoint.isNotBlank()
}
