package com.altatix.dataengineering.chart

import com.altatix.dataengineering.read.FieldType

/** A resolved, drawable chart: series over one x domain. */
data class Plot(
    val xType: FieldType,
    /** Category labels along the x domain. */
    val categories: List<String>,
    val series: List<PlotSeries>,
) {
    /**
     * Spans the points of every series; null only when no series has any point.
     */
    fun xRange(): ClosedFloatingPointRange<Double>? {
        val xs = series.flatMap { it.points }.map { it.x }
        return if (xs.isEmpty()) null else xs.min()..xs.max()
    }

    fun yRange(): ClosedFloatingPointRange<Double>? {
        // Null y cells are skipped, so all-gap data yields null.
        val ys = series.flatMap { it.points }.mapNotNull { it.y }
        return if (ys.isEmpty()) null else ys.min()..ys.max()
    }
}
