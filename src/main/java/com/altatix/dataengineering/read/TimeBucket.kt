/*
 * Names the time grains a dimension can group by, and truncates a local time to the start of its
 * grain. executeRead uses truncate to build group keys, and resultFields types any bucketed
 * dimension as TIME.
 */
package com.altatix.dataengineering.read

import com.fasterxml.jackson.annotation.JsonValue
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

/** A time grain for grouping; [id] is the JSON form and the SQL `DATE_TRUNC` unit. */
enum class TimeBucket(@get:JsonValue val id: String) {
    HOUR("hour"),
    DAY("day"),
    WEEK("week"),
    MONTH("month"),
    QUARTER("quarter"),
    YEAR("year");

    /** The start of the bucket holding [time]; weeks start on Monday. */
    fun truncate(time: LocalDateTime): LocalDateTime {
        // Every grain from DAY up starts at midnight of a day derived from this date.
        val day = time.toLocalDate()
        return when (this) {
            HOUR -> time.truncatedTo(ChronoUnit.HOURS)
            DAY -> day.atStartOfDay()
            // A Monday stays as it is; any other day moves back to the Monday before it.
            WEEK -> day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay()
            MONTH -> day.withDayOfMonth(1).atStartOfDay()
            // Moves to the first month of the quarter: month 5 gives (5 - 1) / 3 * 3 + 1 = 4, so
            // the 1st of April. The day is set to 1 first so the month change never meets an
            // invalid day.
            QUARTER -> day.withDayOfMonth(1).withMonth((day.monthValue - 1) / 3 * 3 + 1).atStartOfDay()
            YEAR -> day.withDayOfYear(1).atStartOfDay()
        }
    }
}
