package com.altatix.dataengineering

import com.altatix.dataengineering.asset.AssetKind
import com.altatix.dataengineering.asset.EdgeRole
import com.altatix.dataengineering.asset.EvidenceKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.deleteExisting

class CatalogTest {
    @Test
    fun `catalog reads the dbt manifest and catalog and the files`() {
        val catalog = Workspace(WORKSPACE).catalog()
        val kinds = catalog.graph.assets.associate { it.id to it.kind }
        assertEquals(AssetKind.SOURCE, kinds["source.shop.raw.orders"])
        assertEquals(AssetKind.SEED, kinds["seed.shop.regions"])
        assertEquals(AssetKind.TEST, kinds["test.shop.not_null_revenue_amount"])
        assertEquals(AssetKind.EXPOSURE, kinds["exposure.shop.dashboard"])
        assertEquals(AssetKind.FILE, kinds["file:shop/seeds/regions.csv"])
        val roles = catalog.graph.edges.associate { "${it.from}>${it.to}" to it.role }
        assertEquals(EdgeRole.DERIVES, roles["source.shop.raw.orders>model.shop.stg_orders"])
        assertEquals(EdgeRole.TESTS, roles["model.shop.revenue>test.shop.not_null_revenue_amount"])
        assertEquals(EdgeRole.CONSUMES, roles["model.shop.revenue>exposure.shop.dashboard"])
        assertTrue(catalog.graph.edges.all { it.evidence.kind == EvidenceKind.ARTIFACT && it.evidence.artifact == "shop/target/manifest.json" })
        val revenue = catalog.graph.node("model.shop.revenue")!!
        assertEquals(listOf("region" to "TEXT", "amount" to "NUMERIC"), revenue.fields.map { it.name to it.type })
        assertEquals("c2" to "shop/models/revenue.sql", revenue.fingerprint to revenue.source?.path)
        assertEquals(listOf("id"), catalog.graph.node("model.shop.stg_orders")!!.fields.map { it.name })
        assertEquals(listOf("files", "dbt"), catalog.recognizers)
        assertEquals(emptyList<Any>(), catalog.diagnostics)
    }

    @Test
    fun `a project without a manifest gives a blocking diagnostic and no dbt assets`(@TempDir dir: Path) {
        copyWorkspace(dir).resolve("shop/target/manifest.json").deleteExisting()
        val catalog = Workspace(dir).catalog()
        assertEquals(listOf(AssetKind.FILE), catalog.graph.assets.map { it.kind })
        assertTrue(catalog.diagnostics.single().blocking)
    }
}
