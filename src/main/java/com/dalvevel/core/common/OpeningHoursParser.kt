/*
 * Turns an opening-hours string into an OpeningHoursSpec that maps weekdays to minute intervals.
 * parse trims the text, treats "24/7" as always open, splits it on semicolons and passes each rule
 * to parseRule. parseRule separates an optional leading day part, which looksLikeDays detects and
 * parseDays expands, from a comma-separated list of HH:MM-HH:MM ranges or the keywords off/closed.
 * A later rule replaces an earlier one for the same day, and a malformed rule makes the whole
 * parse return null.
 */
package com.dalvevel.core.common

import java.time.DayOfWeek
import java.util.Locale

object OpeningHoursParser {

    fun parse(raw: String?): OpeningHoursSpec? {
        if (raw.isNullOrBlank()) return null
        val source = raw.trim()
        if (source == "24/7") return OpeningHoursSpec.ALWAYS_OPEN

        val week = linkedMapOf<DayOfWeek, List<TimeInterval>>()
        source.split(";")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .forEach { rule ->
                val parsedRule = parseRule(rule) ?: return null
                // For example "Mo-Fr 08:00-18:00; Fr 08:00-14:00" leaves Friday with only
                // 480..840.
                parsedRule.days.forEach { day -> week[day] = parsedRule.intervals }
            }

        return OpeningHoursSpec(raw = source, week = week)
    }

    private data class Rule(
        val days: Set<DayOfWeek>,
        val intervals: List<TimeInterval>,
    )

    private fun parseRule(rule: String): Rule? {
        /**
         * With limit 2, "Mo-Fr 08:00-12:00, 13:00-17:00" splits into "Mo-Fr" and the rest, which
         * keeps its inner spaces; each range is trimmed later.
         */
        val tokens = rule.split(Regex("\\s+"), limit = 2)
        val dayPart: String?
        val timePart: String
        when {
            tokens.size == 2 && looksLikeDays(tokens[0]) -> {
                dayPart = tokens[0]
                timePart = tokens[1]
            }

            // A day-only rule with no time part, such as "Mo-Fr", reaches the blank check below
            // and is rejected.
            looksLikeDays(rule) -> {
                dayPart = rule
                timePart = ""
            }

            else -> {
                dayPart = null
                timePart = rule
            }
        }
        if (dayPart != null && timePart.isBlank()) return null
        /**
         * A rule without a day part applies to all seven days.
         */
        val days = if (dayPart == null) DayOfWeek.entries.toSet() else parseDays(dayPart) ?: return null
        val times = timePart.trim()
        if (times.equals("off", ignoreCase = true) || times.equals("closed", ignoreCase = true)) {
            return Rule(days, emptyList())
        }
        if (times == "24/7" || times == "00:00-24:00") {
            return Rule(days, listOf(TimeInterval(0, 1440)))
        }
        val intervals = times.split(",").map {
            val match = timeRange.matchEntire(it.trim()) ?: return null
            val sh = match.groupValues[1].toInt()
            val sm = match.groupValues[2].toInt()
            val eh = match.groupValues[3].toInt()
            val em = match.groupValues[4].toInt()
            if (sh > 24 || eh > 24 || sm > 59 || em > 59) return null
            // For example "22:00-02:00" gives start 1320 and end 120 + 1440 = 1560.
            val start = sh * 60 + sm
            var end = eh * 60 + em
            // Ranges ending at or before their start run past midnight
            if (end <= start) end += 24 * 60
            TimeInterval(start, end)
        }
        return Rule(days, intervals)
    }

    private val dayNames = mapOf(
        "mo" to DayOfWeek.MONDAY,
        "tu" to DayOfWeek.TUESDAY,
        "we" to DayOfWeek.WEDNESDAY,
        "th" to DayOfWeek.THURSDAY,
        "fr" to DayOfWeek.FRIDAY,
        "sa" to DayOfWeek.SATURDAY,
        "su" to DayOfWeek.SUNDAY,
    )

    /**
     * Only the first two characters are compared, so a token can pass here and still fail in
     * parseDays.
     */
    private fun looksLikeDays(value: String): Boolean =
        value
            .take(2)
            .lowercase(Locale.ROOT)
            .let(dayNames::containsKey)

    private fun parseDays(spec: String): Set<DayOfWeek>? {
        val days = linkedSetOf<DayOfWeek>()
        spec.split(",").forEach { part ->
            val cleaned = part.trim().lowercase(Locale.ROOT)
            if (cleaned.contains("-")) {
                val (fromRaw, toRaw) = cleaned.split("-", limit = 2)
                val from = dayNames[fromRaw.trim()] ?: return null
                val to = dayNames[toRaw.trim()] ?: return null
                var day = from
                // DayOfWeek.plus wraps after Sunday, so "Sa-Mo" yields Saturday, Sunday and
                // Monday, and "Mo-Mo" yields Monday alone.
                while (true) {
                    days.add(day)
                    if (day == to) break
                    day = day.plus(1)
                }
            } else {
                days.add(dayNames[cleaned] ?: return null)
            }
        }
        return days
    }

    /**
     * The pattern is anchored: hours take one or two digits and minutes exactly two.
     */
    private val timeRange = Regex("^(\\d{1,2}):(\\d{2})-(\\d{1,2}):(\\d{2})$")
}
