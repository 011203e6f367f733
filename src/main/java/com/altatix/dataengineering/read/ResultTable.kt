package com.altatix.dataengineering.read

/**
 * The result of a read. Rows are strings aligned to [fields]. [coverage] records the covered
 * range; [source] and [native] name where the table came from and the native query that
 * produced it. [observedAt] is the time the result was observed.
 */
data class ResultTable(
    val fields: List<ResultField>,
    val rows: List<List<String>>,
    val coverage: Coverage,
    val source: String,
    val native: String,
    val observedAt: Long,
    val note: String? = null,
) {
    /** The column index holding [name], or -1 if no such column. */
    fun column(name: String): Int = fields.indexOfFirst { it.name == name }
}
