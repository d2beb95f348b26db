/*
 * Converts a thermal state and a navigation flag into a PerformanceMode with modeFor, then
 * converts that mode into fixed rendering limits with forMode. Each step down from FULL lowers the
 * frame cap, widens the bearing deadband and lengthens the location animation interval. Tilt is
 * allowed only in FULL and BALANCED.
 */
package com.dalvevel.core.performance

/**
 * Maps thermal state and navigation activity to rendering budgets.
 *
 * Pure Kotlin.
 */
data class PerformancePolicy(
    val maximumFps: Int,
    val allowTilt: Boolean,
    val bearingDeadbandDegrees: Double,
    val locationAnimationIntervalMs: Long,
) {
    companion object {
        /**
         * Builds a new instance on each call. For example, CRITICAL_SAVE gives 15 FPS, a 20°
         * deadband and a 1000 ms animation interval.
         */
        fun forMode(mode: PerformanceMode): PerformancePolicy = when (mode) {
            PerformanceMode.FULL -> PerformancePolicy(
                maximumFps = 60,
                allowTilt = true,
                bearingDeadbandDegrees = 3.0,
                locationAnimationIntervalMs = 250L,
            )
            PerformanceMode.BALANCED -> PerformancePolicy(
                maximumFps = 30,
                allowTilt = true,
                bearingDeadbandDegrees = 5.0,
                locationAnimationIntervalMs = 400L,
            )
            PerformanceMode.THERMAL_SAVE -> PerformancePolicy(
                maximumFps = 20,
                allowTilt = false,
                bearingDeadbandDegrees = 10.0,
                locationAnimationIntervalMs = 700L,
            )
            PerformanceMode.CRITICAL_SAVE -> PerformancePolicy(
                maximumFps = 15,
                allowTilt = false,
                bearingDeadbandDegrees = 20.0,
                locationAnimationIntervalMs = 1000L,
            )
        }

        /**
         * MODERATE and SEVERE share THERMAL_SAVE. Every other state, UNKNOWN included, falls
         * through to the navigation check, so navigating drops the cap from 60 to 30 FPS only
         * while the device is not hot.
         */
        fun modeFor(thermal: ThermalState, navigating: Boolean): PerformanceMode = when (thermal) {
            ThermalState.CRITICAL -> PerformanceMode.CRITICAL_SAVE
            ThermalState.SEVERE -> PerformanceMode.THERMAL_SAVE
            ThermalState.MODERATE -> PerformanceMode.THERMAL_SAVE
            else ->
                if (navigating) PerformanceMode.BALANCED else PerformanceMode.FULL
        }
    }
}
