package com.dalvevel.core.location

/**
 * Mode de précision de la capture.
 */
enum class LocationAccuracyMode { LOW_POWER, BALANCED, NAVIGATION }
