/*
 * Answers lineage questions over a catalog graph. lineageView trims the graph to the assets a
 * focus reaches within a number of hops in the asked direction, and pulls in the tests of those
 * assets. impactOf walks downstream from changed ids by breadth, recording each reached asset's
 * distance and edge path, then walks by depth to list cycles. between compares two graphs by asset
 * fingerprint and edge key.
 */
package com.altatix.dataengineering.lineage

import app.connector.AssetGraph
import com.altatix.dataengineering.Catalog
import com.altatix.dataengineering.LineageRequest
import com.altatix.dataengineering.LineageView
import com.altatix.dataengineering.asset.AssetKind
import com.altatix.dataengineering.asset.EdgeRole

/** The catalog within `depth` hops of the focus along the direction; all of it without a focus. */
fun lineageView(catalog: Catalog, request: LineageRequest): LineageView {
    val graph = catalog.graph
    // Tests are hidden unless asked for, and edges touching them drop with them on the next line.
    val assets = if (request.tests) graph.assets else graph.assets.filter { it.kind != AssetKind.TEST }
    val ids = assets.map { it.id }.toSet()
    val edges = graph.edges.filter { it.from in ids && it.to in ids }
    // total always counts every catalog asset, including filtered tests, however much is shown.
    val total = graph.assets.size
    val focus = request.focus ?: return LineageView(assets, edges, null, total, catalog.diagnostics)
    // An unknown focus gives an empty view with a note instead of an error.
    if (focus !in ids) return LineageView(emptyList(), emptyList(), focus, total, catalog.diagnostics, "unknown focus '$focus'")
    // Each round follows edges one hop from the frontier, and seen.add keeps only unseen ids, so
    // depth 2 reaches ids at most two edges away and no id is visited twice.
    fun walk(down: Boolean): Set<String> {
        val seen = mutableSetOf(focus)
        var frontier = setOf(focus)
        repeat(request.depth) {
            frontier = edges.filter { (if (down) it.from else it.to) in frontier }.map { if (down) it.to else it.from }.filter(seen::add).toSet()
        }
        return seen
    }
    // UPSTREAM walks only against edges and DOWNSTREAM only along them; any other direction does
    // both.
    val reached = (if (request.direction == Direction.UPSTREAM) emptySet() else walk(true)) +
        (if (request.direction == Direction.DOWNSTREAM) emptySet() else walk(false)) + focus
    // Tests of the assets in view come along, whatever the direction.
    val tested = reached + edges.filter { it.role == EdgeRole.TESTS && it.from in reached }.map { it.to }
    return LineageView(assets.filter { it.id in tested }, edges.filter { it.from in tested && it.to in tested }, focus, total, catalog.diagnostics)
}

/** Breadth-first downstream of the [changed] ids; cycles met are listed once. */
fun impactOf(graph: AssetGraph, changed: List<String>): Impact {
    // Edges are indexed by their source, so an id with no entry has nothing downstream.
    val downstream = graph.edges.groupBy { it.from }
    val found = mutableListOf<ImpactedAsset>()
    // Changed ids start as seen, so they are never listed as impacted, even when a cycle leads
    // back to them.
    val seen = changed.toMutableSet()
    var frontier = changed.map { ImpactedAsset(it, 0, emptyList()) }
    while (frontier.isNotEmpty()) {
        // Breadth-first order gives each asset its shortest distance. Its path is the edges from a
        // changed id, with one more edge per hop.
        frontier = frontier.flatMap { from ->
            downstream[from.id].orEmpty().filter { seen.add(it.to) }.map { ImpactedAsset(it.to, from.distance + 1, from.path + it) }
        }
        found += frontier
    }
    // Cycles are keyed by their member set, so the same loop met from different starting points is
    // listed once.
    val cycles = LinkedHashMap<Set<String>, List<String>>()
    val visited = mutableSetOf<String>()
    fun visit(id: String, stack: List<String>) {
        // Meeting an id already on the stack closes a cycle, made of the stack from that id's
        // first position.
        if (id in stack) {
            val cycle = stack.drop(stack.indexOf(id))
            cycles.putIfAbsent(cycle.toSet(), cycle)
        } else if (visited.add(id)) {
            downstream[id]?.forEach { visit(it.to, stack + id) }
        }
    }
    changed.forEach { visit(it, emptyList()) }
    // Impacted assets are split into direct ones at distance 1 and indirect ones beyond it. Leaves
    // are the reached ids with no outgoing edges.
    return Impact(
        changed, found.filter { it.distance == 1 }, found.filter { it.distance > 1 },
        found.map { it.id }.filter { it !in downstream }, cycles.values.toList(),
    )
}

/** Assets added, removed and changed (fingerprint) by id, edges by key, each sorted. */
fun LineageDiff.Companion.between(base: AssetGraph, head: AssetGraph): LineageDiff {
    // Both maps go by asset id, with a repeated id keeping its last fingerprint.
    val before = base.assets.associate { it.id to it.fingerprint }
    val after = head.assets.associate { it.id to it.fingerprint }
    val (oldEdges, newEdges) = listOf(base, head).map { graph -> graph.edges.associateBy { it.key() } }
    // An asset is changed when it is in both graphs with unequal fingerprints, so null against a
    // value counts as a change. Edges are compared by key and listed in key order.
    return LineageDiff(
        (after.keys - before.keys).sorted(), (before.keys - after.keys).sorted(),
        after.keys.filter { it in before && before[it] != after[it] }.sorted(),
        (newEdges - oldEdges.keys).toSortedMap().values.toList(), (oldEdges - newEdges.keys).toSortedMap().values.toList(),
    )
}
