/*
 * Turns an aggregate query into one SQL SELECT text and an ordered list of string parameters. The
 * SELECT list is built from plain columns, then dimensions, then measures, each given an output
 * alias. Filters become AND-joined WHERE predicates whose placeholders are cast according to the
 * schema kind of their field. GROUP BY repeats the column and dimension expressions. Params are
 * added in filter order, which matches the order of the `?` marks in the text, so the two must be
 * bound together.
 */
package com.altatix.dataengineering.read.sql

import com.altatix.dataengineering.connector.RelationSchema
import com.altatix.dataengineering.read.AggregateQuery
import com.altatix.dataengineering.read.Aggregation
import com.altatix.dataengineering.read.FieldType
import com.altatix.dataengineering.read.FilterOp

/** Compiles an [AggregateQuery] to SQL; every filter value travels as a `?` parameter. */
object SqlCompiler {
    fun compile(query: AggregateQuery, schema: RelationSchema): CompiledSql {
        // A bucketed dimension becomes DATE_TRUNC with the bucket's id as the unit. The same
        // expressions are reused for GROUP BY, so SELECT and GROUP BY always agree.
        val dimensions = query.dimensions.map { dim -> dim.bucket?.let { "DATE_TRUNC('${it.id}', ${quote(dim.field)})" } ?: quote(dim.field) }
        val select = query.columns.map { "${quote(it)} AS ${quote(it)}" } +
            dimensions.zip(query.dimensions) { sql, dim -> "$sql AS ${quote(dim.output())}" } +
            query.measures.map { measure ->
                val field = measure.field?.let(::quote)
                // A measure with no field counts rows. COUNT_DISTINCT needs its own form, and
                // every other aggregation uses its id uppercased as the function name, so SUM on n
                // gives SUM("n").
                when {
                    field == null -> "COUNT(*)"
                    measure.aggregation == Aggregation.COUNT_DISTINCT -> "COUNT(DISTINCT $field)"
                    else -> "${measure.aggregation.id.uppercase()}($field)"
                } + " AS " + quote(measure.output())
            }
        val params = mutableListOf<String>()
        val where = query.filters.map { filter ->
            val value = CASTS[schema.field(filter.field)?.kind]?.let { "CAST(? AS $it)" } ?: "?"
            // Values are appended for every op, so an IN with two values adds two params and two
            // placeholders.
            params += filter.values
            quote(filter.field) + " " + when (filter.op) {
                FilterOp.IS_NULL -> "IS NULL"
                FilterOp.NOT_NULL -> "IS NOT NULL"
                FilterOp.IN -> "IN (" + filter.values.joinToString { value } + ")"
                else -> OPERATORS.getValue(filter.op) + " " + value
            }
        }
        val text = buildString {
            append("SELECT ").append(select.joinToString(", "))
            append(" FROM ").append(listOfNotNull(query.relation.namespace, query.relation.name).joinToString(".", transform = ::quote))
            if (where.isNotEmpty()) append(" WHERE ").append(where.joinToString(" AND "))
            val groupBy = query.columns.map(::quote) + dimensions
            // A plain column listing with no measures and no dimensions gets no GROUP BY.
            if (groupBy.isNotEmpty() && (query.measures.isNotEmpty() || query.dimensions.isNotEmpty())) append(" GROUP BY ").append(groupBy.joinToString(", "))
            if (query.order.isNotEmpty()) append(" ORDER BY ").append(query.order.joinToString { quote(it.column) + if (it.descending) " DESC" else "" })
            query.limit?.let { append(" LIMIT ").append(it) }
        }
        return CompiledSql(text, params)
    }

    /**
     * Doubles any embedded double quote, so a"b becomes "a""b".
     */
    private fun quote(identifier: String) = "\"" + identifier.replace("\"", "\"\"") + "\""

    private val CASTS = mapOf(FieldType.NUMBER to "DECIMAL", FieldType.TIME to "TIMESTAMP", FieldType.BOOLEAN to "BOOLEAN")
    private val OPERATORS = mapOf(FilterOp.EQ to "=", FilterOp.NE to "<>", FilterOp.LT to "<", FilterOp.LE to "<=", FilterOp.GT to ">", FilterOp.GE to ">=")
}
