package com.altatix.dataengineering.asset

/**
 * A message about extraction, optionally tied to a path and marked as blocking.
 */
data class Diagnostic(
    val message: String,
    val path: String? = null,
    val blocking: Boolean = false,
)
