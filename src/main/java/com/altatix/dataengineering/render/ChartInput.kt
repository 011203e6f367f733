package com.altatix.dataengineering.render

import com.altatix.dataengineering.chart.ChartSpec
import com.altatix.dataengineering.read.ResultTable

/** A chart spec with the result table it draws. */
data class ChartInput(val spec: ChartSpec, val table: ResultTable)
