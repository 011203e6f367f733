package com.altatix.dataengineering.chart

/**
 * One axis or series binding. [field] names a column; [unit], [label] and [zone] are optional
 * refinements of how that column is read and shown.
 */
data class Encoding(
    val field: String = "",
    val unit: String? = null,
    val label: String? = null,
    val zone: String? = null,
)
