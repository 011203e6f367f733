package com.altatix.dataengineering.asset

/**
 * A directional relationship between two asset ids with explicit evidence.
 */
data class Edge(
    val from: String,
    val to: String,
    val role: EdgeRole,
    val evidence: Evidence,
) {
    // from, to and role id joined with NUL separators
    fun key(): String = "$from\u0000$to\u0000${role.id}"
}
