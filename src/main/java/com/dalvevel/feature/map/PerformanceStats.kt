package com.dalvevel.feature.map

import com.dalvevel.core.performance.PerformancePolicy
import com.dalvevel.core.performance.ThermalState

/**
 * Snapshot of live performance numbers: map FPS, thermal state, the active
 * [PerformancePolicy], feature counts (POIs/trails/contours/traffic), the
 * traffic age, and the current GPS interval when known.
 */
data class PerformanceStats(
    val mapFps: Double? = null,
    val thermal: ThermalState = ThermalState.UNKNOWN,
    val thermalHeadroom: Float? = null,
    val policy: PerformancePolicy,
    val poiCount: Int = 0,
    val trailCount: Int = 0,
    val contourCount: Int = 0,
    val trafficCount: Int = 0,
    val trafficAgeSeconds: Long? = null,
    val gpsIntervalMs: Long? = null,
    val navigating: Boolean = false,
)
