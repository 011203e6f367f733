/*
 * Holds node placements and canvas dimensions for a lineage diagram, with lookup by id.
 */
package com.altatix.dataengineering.lineage

data class Layout(
    val placements: List<Placement>,
    val width: Double,
    val height: Double,
    val nodeWidth: Double,
    val nodeHeight: Double,
) {
    /**
     * Built on first lookup; if two placements share an id, the later one wins.
     */
    private val byId: Map<String, Placement> by lazy { placements.associateBy { it.id } }
    fun of(id: String): Placement? = byId[id]
}
