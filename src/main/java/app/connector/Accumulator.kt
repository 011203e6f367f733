/*
 * Aggregates a stream of column values with one of several stateful accumulators, picked by
 * forMeasure from a measure's aggregation and the field's type. Callers feed every value through
 * accept, then read result once; nullCount reports values that were present but could not be used.
 * The counters work on raw strings, the numeric accumulator parses decimals, and the extremum
 * tracker defers ordering to ValueComparator.compare, whose null return marks a value it cannot
 * compare for the type.
 */
package app.connector

import com.altatix.dataengineering.read.Aggregation
import com.altatix.dataengineering.read.FieldType
import com.altatix.dataengineering.read.Measure
import java.math.BigDecimal
import java.math.MathContext

/** Streaming aggregate over a column's values: [accept] each value, then read [result]. */
sealed interface Accumulator {
    fun accept(value: String?)
    fun result(): String?
    fun nullCount(): Long = 0

    class RowCounter : Accumulator {
        private var count = 0L
        override fun accept(value: String?) {
            // Counts every call, null and empty values included, so it counts rows rather than
            // values.
            count++
        }
        override fun result(): String = count.toString()
    }
    class NonBlankCounter : Accumulator {
        private var count = 0L
        override fun accept(value: String?) {
            if (!value.isNullOrEmpty()) count++
        }
        override fun result(): String = count.toString()
    }
    class DistinctCounter : Accumulator {
        private val seen = HashSet<String>()
        override fun accept(value: String?) {
            // Distinctness is by exact string, so "1" and "1.0" count as two values.
            if (!value.isNullOrEmpty()) seen.add(value)
        }
        override fun result(): String = seen.size.toString()
    }
    class NumericAccumulator(private val average: Boolean) : Accumulator {
        private var sum = BigDecimal.ZERO
        private var count = 0L; private var nulls = 0L
        override fun nullCount() = nulls
        override fun accept(value: String?) {
            // Blank input is skipped without being counted, while non-empty text that fails to
            // parse is counted in nulls.
            if (value.isNullOrEmpty()) return
            val number = value.toBigDecimalOrNull()
            if (number == null) { nulls++; return }
            sum = sum.add(number); count++
        }
        override fun result(): String? = when {
            // With no parsed number, SUM and AVG both give null rather than "0".
            count == 0L -> null
            // Example: sum 6 over count 4 gives 1.5, and a sum of 10 over 5 gives "2" once
            // trailing zeros are stripped. toPlainString keeps a value like 1E+1 printed as "10".
            average -> sum.divide(BigDecimal(count), MathContext.DECIMAL128).stripTrailingZeros().toPlainString()
            else -> sum.toPlainString()
        }
    }
    /** MIN/MAX by a type-aware comparison; values the comparator rejects are counted in [nullCount]. */
    class ExtremumTracker(private val isMax: Boolean, private val type: FieldType) : Accumulator {
        private var best: String? = null
        private var nulls = 0L
        override fun nullCount() = nulls
        override fun accept(value: String?) {
            if (value.isNullOrEmpty()) return
            // Comparing the value with itself tests whether the type can read it; a null result
            // counts it as unusable.
            if (ValueComparator.compare(value, value, type) == null) { nulls++; return }
            val current = best
            // An incomparable pair falls back to 0, which keeps the current best, and so do ties,
            // so the first of equal values wins.
            val cmp = if (current == null) 0 else ValueComparator.compare(value, current, type) ?: 0
            if (current == null || (isMax && cmp > 0) || (!isMax && cmp < 0)) best = value
        }
        override fun result(): String? = best
    }

    companion object {
        fun forMeasure(measure: Measure, type: FieldType): Accumulator = when (measure.aggregation) {
            // COUNT without a field counts rows; with a field it counts only non-empty values.
            Aggregation.COUNT -> if (measure.field == null) RowCounter() else NonBlankCounter()
            Aggregation.COUNT_DISTINCT -> DistinctCounter()
            Aggregation.SUM -> NumericAccumulator(false)
            Aggregation.AVG -> NumericAccumulator(true)
            Aggregation.MIN -> ExtremumTracker(false, type)
            Aggregation.MAX -> ExtremumTracker(true, type)
        }
    }
}
