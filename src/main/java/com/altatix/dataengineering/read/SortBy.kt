package com.altatix.dataengineering.read

/** A sort by an output column, ascending by default. */
data class SortBy(
    val column: String = "",
    val descending: Boolean = false,
)
