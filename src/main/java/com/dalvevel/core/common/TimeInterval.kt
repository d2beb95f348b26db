/*
 * Holds a start and an end in minutes since midnight, where an overnight end exceeds 1440.
 */
package com.dalvevel.core.common

data class TimeInterval(
    val startMinutes: Int,
    val endMinutes: Int,
)
