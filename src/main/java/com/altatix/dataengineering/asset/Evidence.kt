package com.altatix.dataengineering.asset

/**
 * Where an edge came from.
 */
data class Evidence(
    val kind: EvidenceKind,
    val path: String? = null,
    val line: Int? = null,
    val artifact: String? = null,
    val observedAt: String? = null,
)
