package com.altatix.dataengineering

import com.altatix.dataengineering.asset.Asset
import com.altatix.dataengineering.asset.Diagnostic
import com.altatix.dataengineering.asset.Edge

/** A sub-graph plus the catalog diagnostics that go with it. */
public data class LineageView(
  val assets: List<Asset>,
  val edges: List<Edge>,
  val focus: String?,
  val total: Int,
  val diagnostics: List<Diagnostic>,
  val note: String? = null,
)
