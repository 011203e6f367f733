/*
 * Wires the connectors to the command entry points for one workspace folder. Read requests find
 * the connector named by the binding and check that it has the needed interface before planning or
 * reading. catalog runs every file recognizer over the folder and merges their assets, edges and
 * diagnostics. lineage, impact, diff and draw all build on that catalog. A Workspace keeps no
 * cache, so each call rescans the folder, and diff scans a second workspace for the base.
 */
package com.altatix.dataengineering

import app.connector.AssetGraph
import app.connector.FileConnector
import app.connector.FileRecognizer
import app.connector.InfoProvider
import app.connector.QueryPlanner
import app.connector.RelationCatalog
import com.altatix.dataengineering.asset.Asset
import com.altatix.dataengineering.asset.AssetKind
import com.altatix.dataengineering.connector.Binding
import com.altatix.dataengineering.connector.Capability
import com.altatix.dataengineering.connector.ConnectorCard
import com.altatix.dataengineering.dbt.DbtRecognizer
import com.altatix.dataengineering.lineage.LineageDiff
import com.altatix.dataengineering.lineage.between
import com.altatix.dataengineering.lineage.impactOf
import com.altatix.dataengineering.lineage.lineageView
import com.altatix.dataengineering.read.ResultTable
import com.altatix.dataengineering.render.ChartInput
import com.altatix.dataengineering.render.ChartSvg
import com.altatix.dataengineering.render.LineageInput
import com.altatix.dataengineering.render.LineageSvg
import com.altatix.dataengineering.sqlsource.JdbcGateway
import com.altatix.dataengineering.sqlsource.SqlSource
import java.nio.file.Path

/** The jobs of one workspace folder [root], routed to connectors by the binding. */
class Workspace(root: Path) {
    /**
     * Stored absolute so that connectors relativize files against the same root that catalog
     * walks.
     */
    private val root: Path = root.toAbsolutePath()
    /**
     * The list order decides which connector facet picks when two share an id.
     */
    private val connectors: List<InfoProvider> = listOf(FileConnector(this.root), DbtRecognizer(this.root), SqlSource(JdbcGateway()))

    /**
     * Each card pairs a connector's info with the capabilities derived from the interfaces it
     * implements.
     */
    fun connectors() = connectors.map { ConnectorCard(it.info, Capability.capabilitiesOf(it)) }

    suspend fun relations(binding: Binding) = facet<RelationCatalog>(binding, "browse").listRelations(binding)

    suspend fun describe(request: DescribeRequest) =
        facet<RelationCatalog>(request.binding, "browse").describeRelation(request.binding, request.relation)

    /**
     * The schema comes from the planner itself, so the same connector types the query it then
     * prepares.
     */
    suspend fun plan(request: ReadRequest) = facet<QueryPlanner>(request.binding, "read").let { planner ->
        planner.prepareAggregate(request.binding, request.query, planner.describeRelation(request.binding, request.query.relation))
    }

    /** Plans and runs the read; a given digest must match the plan's. */
    suspend fun read(request: ReadRequest): ResultTable {
        // The plan is rebuilt on every read, so the digest check compares a client's earlier
        // digest with the plan for the current request.
        val plan = plan(request)
        // A null digest skips the check. Otherwise a plan whose native text or parameters differ
        // is refused.
        require(request.digest == null || request.digest == plan.digest) { "digest ${request.digest} does not match the plan's ${plan.digest}" }
        return facet<QueryPlanner>(request.binding, "read").executeRead(request.binding, plan, request.budget)
    }

    /** Every recognizer over the workspace, merged; an unknown edge end becomes an UNRESOLVED asset. */
    fun catalog(): Catalog {
        // Only connectors that recognize files take part; the SQL source does not unless it
        // implements FileRecognizer.
        val recognizers = connectors.filterIsInstance<FileRecognizer>()
        val recognitions = recognizers.flatMap { recognizer -> recognizer.listFiles(root).map(recognizer::recognize) }
        // When two recognitions give the same id, the first asset wins, and the same holds for
        // edges with equal keys.
        val assets = recognitions.flatMap { it.assets }.distinctBy { it.id }
        val edges = recognitions.flatMap { it.edges }.distinctBy { it.key() }
        val known = assets.map { it.id }.toSet()
        // Edge ends with no recognized asset become UNRESOLVED placeholders that use the id as
        // their name, so every edge has both ends in the graph.
        val unresolved = edges.flatMap { listOf(it.from, it.to) }.distinct().filter { it !in known }
            .map { Asset(it, AssetKind.UNRESOLVED, it, "") }
        return Catalog(AssetGraph(assets + unresolved, edges), recognitions.flatMap { it.diagnostics }, recognizers.map { it.info.id })
    }

    fun lineage(request: LineageRequest) = lineageView(catalog(), request)

    fun impact(request: ImpactRequest) = impactOf(catalog().graph, request.changed)

    /** The lineage changes from the workspace at [base] to this one, with their impact. */
    fun diff(base: Path): Map<String, Any> {
        val head = catalog().graph
        // Resolving against root keeps a relative base inside the workspace, while an absolute
        // base is used as it is. The base gets its own Workspace and catalog scan.
        val diff = LineageDiff.between(Workspace(root.resolve(base)).catalog().graph, head)
        // Impact is computed on the head graph, starting from the seeds the diff picks there.
        return mapOf("diff" to diff, "impact" to impactOf(head, diff.seeds(head).toList()))
    }

    /**
     * The drawing's title is the focus id, or "lineage" when there is no focus.
     */
    fun draw(request: LineageRequest) = lineage(request).let { view ->
        LineageSvg().format(LineageInput(AssetGraph(view.assets, view.edges), view.focus, view.focus ?: "lineage", view.note))
    }

    fun chart(request: ChartRequest) = ChartSvg().format(ChartInput(request.spec, request.table))

    /**
     * Runs the full read, including the digest check, then charts the resulting table. chart, by
     * contrast, takes a table the client supplies.
     */
    suspend fun visualize(request: VisualizeRequest) = ChartSvg().format(ChartInput(request.spec, read(request.read)))

    /**
     * The connector is matched by the binding's connector id, then cast to the needed interface.
     * The verb appears only in the error message when the cast fails.
     */
    private inline fun <reified T : InfoProvider> facet(binding: Binding, verb: String): T {
        val connector = requireNotNull(connectors.firstOrNull { it.info.id == binding.connector }) { "unknown connector '${binding.connector}'" }
        return requireNotNull(connector as? T) { "connector '${binding.connector}' cannot $verb" }
    }
}
