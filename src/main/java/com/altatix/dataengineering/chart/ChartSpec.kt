package com.altatix.dataengineering.chart

/**
 * A field-aware chart description: the kind of view, an [Encoding] for each axis and the optional
 * series, and how missing cells are treated.
 */
data class ChartSpec(
    val version: Int = VERSION,
    val title: String = "",
    val kind: ChartKind = ChartKind.LINE,
    val x: Encoding = Encoding(),
    val y: Encoding = Encoding(),
    val series: Encoding? = null,
    val missing: MissingPolicy = MissingPolicy.GAP,
) {
    /**
     * Every spec built without an explicit version gets this value, so changing it relabels them.
     */
    companion object {
        const val VERSION = 1
    }
}
