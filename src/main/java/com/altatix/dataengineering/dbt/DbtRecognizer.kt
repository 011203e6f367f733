/*
 * Finds dbt projects in the workspace and turns the manifest that dbt writes into assets,
 * dependency edges and diagnostics. listFiles supplies the project files. recognize reads each
 * project's settings, then its manifest, and optionally its catalog for column types. Edges run
 * from each dependency to the node that depends on it, carrying a role. Paths in spans, evidence
 * and diagnostics are made relative to the workspace root.
 */
package com.altatix.dataengineering.dbt

import app.connector.FileRecognizer
import com.altatix.dataengineering.asset.Asset
import com.altatix.dataengineering.asset.AssetKind
import com.altatix.dataengineering.asset.Diagnostic
import com.altatix.dataengineering.asset.Edge
import com.altatix.dataengineering.asset.EdgeRole
import com.altatix.dataengineering.asset.Evidence
import com.altatix.dataengineering.asset.EvidenceKind
import com.altatix.dataengineering.asset.Field
import com.altatix.dataengineering.asset.SourceSpan
import com.altatix.dataengineering.connector.ConnectorInfo
import com.altatix.dataengineering.connector.Recognition
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper
import tools.jackson.dataformat.yaml.YAMLMapper
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.name

/** Recognizes dbt projects under [root] and reads their assets and edges from the manifest. */
class DbtRecognizer(private val root: Path) : FileRecognizer {
    /**
     * One mapper is reused for the manifest and the catalog of every project.
     */
    private val json = JsonMapper()

    override fun getInfo() = ConnectorInfo("dbt", "dbt", "dbt", listOf("dbt_project.yml"))

    /**
     * A dbt_project.yml directly under the root has no parent path, so the null-safe check passes
     * and it is kept. Deeper ones are skipped when any folder between is hidden, target or
     * dbt_packages.
     */
    override fun listFiles(root: Path): List<Path> = Files.walk(root).use { paths ->
        paths.filter { path ->
            path.name == "dbt_project.yml" &&
                root.relativize(path).parent?.none { it.name.startsWith(".") || it.name == "target" || it.name == "dbt_packages" } != false
        }.sorted().toList()
    }

    override fun recognize(file: Path): Recognition {
        val yaml = YAMLMapper().readTree(file)
        val folder = file.toAbsolutePath().parent
        // The target folder defaults to "target" next to the project file when target-path is not
        // set.
        val project = DbtProject(folder, yaml.text("name").orEmpty(), folder.resolve(yaml.text("target-path") ?: "target"))
        // Without a manifest, the project yields no assets and one blocking diagnostic.
        if (!project.manifest.exists()) {
            return Recognition(info.id, emptyList(), emptyList(), listOf(Diagnostic("no manifest.json: run dbt compile", relative(project.manifest), blocking = true)))
        }
        val manifest = json.readTree(project.manifest)
        val catalog = if (project.catalog.exists()) json.readTree(project.catalog) else null
        // A missing catalog is only a non-blocking note, and fields then come from the manifest.
        val diagnostics = if (catalog == null) listOf(Diagnostic("no catalog.json: fields come from the manifest", relative(project.catalog))) else emptyList()
        // Manifest nodes are kept only for the four resource types, while every source, exposure
        // and metric is taken.
        val nodes = manifest.path("nodes").values().filter { it.text("resource_type") in setOf("model", "seed", "snapshot", "test") } +
            listOf("sources", "exposures", "metrics").flatMap { manifest.path(it).values() }
        val assets = nodes.map { node ->
            val id = node.text("unique_id")!!
            val type = node.text("resource_type")
            // Catalog columns are looked up under "sources" for sources and "nodes" for everything
            // else, keyed by the node's unique_id.
            val columns = catalog?.path(if (type == "source") "sources" else "nodes")?.path(id)?.path("columns")?.values()
            // The asset kind is the AssetKind whose id equals the resource type; a type with no
            // such kind throws.
            Asset(
                id, AssetKind.entries.first { it.id == type }, node.text("name").orEmpty(), node.text("package_name").orEmpty(), node.text("description"),
                path(project, node)?.let { SourceSpan(it) }, node.text("relation_name"),
                if (!columns.isNullOrEmpty()) columns.map { Field(it.text("name")!!, it.text("type"), it.text("comment")) }
                else node.path("columns").values().map { Field(it.text("name")!!, it.text("data_type"), it.text("description")) },
                fingerprint = node.path("checksum").text("checksum"),
            )
        }
        val edges = nodes.flatMap { node ->
            val role = mapOf("test" to EdgeRole.TESTS, "exposure" to EdgeRole.CONSUMES)[node.text("resource_type")] ?: EdgeRole.DERIVES
            val evidence = Evidence(EvidenceKind.ARTIFACT, path = path(project, node), artifact = relative(project.manifest))
            // Each dependency becomes an edge from that dependency to this node, so edges point
            // downstream.
            node.path("depends_on").path("nodes").values().map { Edge(it.asString(), node.text("unique_id")!!, role, evidence) }
        }
        return Recognition(info.id, assets, edges, diagnostics)
    }

    /**
     * Returns the named child as a string, or null, so absent keys become null.
     */
    private fun JsonNode.text(name: String): String? = path(name).stringValue(null)

    /** The node's original file path, relative to the workspace. */
    private fun path(project: DbtProject, node: JsonNode): String? =
        node.text("original_file_path")?.let { relative(project.folder.resolve(it)) }

    /**
     * Paths are relative to the workspace root, not to the dbt project folder.
     */
    private fun relative(path: Path) = root.relativize(path).toString()
}
