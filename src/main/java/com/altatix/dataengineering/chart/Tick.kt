package com.altatix.dataengineering.chart

/** One axis tick: a position on the numeric axis and its label. */
data class Tick(val value: Double, val label: String)
