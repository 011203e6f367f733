package com.altatix.dataengineering.read

import com.altatix.dataengineering.connector.Binding

/**
 * A compiled read: the [binding] and [query] it was built from, the backend-native [native]
 * query with its [params], the result schema [fields], and a [digest] of the query.
 */
data class PreparedRead(
    val binding: Binding,
    val query: AggregateQuery,
    val native: String,
    val params: List<String>,
    val fields: List<ResultField>,
    val digest: String,
)
