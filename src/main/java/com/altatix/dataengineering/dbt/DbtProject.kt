/*
 * Describes a dbt project location and derives its project file, manifest and catalog paths on
 * each access.
 */
package com.altatix.dataengineering.dbt

import java.nio.file.Path

data class DbtProject(val folder: Path, val name: String, val target: Path) {
    val file: Path get() = folder.resolve("dbt_project.yml")
    val manifest: Path get() = target.resolve("manifest.json")
    val catalog: Path get() = target.resolve("catalog.json")
}
