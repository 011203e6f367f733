package com.altatix.dataengineering.read

/**
 * One aggregated output column of an [AggregateQuery]. [field] may be null. [output] is the
 * column name of the result.
 */
data class Measure(
    val aggregation: Aggregation = Aggregation.COUNT,
    val field: String? = null,
    val alias: String? = null,
) {
    /** The result column name: the alias, else `<aggregation>_<field>`, else the aggregation id. */
    fun output(): String = alias ?: field?.let { "${aggregation.id}_$it" } ?: aggregation.id
}
