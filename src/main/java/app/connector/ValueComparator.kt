/*
 * Gives the connector, charts and filters one way to read and order cell text as numbers, times or
 * booleans. compare parses both sides by the requested type and returns null when either side does
 * not parse; that null lets describe infer column kinds and lets callers fall back to string
 * order. parseTime and instant accept ISO dates with optional time and offset; these are shared
 * with time bucketing and chart axes.
 */
package app.connector

import com.altatix.dataengineering.read.FieldType
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder

/** Compares two cell values as a [FieldType]; null when either value does not read as that type. */
object ValueComparator {
    /** An ISO date, optionally followed by a time (after `T` or a space) with fraction and offset. */
    private val TIME_FORMAT = DateTimeFormatterBuilder().parseCaseInsensitive()
        .append(DateTimeFormatter.ISO_LOCAL_DATE)
        .optionalStart().appendPattern("['T'][' ']").append(DateTimeFormatter.ISO_LOCAL_TIME)
        .optionalStart().appendPattern("[XXX][XX][X]").optionalEnd()
        .optionalEnd().toFormatter()

    /**
     * NUMBER uses BigDecimal after trimming, and its compareTo ignores scale, so "1.0" and " 1"
     * compare as 0. TIME compares instants, reading local times as UTC. BOOLEAN orders false
     * before true. Any other type compares raw strings and is never null.
     */
    fun compare(a: String, b: String, type: FieldType): Int? = when (type) {
        FieldType.NUMBER -> compareNullable(a.trim().toBigDecimalOrNull(), b.trim().toBigDecimalOrNull())
        FieldType.TIME -> compareNullable(instant(a), instant(b))
        FieldType.BOOLEAN -> compareNullable(bool(a), bool(b))
        else -> a.compareTo(b)
    }

    /** An [OffsetDateTime] or a [LocalDateTime]; null when not a time. */
    fun parseTime(text: String): Any? = try {
        // parseBest tries an offset time first, then a local date-time, then a bare date. A bare
        // date becomes midnight of that day.
        when (val parsed = TIME_FORMAT.parseBest(text.trim(), OffsetDateTime::from, LocalDateTime::from, LocalDate::from)) {
            is LocalDate -> parsed.atStartOfDay()
            else -> parsed
        }
    } catch (e: java.time.DateTimeException) {
        // Any text that fails to parse gives null, so callers read it as not a time.
        null
    }

    /** Offset times as instants, local ones read in [zone]. */
    fun instant(text: String, zone: ZoneId = ZoneOffset.UTC): Instant? = when (val time = parseTime(text)) {
        is OffsetDateTime -> time.toInstant()
        is LocalDateTime -> time.atZone(zone).toInstant()
        else -> null
    }

    /**
     * After trimming and lowercasing, only "true" and "false" are read.
     */
    private fun bool(text: String) = text.trim().lowercase().toBooleanStrictOrNull()

    /**
     * A null on either side makes the whole comparison null instead of ordering nulls.
     */
    private fun <T : Comparable<T>> compareNullable(a: T?, b: T?): Int? = if (a == null || b == null) null else a.compareTo(b)
}
