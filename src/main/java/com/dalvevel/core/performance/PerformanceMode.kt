/*
 * Four rendering budget levels, from full quality to strongest throttling.
 */
package com.dalvevel.core.performance

enum class PerformanceMode {
    FULL,
    BALANCED,
    THERMAL_SAVE,
    CRITICAL_SAVE,
}
