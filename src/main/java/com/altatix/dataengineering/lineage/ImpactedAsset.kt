/*
 * Pairs an affected asset id with a distance and the edges leading to it.
 */
package com.altatix.dataengineering.lineage

import com.altatix.dataengineering.asset.Edge

data class ImpactedAsset(val id: String, val distance: Int, val path: List<Edge>)
