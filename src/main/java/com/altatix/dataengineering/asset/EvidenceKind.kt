/*
 * Lists the three evidence kinds; Jackson serializes each as its lowercase id.
 */
package com.altatix.dataengineering.asset

import com.fasterxml.jackson.annotation.JsonValue

enum class EvidenceKind(
    @get:JsonValue
    val id: String,
) {
    DECLARED("declared"),
    ARTIFACT("artifact"),
    OBSERVED("observed"),
}
