/*
 * Checks OpeningHoursParser: parse turns an opening-hours string into a spec or returns null, and
 * statusAt gives Open with the closing time or Closed with the next opening time for a moment. The
 * helpers build moments in one fixed month by day number, where 3 is a Monday, 7 a Friday, 8 a
 * Saturday and 9 a Sunday.
 */
package com.dalvevel.feature.place

import com.dalvevel.core.common.OpenStatus
import com.dalvevel.core.common.OpeningHoursParser
import java.time.LocalDateTime
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The opening-hours rules behind the card's and the search rows' open/closed line. */
class OpeningHoursRulesTest {

    // 2024-06-03 is a Monday.
    private fun at(day: Int, time: String) = LocalDateTime.of(2024, 6, day, 0, 0).with(LocalTime.parse(time))
    /**
     * Fails through !! if the string does not parse.
     */
    private fun status(hours: String, day: Int, time: String) = OpeningHoursParser.parse(hours)!!.statusAt(at(day, time))
    /**
     * A null closing time means the place never closes, as with "24/7".
     */
    private fun open(closes: String?) = OpenStatus.Open(closes?.let(LocalTime::parse))
    /**
     * A null opening time means it does not open again later that same day.
     */
    private fun closed(opens: String?) = OpenStatus.Closed(opens?.let(LocalTime::parse))

    @Test
    fun weekdayRulesOffDaysAndNextOpening() {
        val hours = "Mo-Fr 08:00-20:00; Sa 09:00-14:00,16:00-18:00; Su off"
        assertEquals(open("20:00"), status(hours, 3, "10:00"))
        assertEquals(closed("08:00"), status(hours, 4, "07:30"))
        // An end time is exclusive, and Tuesday's next opening is only the following day, hence
        // null.
        assertEquals(closed(null), status(hours, 4, "20:00"))
        // In Saturday's gap between its two ranges, the next opening is the later range's start.
        assertEquals(closed("16:00"), status(hours, 8, "15:00"))
        assertEquals(open("18:00"), status(hours, 8, "17:59"))
        assertEquals(closed(null), status(hours, 9, "12:00"))
        // Without a day list the times hold every day; a later rule replaces an earlier one.
        assertEquals(open("17:00"), status("10:00-17:00", 9, "12:00"))
        assertEquals(closed(null), status("10:00-17:00; Su off", 9, "12:00"))
        // A day range wraps over the week's end.
        assertEquals(open("15:00"), status("Fr-Mo 10:00-15:00", 9, "12:00"))
        // Wednesday is outside the wrapped range Friday to Monday.
        assertEquals(closed(null), status("Fr-Mo 10:00-15:00", 5, "12:00"))
    }

    @Test
    fun overnightRangesAndAllDay() {
        val bar = "Fr,Sa 22:00-02:00"
        assertEquals(open("02:00"), status(bar, 7, "23:00"))
        // Friday night spills into Saturday morning, Saturday's into Sunday's.
        assertEquals(open("02:00"), status(bar, 8, "01:30"))
        assertEquals(open("02:00"), status(bar, 9, "00:10"))
        // The overnight range ends at 02:00 exclusive; Saturday's own range opens at 22:00.
        assertEquals(closed("22:00"), status(bar, 8, "02:00"))
        // Sunday has no rule, so nothing spills into Monday morning.
        assertEquals(closed(null), status(bar, 3, "01:00"))
        assertEquals(open(null), status("24/7", 9, "03:00"))
        // A 24:00 close is reported as 00:00.
        assertEquals(open("00:00"), status("Mo 00:00-24:00", 3, "23:59"))
    }

    @Test
    fun unreadableHoursGiveNoSpec() {
        assertNull(OpeningHoursParser.parse(null))
        assertNull(OpeningHoursParser.parse("  "))
        // A day list with no times, hours without minutes, an unknown day and an hour past 24 each
        // give null.
        assertNull(OpeningHoursParser.parse("Mo-Fr"))
        assertNull(OpeningHoursParser.parse("Mo-Fr 8-16"))
        assertNull(OpeningHoursParser.parse("Mo-Xx 08:00-16:00"))
        assertNull(OpeningHoursParser.parse("Mo 08:00-25:00"))
    }
}
