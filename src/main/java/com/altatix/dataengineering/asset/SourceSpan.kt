package com.altatix.dataengineering.asset

/**
 * A pointer into a source file, with an optional line.
 */
data class SourceSpan(
    val path: String,
    val line: Int? = null,
)
