package com.dalvevel.data.traffic

import com.dalvevel.core.model.GeoPoint

/**
 * One normalized road event: an accident, roadworks section, closure, an obstacle or a weather
 * hazard.
 *
 * - [geometry] - the affected stretch (a point, ray or segment).
 * - [delaySeconds] - expected extra travel time, when known.
 * - [matchedEdgeIds] - graph edges the event lies on; empty by default.
 * - [graphBuildId] - tags a match to the graph build it was computed against.
 * - times are epoch millis.
 */
data class TrafficEvent(
    val id: String,
    val provider: String,
    val type: TrafficEventType,
    val severity: TrafficSeverity = TrafficSeverity.UNKNOWN,
    val geometry: List<GeoPoint>,
    val roadName: String? = null,
    val roadRef: String? = null,
    val directionDegrees: Double? = null,
    val startTime: Long? = null,
    val endTime: Long? = null,
    val updatedAt: Long,
    val expiresAt: Long,
    val delaySeconds: Int? = null,
    val description: String? = null,
    val matchedEdgeIds: List<Long> = emptyList(),
    val graphBuildId: String? = null,
) {
    /** True when the event has not yet expired at [now]. */
    fun isFresh(now: Long): Boolean = now < expiresAt

    /** The event's representative point (middle element of its geometry), or null when it has none. */
    val anchor: GeoPoint? get() = geometry.getOrNull(geometry.size / 2)
}
