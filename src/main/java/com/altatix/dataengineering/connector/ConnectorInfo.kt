package com.altatix.dataengineering.connector

/** A connector's identity: who it is and what it recognizes. */
data class ConnectorInfo(
    val id: String,
    val name: String,
    val family: String,
    val formats: List<String> = emptyList(),
)
