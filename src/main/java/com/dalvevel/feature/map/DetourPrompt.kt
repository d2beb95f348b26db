package com.dalvevel.feature.map

/** Data shown by the detour prompt. */
data class DetourPrompt(
    val title: String,
    val distanceAheadMeters: Double,
    val delaySeconds: Int,
    val blocking: Boolean,
    val savedSeconds: Int = 0,
    val extraMeters: Double = 0.0,
)
