/*
 * Checks the catalog, lineage, impact and diff of a Workspace built from the shared test
 * workspace. The expectations depend on the exact assets, edges and fields of that workspace's
 * manifest and files. Tests that change the manifest first copy the workspace into a temp dir with
 * copyWorkspace, so the shared copy is only ever read. impactOf is also driven directly with a
 * small hand-made graph to cover cycles.
 */
package com.altatix.dataengineering

import app.connector.AssetGraph
import com.altatix.dataengineering.asset.*
import com.altatix.dataengineering.lineage.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.deleteExisting
import kotlin.io.path.readText
import kotlin.io.path.writeText

class CatalogLineageTest {
    private val workspace = Workspace(WORKSPACE)
    private val revenue = "model.shop.revenue"

    /**
     * Returns the ids of the assets a lineage request yields, as a set so their order does not
     * matter.
     */
    private fun ids(request: LineageRequest) = workspace.lineage(request).assets.map { it.id }.toSet()

    @Test
    fun `catalog reads the dbt manifest and catalog and the files`() {
        val catalog = workspace.catalog()
        // Assets and edges come out in a fixed order. The test checks that order by joining their
        // kind and role ids.
        assertEquals("file seed model model test source exposure", catalog.graph.assets.joinToString(" ") { it.kind.id })
        assertEquals("derives derives derives tests consumes", catalog.graph.edges.joinToString(" ") { it.role.id })
        // Every edge is expected to cite the manifest as its artifact evidence.
        assertTrue(catalog.graph.edges.all { it.evidence.kind == EvidenceKind.ARTIFACT && it.evidence.artifact == "shop/target/manifest.json" })
        val model = catalog.graph.node(revenue)!!
        assertEquals(listOf(Field("region", "TEXT"), Field("amount", "NUMERIC", "Sum of orders")), model.fields)
        assertEquals("c2 shop/models/revenue.sql", "${model.fingerprint} ${model.source?.path}")
        assertEquals(listOf("id"), catalog.graph.node("model.shop.stg_orders")!!.fields.map { it.name })
        // Both recognizers ran, and neither gave a diagnostic.
        assertEquals(listOf("files", "dbt") to emptyList<Diagnostic>(), catalog.recognizers to catalog.diagnostics)
    }

    @Test
    fun `a project without a manifest gives a blocking diagnostic and no dbt assets`(@TempDir dir: Path) {
        // Without the manifest, only the file asset remains, and exactly one blocking diagnostic
        // is reported.
        copyWorkspace(dir).resolve("shop/target/manifest.json").deleteExisting()
        val catalog = Workspace(dir).catalog()
        assertEquals(listOf(AssetKind.FILE), catalog.graph.assets.map { it.kind })
        assertTrue(catalog.diagnostics.single().blocking)
    }

    @Test
    fun `lineage follows direction and depth and leaves tests out unless asked`() {
        // Upstream at depth 1 reaches revenue's two direct inputs.
        assertEquals(setOf(revenue, "model.shop.stg_orders", "seed.shop.regions"), ids(LineageRequest(revenue, Direction.fromId("upstream"), 1)))
        assertEquals(setOf(revenue, "exposure.shop.dashboard"), ids(LineageRequest(revenue, Direction.DOWNSTREAM)))
        // Asking for tests adds one test asset to the three upstream assets at depth 1.
        assertEquals(4, ids(LineageRequest(revenue, Direction.UPSTREAM, 1, tests = true)).size)
        // An unrecognized direction id is accepted and still yields five assets at depth 5.
        assertEquals(5, ids(LineageRequest(revenue, Direction.fromId("sideways"), 5)).size)
        val unknown = workspace.lineage(LineageRequest("model.shop.nope"))
        // An unknown focus returns no assets, the full total of 7, and a note naming the id.
        assertEquals("0 7 unknown focus 'model.shop.nope'", "${unknown.assets.size} ${unknown.total} ${unknown.note}")
    }

    @Test
    fun `impact lists direct and transitive assets with paths and boundaries`() {
        val impact = workspace.impact(ImpactRequest(listOf("source.shop.raw.orders")))
        assertEquals(listOf("model.shop.stg_orders"), impact.direct.map { it.id })
        val exposure = impact.transitive.single { it.id == "exposure.shop.dashboard" }
        // The path lists the target of each edge, from the changed source to the exposure.
        assertEquals(listOf("model.shop.stg_orders", revenue, exposure.id), exposure.path.map { it.to })
        // The exposure and the test asset are the only boundaries expected.
        assertEquals(setOf(exposure.id, "test.shop.not_null_revenue_amount"), impact.boundaries.toSet())
    }

    @Test
    fun `impact stops at a cycle and lists it once`() {
        // Edges a→b, b→c, c→b and a→c: b and c form a cycle, and both are direct from a.
        val edges = listOf("a" to "b", "b" to "c", "c" to "b", "a" to "c").map { Edge(it.first, it.second, EdgeRole.DERIVES, Evidence(EvidenceKind.DECLARED)) }
        val impact = impactOf(AssetGraph(emptyList(), edges), listOf("a"))
        // The cycle b, c is reported once. Because both reached assets lie in it, no boundary is
        // listed.
        assertEquals(listOf("b", "c") to listOf(listOf("b", "c")), impact.direct.map { it.id } to impact.cycles)
        assertTrue(impact.boundaries.isEmpty())
    }

    @Test
    fun `diff lists changed and added assets and their impact`(@TempDir dir: Path) {
        val manifest = copyWorkspace(dir).resolve("shop/target/manifest.json")
        // Changes one fingerprint and adds a new model at the front of the nodes map. The copy is
        // then diffed against the untouched workspace.
        manifest.writeText(
            manifest.readText().replace("\"c1\"", "\"c9\"")
                .replace("{\"nodes\": {", "{\"nodes\": {\"model.shop.new\": {\"unique_id\":\"model.shop.new\", \"resource_type\":\"model\"},"),
        )
        val result = Workspace(dir).diff(WORKSPACE.toAbsolutePath())
        val diff = result["diff"] as LineageDiff
        assertEquals(listOf("model.shop.new") to listOf("model.shop.stg_orders"), diff.addedAssets to diff.changedAssets)
        // The changed staging model's direct impact is revenue.
        assertEquals(listOf(revenue), (result["impact"] as Impact).direct.map { it.id })
    }
}
