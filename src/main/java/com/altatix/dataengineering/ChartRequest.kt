package com.altatix.dataengineering

import com.altatix.dataengineering.chart.ChartSpec
import com.altatix.dataengineering.read.ResultTable

/** The chart spec plus the table to draw. */
public data class ChartRequest(
  val spec: ChartSpec = ChartSpec(),
  val table: ResultTable,
)
