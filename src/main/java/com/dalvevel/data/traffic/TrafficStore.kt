/*
 * Contract for a traffic event cache queried by area and caller-supplied time; purge keeps one day
 * by default.
 */
package com.dalvevel.data.traffic

import com.dalvevel.core.model.BoundingBox

interface TrafficStore {
    fun fresh(area: BoundingBox, now: Long): List<TrafficEvent>

    fun stale(area: BoundingBox, now: Long): List<TrafficEvent>

    fun put(events: List<TrafficEvent>): Boolean

    /** Returns the number of events removed. */
    fun purge(now: Long, keepMillis: Long = 24 * 60 * 60_000L): Int
}
