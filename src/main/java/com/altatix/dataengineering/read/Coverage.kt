/*
 * Three coverage levels, each serialized by Jackson as its id string.
 */
package com.altatix.dataengineering.read

import com.fasterxml.jackson.annotation.JsonValue

enum class Coverage(
    @get:JsonValue val id: String,
) {
    COMPLETE("complete"),
    SAMPLE("sample"),
    PARTIAL("partial"),
}
