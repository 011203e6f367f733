package com.altatix.dataengineering

import com.altatix.dataengineering.chart.ChartSpec

/** The render request: a [read] plus the chart [spec] to apply to it. */
public data class VisualizeRequest(
  val read: ReadRequest = ReadRequest(),
  val spec: ChartSpec = ChartSpec(),
)
