/*
 * Answers whether a place is open at a given local date and time, using per-weekday minute
 * intervals whose end may exceed 1440 to spill into the next day. statusAt first checks the
 * previous day's overnight spill, then today's intervals, and otherwise reports the next opening
 * later today.
 */
package com.dalvevel.core.common

import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.LocalTime

data class OpeningHoursSpec(
    val raw: String,
    val week: Map<DayOfWeek, List<TimeInterval>>,
    val alwaysOpen: Boolean = false,
) {
    fun statusAt(dateTime: LocalDateTime): OpenStatus {
        if (alwaysOpen) return OpenStatus.Open(null)

        // This is the minute of the day, from 0 to 1439.
        val minute = dateTime.hour * 60 + dateTime.minute
        // Intervals of the previous day may extend past midnight into today
        val previousDay = dateTime.dayOfWeek.minus(1)
        // Friday's 1320..1560 means Saturday at 01:00 (minute 60 < 120) is open until 02:00.
        week[previousDay].orEmpty().forEach { interval ->
            if (interval.endMinutes > 24 * 60 && minute < interval.endMinutes - 24 * 60) {
                return OpenStatus.Open(LocalTime.of(((interval.endMinutes - 24 * 60) / 60), (interval.endMinutes - 24 * 60) % 60))
            }
        }

        val today = week[dateTime.dayOfWeek].orEmpty()
        today.forEach { interval ->
            if (minute >= interval.startMinutes && minute < interval.endMinutes) {
                // The close time is converted to wall-clock time, so an end of exactly 1440 is
                // reported as 00:00.
                val end = if (interval.endMinutes >= 24 * 60) interval.endMinutes - 24 * 60 else interval.endMinutes
                return OpenStatus.Open(LocalTime.of(end / 60, end % 60))
            }
        }

        // Closed carries null when nothing opens later today; the next day is not searched.
        val nextToday = today
            .filter { it.startMinutes > minute }
            .minByOrNull { it.startMinutes }
        return OpenStatus.Closed(nextToday?.let { LocalTime.of(it.startMinutes / 60, it.startMinutes % 60) })
    }

    companion object {
        /**
         * This has an empty week, because alwaysOpen makes statusAt return before the week is
         * read.
         */
        val ALWAYS_OPEN = OpeningHoursSpec(raw = "24/7", week = emptyMap(), alwaysOpen = true)
    }
}
