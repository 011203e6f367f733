/*
 * Holds a catalog's assets and edges, and finds an asset by id through a map built on first
 * lookup, where a repeated id keeps the last asset.
 */
package app.connector

import com.altatix.dataengineering.asset.Asset
import com.altatix.dataengineering.asset.Edge

/** Assets and the edges between them, with a lookup of an asset by id. */
data class AssetGraph(val assets: List<Asset>, val edges: List<Edge>) {
    private val byId: Map<String, Asset> by lazy { assets.associateBy { it.id } }

    fun node(id: String): Asset? = byId[id]
}
