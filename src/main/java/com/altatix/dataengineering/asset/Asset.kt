package com.altatix.dataengineering.asset

/**
 * A node derived from source, artifacts, or runtime observations.
 */
data class Asset(
    val id: String,
    val kind: AssetKind,
    val name: String,
    val namespace: String,
    val description: String? = null,
    val source: SourceSpan? = null,
    val relation: String? = null,
    val fields: List<Field> = emptyList(),
    val attributes: Map<String, String> = emptyMap(),
    val fingerprint: String? = null,
)
