/*
 * Lists the thirteen kinds an asset can have, each paired with a lowercase id string.
 */
package com.altatix.dataengineering.asset

import com.fasterxml.jackson.annotation.JsonValue

enum class AssetKind(
    @get:JsonValue
    val id: String,
) {
    MODEL("model"),
    SOURCE("source"),
    SEED("seed"),
    SNAPSHOT("snapshot"),
    TEST("test"),
    EXPOSURE("exposure"),
    METRIC("metric"),
    TABLE("table"),
    VIEW("view"),
    FILE("file"),
    TOPIC("topic"),
    JOB("job"),
    UNRESOLVED("unresolved"),
}
