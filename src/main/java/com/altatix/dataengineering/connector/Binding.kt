package com.altatix.dataengineering.connector

/** Binds a [connector] to a [target]. */
data class Binding(
    val connector: String = "",
    val target: String = "",
)
