package com.altatix.dataengineering.read

/**
 * One group-by column, optionally with a time [bucket].
 */
data class Dimension(
    val field: String = "",
    val bucket: TimeBucket? = null,
    val alias: String? = null,
) {
    /** The result column name: [alias] if given, else `<field>_<bucket>` when bucketed, else [field]. */
    fun output(): String = alias ?: bucket?.let { "${field}_${it.id}" } ?: field
}
