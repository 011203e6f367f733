package com.altatix.dataengineering.asset

import com.fasterxml.jackson.annotation.JsonValue

/**
 * Role vocabulary for edges between assets.
 */
enum class EdgeRole(
    @get:JsonValue
    val id: String,
) {
    /**
     * Edge.key() embeds these ids, so renaming one changes every edge key.
     */
    DERIVES("derives"),
    TESTS("tests"),
    CONSUMES("consumes"),
    READS("reads"),
    WRITES("writes"),
}
