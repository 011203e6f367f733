package com.altatix.dataengineering.chart

/**
 * [x] is the numeric x position and [xText] its text form. [y] is the numeric value, if any, and
 * [yText] its text form, if any.
 */
data class PlotPoint(val x: Double, val xText: String, val y: Double?, val yText: String?)
