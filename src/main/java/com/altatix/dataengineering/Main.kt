/*
 * Runs one command line as a single call on a Workspace rooted at the current directory. The first
 * argument picks the method. The second is parsed from JSON into that method's request type,
 * except for diff, which takes it as a folder path. A string result, such as an SVG, is printed as
 * it is, and anything else is printed as pretty JSON. A bad command exits with 2, and any failure
 * prints its message and exits with 1.
 */
package com.altatix.dataengineering

import tools.jackson.module.kotlin.jacksonObjectMapper
import tools.jackson.module.kotlin.readValue
import java.nio.file.Path
import kotlin.system.exitProcess

private const val USAGE = """usage: java -jar dataengineering.jar <command> ['<request JSON>']
commands: connectors, relations, describe, plan, read, catalog, lineage, impact, diff <base folder>,
draw, chart, visualize"""

/** Runs one command in the working directory and prints JSON or SVG. */
suspend fun main(args: Array<String>) {
    val mapper = jacksonObjectMapper()
    val workspace = Workspace(Path.of("").toAbsolutePath())
    // A missing request argument becomes an empty JSON object, so the request types decide what
    // defaults apply.
    val json = args.getOrElse(1) { "{}" }
    try {
        // Each readValue call infers its target type from the Workspace method's parameter.
        val result: Any = when (args.firstOrNull()) {
            "connectors" -> workspace.connectors()
            "relations" -> workspace.relations(mapper.readValue(json))
            "describe" -> workspace.describe(mapper.readValue(json))
            "plan" -> workspace.plan(mapper.readValue(json))
            "read" -> workspace.read(mapper.readValue(json))
            "catalog" -> workspace.catalog()
            "lineage" -> workspace.lineage(mapper.readValue(json))
            "impact" -> workspace.impact(mapper.readValue(json))
            "draw" -> workspace.draw(mapper.readValue(json))
            "chart" -> workspace.chart(mapper.readValue(json))
            "visualize" -> workspace.visualize(mapper.readValue(json))
            "diff" -> workspace.diff(Path.of(requireNotNull(args.getOrNull(1)) { "diff needs a base folder" }))
            else -> {
                // An unknown or missing command ends the process with status 2.
                System.err.println(USAGE)
                exitProcess(2)
            }
        }
        // Only String results skip JSON, which is how draw, chart and visualize print raw markup.
        println(result as? String ?: mapper.writerWithDefaultPrettyPrinter().writeValueAsString(result))
    } catch (e: Exception) {
        // Every exception, including failed require checks, ends the process with status 1.
        System.err.println("error: ${e.message}")
        exitProcess(1)
    }
}
