package com.altatix.dataengineering

import com.altatix.dataengineering.lineage.Direction

/** A lineage query: focus, direction, depth and whether tests are included. */
public data class LineageRequest(
  val focus: String? = null,
  val direction: Direction = Direction.BOTH,
  val depth: Int = 2,
  val tests: Boolean = false,
)
