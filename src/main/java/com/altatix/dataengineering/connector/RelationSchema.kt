package com.altatix.dataengineering.connector

/**
 * The schema of one relation. [sampled] and [sampleSize] tell whether [fields] came from a sample of records.
 */
data class RelationSchema(
    val relation: RelationRef,
    val fields: List<RelationField>,
    val sampled: Boolean = false,
    val sampleSize: Int? = null,
) {
    /** Look up a field by [name], or null. */
    fun field(name: String): RelationField? = fields.firstOrNull { it.name == name }
}
