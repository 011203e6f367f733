package com.altatix.dataengineering.sqlsource

/** A gateway result: its columns (name → type), its rows, and whether more rows remain. */
data class GatewayRows(val columns: List<Pair<String, String>>, val rows: List<List<String>>, val more: Boolean)
