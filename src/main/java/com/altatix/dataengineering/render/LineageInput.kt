package com.altatix.dataengineering.render

import app.connector.AssetGraph

/** A lineage graph with an optional focus node, a title and an optional note. */
data class LineageInput(val graph: AssetGraph, val focus: String?, val title: String, val note: String? = null)
