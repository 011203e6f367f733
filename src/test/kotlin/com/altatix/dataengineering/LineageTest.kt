package com.altatix.dataengineering

import app.connector.AssetGraph
import com.altatix.dataengineering.asset.Edge
import com.altatix.dataengineering.asset.EdgeRole
import com.altatix.dataengineering.asset.Evidence
import com.altatix.dataengineering.asset.EvidenceKind
import com.altatix.dataengineering.lineage.Direction
import com.altatix.dataengineering.lineage.Impact
import com.altatix.dataengineering.lineage.LineageDiff
import com.altatix.dataengineering.lineage.impactOf
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText

class LineageTest {
    private val workspace = Workspace(WORKSPACE)
    private val revenue = "model.shop.revenue"

    private fun ids(request: LineageRequest) = workspace.lineage(request).assets.map { it.id }.toSet()

    @Test
    fun `lineage follows direction and depth and leaves tests out unless asked`() {
        assertEquals(setOf(revenue, "model.shop.stg_orders", "seed.shop.regions"), ids(LineageRequest(revenue, Direction.UPSTREAM, 1)))
        assertEquals(setOf(revenue, "exposure.shop.dashboard"), ids(LineageRequest(revenue, Direction.DOWNSTREAM)))
        assertEquals(setOf(revenue, "exposure.shop.dashboard", "test.shop.not_null_revenue_amount"), ids(LineageRequest(revenue, Direction.DOWNSTREAM, tests = true)))
        assertEquals(5, ids(LineageRequest(revenue, Direction.fromId("sideways"), 5)).size)
        val unknown = workspace.lineage(LineageRequest("model.shop.nope"))
        assertEquals(0 to 7, unknown.assets.size to unknown.total)
        assertEquals("unknown focus 'model.shop.nope'", unknown.note)
    }

    @Test
    fun `impact lists direct and transitive assets with paths and boundaries`() {
        val impact = workspace.impact(ImpactRequest(listOf("source.shop.raw.orders")))
        assertEquals(listOf("model.shop.stg_orders"), impact.direct.map { it.id })
        val transitive = impact.transitive.associateBy { it.id }
        assertEquals(listOf("model.shop.stg_orders", revenue), transitive.getValue("exposure.shop.dashboard").path.map { it.to }.dropLast(1))
        assertEquals(setOf("exposure.shop.dashboard", "test.shop.not_null_revenue_amount"), impact.boundaries.toSet())
    }

    @Test
    fun `impact stops at a cycle and lists it once`() {
        val edge = { from: String, to: String -> Edge(from, to, EdgeRole.DERIVES, Evidence(EvidenceKind.DECLARED)) }
        val graph = AssetGraph(emptyList(), listOf(edge("a", "b"), edge("b", "c"), edge("c", "b"), edge("a", "c")))
        val impact = impactOf(graph, listOf("a"))
        assertEquals(listOf("b", "c"), impact.direct.map { it.id })
        assertEquals(listOf(listOf("b", "c")), impact.cycles)
        assertEquals(emptyList<String>(), impact.boundaries)
    }

    @Test
    fun `diff lists changed and added assets and their impact`(@TempDir dir: Path) {
        val manifest = copyWorkspace(dir).resolve("shop/target/manifest.json")
        manifest.writeText(
            manifest.readText().replace("\"checksum\": \"c1\"", "\"checksum\": \"c9\"").replace(
                "{\"nodes\": {",
                "{\"nodes\": {\"model.shop.extra\": {\"unique_id\": \"model.shop.extra\", \"resource_type\": \"model\", \"name\": \"extra\", \"package_name\": \"shop\"},",
            ),
        )
        val result = Workspace(dir).diff(WORKSPACE.toAbsolutePath())
        val diff = result["diff"] as LineageDiff
        assertEquals(listOf("model.shop.extra") to listOf("model.shop.stg_orders"), diff.addedAssets to diff.changedAssets)
        val impact = result["impact"] as Impact
        assertEquals(listOf(revenue), impact.direct.map { it.id })
    }
}
