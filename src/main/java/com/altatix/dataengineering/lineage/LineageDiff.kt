package com.altatix.dataengineering.lineage

import com.altatix.dataengineering.asset.Edge
import app.connector.AssetGraph

data class LineageDiff(
    val addedAssets: List<String>,
    val removedAssets: List<String>,
    val changedAssets: List<String>,
    val addedEdges: List<Edge>,
    val removedEdges: List<Edge>,
) {
    /** Added and changed assets plus the targets of added and removed edges, sorted and kept only if present in [head]. */
    fun seeds(head: AssetGraph): Set<String> {
        // Removed assets are left out, and only edge targets are seeded, never sources.
        val all = addedAssets + changedAssets +
            addedEdges.map { it.to } + removedEdges.map { it.to }
        // The sorted set removes duplicates and fixes order; ids missing from head are dropped.
        return all.filterTo(sortedSetOf<String>()) { head.node(it) != null }
    }

    companion object
}
