package com.altatix.dataengineering

import com.altatix.dataengineering.connector.Binding
import tools.jackson.module.kotlin.jacksonObjectMapper
import tools.jackson.module.kotlin.readValue
import java.nio.file.Path
import kotlin.system.exitProcess

private const val USAGE = """usage: java -jar dataengineering.jar <command> ['<request JSON>']
commands:
  connectors                     the connectors and what each can do
  relations '<Binding>'          the relations of a binding
  describe '<DescribeRequest>'   the schema of a relation
  plan '<ReadRequest>'           the native query, params and digest of a read
  read '<ReadRequest>'           the result table of a read
  catalog                        the assets and edges of the workspace
  lineage '<LineageRequest>'     the lineage around a focus
  impact '<ImpactRequest>'       what lies downstream of changed assets
  diff <base folder>             the lineage changes from a base workspace, with their impact"""

/** Runs one command in the working directory's workspace and prints its result as JSON. */
suspend fun main(args: Array<String>) {
    val mapper = jacksonObjectMapper()
    val workspace = Workspace(Path.of("").toAbsolutePath())
    val json = args.getOrElse(1) { "{}" }
    try {
        val result: Any = when (args.firstOrNull()) {
            "connectors" -> workspace.connectors()
            "relations" -> workspace.relations(mapper.readValue<Binding>(json))
            "describe" -> workspace.describe(mapper.readValue<DescribeRequest>(json))
            "plan" -> workspace.plan(mapper.readValue<ReadRequest>(json))
            "read" -> workspace.read(mapper.readValue<ReadRequest>(json))
            "catalog" -> workspace.catalog()
            "lineage" -> workspace.lineage(mapper.readValue<LineageRequest>(json))
            "impact" -> workspace.impact(mapper.readValue<ImpactRequest>(json))
            "diff" -> workspace.diff(Path.of(args.getOrNull(1) ?: throw IllegalArgumentException("diff needs a base folder")))
            else -> {
                System.err.println(USAGE)
                exitProcess(2)
            }
        }
        println(result as? String ?: mapper.writerWithDefaultPrettyPrinter().writeValueAsString(result))
    } catch (e: Exception) {
        System.err.println("error: ${e.message}")
        exitProcess(1)
    }
}
