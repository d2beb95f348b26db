package com.dalvevel.core.performance

import android.os.PowerManager

/**
 * Coarse thermal condition, bucketed from the platform's [PowerManager] thermal status.
 */
enum class ThermalState {
    /**
     * Declared from coolest to hottest, with UNKNOWN last.
     */
    NONE,
    LIGHT,
    MODERATE,
    SEVERE,
    CRITICAL,

    /**
     * No thermal information: the platform doesn't expose thermal status, reading it failed,
     * or the value is outside the thermal status API's known range.
     */
    UNKNOWN;

    companion object {
        /** Maps a raw `PowerManager.THERMAL_STATUS_*` value to the coarse bucket above. */
        fun fromAndroid(status: Int): ThermalState = when (status) {
            PowerManager.THERMAL_STATUS_NONE -> NONE
            PowerManager.THERMAL_STATUS_LIGHT -> LIGHT
            PowerManager.THERMAL_STATUS_MODERATE -> MODERATE
            PowerManager.THERMAL_STATUS_SEVERE -> SEVERE
            // Three platform levels collapse into CRITICAL, so CRITICAL alone cannot tell
            // EMERGENCY or SHUTDOWN apart.
            PowerManager.THERMAL_STATUS_CRITICAL,
            PowerManager.THERMAL_STATUS_EMERGENCY,
            PowerManager.THERMAL_STATUS_SHUTDOWN -> CRITICAL
            else -> UNKNOWN
        }
    }
}
