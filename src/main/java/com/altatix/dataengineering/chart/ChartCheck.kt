package com.altatix.dataengineering.chart

/** Result of checking a chart: blocking problems and non-blocking notes. */
data class ChartCheck(
    /** Blocking findings — non-empty means the chart cannot be drawn. */
    val problems: List<String>,
    /** Non-blocking notes. */
    val notes: List<String>,
) {
    /**
     * Notes never block drawing; only an empty problems list counts.
     */
    val drawable: Boolean get() = problems.isEmpty()
}
