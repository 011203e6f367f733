/*
 * Turns an aggregate query into a one-sentence description, adding clauses for filters, columns,
 * groupings, measures and limit only when present. Filter values appear as ? marks, and
 * collectValues returns the values to pair with them.
 */
package app.connector

import com.altatix.dataengineering.read.AggregateQuery
import com.altatix.dataengineering.read.Dimension
import com.altatix.dataengineering.read.Filter
import com.altatix.dataengineering.read.Measure

/** Plain-language description of an [AggregateQuery] and the values its filters bind. */
internal object QueryDescriber {
    fun describe(query: AggregateQuery, source: String, kind: String): String = buildString {
        append("Scan ").append(source).append(" (").append(kind).append(")")
        // Filters are joined with "and", e.g. "keep rows where a ? and b in (?, ?)".
        if (query.filters.isNotEmpty()) append(", keep rows where ").append(query.filters.joinToString(" and ", transform = ::formatFilter))
        if (query.columns.isNotEmpty()) append(", show ").append(query.columns.joinToString())
        if (query.dimensions.isNotEmpty()) append(", group by ").append(query.dimensions.joinToString(transform = ::formatDimension))
        if (query.measures.isNotEmpty()) append(", compute ").append(query.measures.joinToString(transform = ::formatMeasure))
        // The limit counts rows when plain columns are shown, otherwise groups.
        query.limit?.let { append(", first ").append(it).append(if (query.columns.isNotEmpty()) " rows" else " groups") }
        append('.')
    }

    /**
     * Values are flattened in filter order, then value order, matching the left-to-right order of
     * the ? marks for filters whose marks equal their value count.
     */
    fun collectValues(query: AggregateQuery): List<String> = buildList {
        query.filters.forEach { addAll(it.values) }
    }

    /**
     * Operator arity picks the form: none shows no mark, one shows a single ?, and more show one ?
     * per value inside "in (...)".
     */
    private fun formatFilter(filter: Filter): String = when (filter.op.arity) {
        0 -> "${filter.field} ${filter.op.id}"
        1 -> "${filter.field} ${filter.op.id} ?"
        else -> "${filter.field} in (" + filter.values.joinToString(transform = ::placeholder) + ")"
    }

    /**
     * A bucketed dimension shows as the bucket id wrapping the field; otherwise just the field.
     */
    private fun formatDimension(dimension: Dimension): String =
        dimension.bucket?.let { bucket -> "${bucket.id}(${dimension.field})" } ?: dimension.field

    /**
     * A measure without a field renders with "*" as its argument.
     */
    private fun formatMeasure(measure: Measure): String =
        "${measure.aggregation.id}(${measure.field ?: "*"})"

    /** Each bound value is shown as a `?` placeholder. */
    private fun placeholder(@Suppress("UNUSED_PARAMETER") value: String): String = "?"
}
