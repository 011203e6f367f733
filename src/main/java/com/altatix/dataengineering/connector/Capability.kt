package com.altatix.dataengineering.connector

import app.connector.FileRecognizer
import app.connector.InfoProvider
import app.connector.QueryPlanner
import app.connector.RelationCatalog
import com.fasterxml.jackson.annotation.JsonValue

/**
 * A verb a connector can serve, derived from which `InfoProvider` facets it implements.
 * The wire value is [id].
 */
enum class Capability(@get:JsonValue val id: String) {
    /** Served by a `FileRecognizer`. */
    RECOGNIZE("recognize"),

    /** Served by a `RelationCatalog`. */
    BROWSE("browse"),

    /** Served by a `QueryPlanner`. */
    READ("read");

    companion object {
        /** The capabilities a [provider] advertises, by which facets it implements. */
        fun capabilitiesOf(provider: InfoProvider): Set<Capability> =
            buildSet {
                // Each check stands alone rather than as else-if, so a provider implementing
                // several facets gets every matching capability, and one implementing none gets an
                // empty set.
                if (provider is FileRecognizer) add(RECOGNIZE)
                if (provider is RelationCatalog) add(BROWSE)
                if (provider is QueryPlanner) add(READ)
            }
    }
}
