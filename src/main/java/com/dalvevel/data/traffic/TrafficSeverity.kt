/*
 * Severity levels for traffic events, declared in order with UNKNOWN first.
 */
package com.dalvevel.data.traffic

enum class TrafficSeverity { UNKNOWN, LOW, MEDIUM, HIGH }
