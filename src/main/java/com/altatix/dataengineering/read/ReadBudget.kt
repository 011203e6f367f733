package com.altatix.dataengineering.read

/**
 * Budget caps on one read: at most [maxRows] rows back, a backend timeout of [timeoutSeconds],
 * and a scan of at most [maxScanRecords] records.
 */
data class ReadBudget(
    val maxRows: Int = 10_000,
    val timeoutSeconds: Int = 30,
    val maxScanRecords: Long = 5_000_000,
)
