/*
 * Groups named points; Plot merges every series' points for its ranges.
 */
package com.altatix.dataengineering.chart

/**
 * Points with null y still widen Plot.xRange but not yRange.
 */
data class PlotSeries(val name: String, val points: List<PlotPoint>)
