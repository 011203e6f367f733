package com.altatix.dataengineering.read.sql

/**
 * A compiled SQL statement: its `text` and the `params` to bind in order.
 */
data class CompiledSql(val text: String, val params: List<String>)
