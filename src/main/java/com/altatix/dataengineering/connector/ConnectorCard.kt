package com.altatix.dataengineering.connector

/** A connector card: who it is and what it can serve. */
data class ConnectorCard(val info: ConnectorInfo, val capabilities: Set<Capability>)
