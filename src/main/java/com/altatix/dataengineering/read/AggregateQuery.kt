/*
 * Bundles one aggregate read request: the relation, group-by dimensions, measures, filters, sort
 * keys, columns and optional limit, all defaulted.
 */
package com.altatix.dataengineering.read

import com.altatix.dataengineering.connector.RelationRef

data class AggregateQuery(
    val relation: RelationRef = RelationRef(),
    val dimensions: List<Dimension> = emptyList(),
    val measures: List<Measure> = emptyList(),
    val filters: List<Filter> = emptyList(),
    val limit: Int? = null,
    val order: List<SortBy> = emptyList(),
    val columns: List<String> = emptyList(),
)
