package com.altatix.dataengineering

import app.connector.AssetGraph
import com.altatix.dataengineering.asset.Asset
import com.altatix.dataengineering.asset.Diagnostic

public data class Catalog(
  val graph: AssetGraph,
  val diagnostics: List<Diagnostic>,
  val recognizers: List<String>,
) {
  /** A deterministic relative size estimate of the graph's assets and edges. */
  public fun weight(): Long {
    // Each asset weighs 400, plus 120 per field, plus 2 per description char; 3 fields and 10
    // chars give 780.
    val assetWeight = graph.assets.sumOf { 400L + it.fields.size * 120L + (it.description?.length ?: 0) * 2L }
    return assetWeight + graph.edges.size * 240L
  }
}
