package com.altatix.dataengineering.read

/** One condition: [field], [op] and its [values]. */
data class Filter(
    val field: String = "",
    val op: FilterOp = FilterOp.EQ,
    val values: List<String> = emptyList(),
)
