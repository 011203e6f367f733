package com.altatix.dataengineering.read

/** One column of a [ResultTable]: the [name], its [FieldType], and an optional [unit]. */
data class ResultField(
    val name: String,
    val type: FieldType,
    val unit: String? = null,
)
