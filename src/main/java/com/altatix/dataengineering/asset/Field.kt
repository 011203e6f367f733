/*
 * Holds one entry of an asset's field list; type and description may be null.
 */
package com.altatix.dataengineering.asset

data class Field(
    val name: String,
    val type: String? = null,
    val description: String? = null,
)
