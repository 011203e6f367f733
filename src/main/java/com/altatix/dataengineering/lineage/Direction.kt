/*
 * Maps lineage traversal directions to the string ids Jackson writes and reads.
 */
package com.altatix.dataengineering.lineage

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class Direction(@get:JsonValue val id: String) {
    UPSTREAM("upstream"),
    DOWNSTREAM("downstream"),
    BOTH("both");

    companion object {
        /**
         * Any unrecognised id, such as "sideways", yields BOTH instead of an error.
         */
        @JsonCreator
        @JvmStatic
        fun fromId(id: String): Direction = entries.firstOrNull { it.id == id } ?: BOTH
    }
}
