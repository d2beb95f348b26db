/*
 * Groups a route's traffic items with a checked flag and optional problem text.
 */
package com.dalvevel.feature.map

data class RouteTrafficSummary(
    val items: List<RouteTrafficItem> = emptyList(),
    val checked: Boolean = false,
    val problem: String? = null,
) {
    /**
     * Both totals are recomputed from items on each read, and an empty list gives zero.
     */
    val blockingCount: Int get() = items.count { it.blocking }
    val totalDelaySeconds: Int get() = items.sumOf { it.delaySeconds }
}
