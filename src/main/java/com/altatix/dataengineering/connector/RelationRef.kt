package com.altatix.dataengineering.connector

/**
 * A relation of the given [kind], named within an optional [namespace].
 */
data class RelationRef(
    val name: String = "",
    val namespace: String? = null,
    val kind: String = "table",
) {
    /** `namespace.name` when [namespace] is set, else `name`. */
    fun label(): String = listOfNotNull(namespace, name).joinToString(".")
}
