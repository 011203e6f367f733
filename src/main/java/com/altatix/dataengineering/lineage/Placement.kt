package com.altatix.dataengineering.lineage

/**
 * One node's position: its [layer], its [order] within that layer, and its [x]/[y] coordinates.
 */
data class Placement(
    val id: String,
    val layer: Int,
    val order: Int,
    val x: Double,
    val y: Double,
)
