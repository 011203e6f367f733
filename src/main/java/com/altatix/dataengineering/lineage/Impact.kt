/*
 * Bundles an impact-analysis result, keeping directly affected assets apart from transitively
 * affected ones, plus boundaries and cycles.
 */
package com.altatix.dataengineering.lineage

data class Impact(
    val changed: List<String>,
    val direct: List<ImpactedAsset>,
    val transitive: List<ImpactedAsset>,
    val boundaries: List<String>,
    val cycles: List<List<String>>,
)
