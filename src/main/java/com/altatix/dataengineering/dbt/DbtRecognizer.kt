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

/** Recognizes dbt projects under the workspace [root] and reads their assets and edges from the compiled manifest. */
class DbtRecognizer(private val root: Path) : FileRecognizer {
    private val json = JsonMapper()

    override fun getInfo() = ConnectorInfo("dbt", "dbt", "dbt", listOf("dbt_project.yml"))

    override fun listFiles(root: Path): List<Path> = Files.walk(root).use { paths ->
        paths.filter { path ->
            path.name == "dbt_project.yml" &&
                root.relativize(path).parent?.none { it.name.startsWith(".") || it.name == "target" || it.name == "dbt_packages" } != false
        }.sorted().toList()
    }

    override fun recognize(file: Path): Recognition {
        val yaml = YAMLMapper().readTree(file)
        val folder = file.toAbsolutePath().parent
        val project = DbtProject(folder, yaml.path("name").asString(""), folder.resolve(yaml.path("target-path").asString("target")))
        if (!project.manifest.exists()) {
            return Recognition(info.id, emptyList(), emptyList(), listOf(Diagnostic("no manifest.json: run dbt compile", relative(project.manifest), blocking = true)))
        }
        val manifest = json.readTree(project.manifest)
        val catalog = if (project.catalog.exists()) json.readTree(project.catalog) else null
        val diagnostics = if (catalog == null) listOf(Diagnostic("no catalog.json: fields come from the manifest", relative(project.catalog))) else emptyList()
        val nodes = manifest.path("nodes").values().filter { it.path("resource_type").asString() in NODE_TYPES } +
            listOf("sources", "exposures", "metrics").flatMap { manifest.path(it).values() }
        val assets = nodes.map { node ->
            val id = node.path("unique_id").asString()
            val catalogColumns = catalog?.path(if (node.path("resource_type").asString() == "source") "sources" else "nodes")?.path(id)?.path("columns")?.values()
            val fields = if (!catalogColumns.isNullOrEmpty()) {
                catalogColumns.map { Field(it.path("name").asString(), it.path("type").stringValue(null), it.path("comment").stringValue(null)) }
            } else {
                node.path("columns").values().map { Field(it.path("name").asString(), it.path("data_type").stringValue(null), it.path("description").stringValue(null)) }
            }
            Asset(
                id = id, kind = AssetKind.entries.first { it.id == node.path("resource_type").asString() },
                name = node.path("name").asString(), namespace = node.path("package_name").asString(),
                description = node.path("description").stringValue(null), source = path(project, node)?.let { SourceSpan(it) },
                relation = node.path("relation_name").stringValue(null), fields = fields,
                fingerprint = node.path("checksum").path("checksum").stringValue(null),
            )
        }
        val edges = nodes.flatMap { node ->
            val role = when (node.path("resource_type").asString()) {
                "test" -> EdgeRole.TESTS
                "exposure" -> EdgeRole.CONSUMES
                else -> EdgeRole.DERIVES
            }
            val evidence = Evidence(EvidenceKind.ARTIFACT, path = path(project, node), artifact = relative(project.manifest))
            node.path("depends_on").path("nodes").values().map { Edge(it.asString(), node.path("unique_id").asString(), role, evidence) }
        }
        return Recognition(info.id, assets, edges, diagnostics)
    }

    /** The node's original file path, relative to the workspace. */
    private fun path(project: DbtProject, node: JsonNode): String? =
        node.path("original_file_path").stringValue(null)?.let { relative(project.folder.resolve(it)) }

    private fun relative(path: Path) = root.relativize(path).toString()

    private companion object {
        val NODE_TYPES = setOf("model", "seed", "snapshot", "test")
    }
}
