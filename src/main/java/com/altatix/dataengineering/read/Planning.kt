/*
 * Prepares the parts of a read that do not depend on a connector: filling in columns for a bare
 * query, typing its result fields against a schema, and hashing the plan into a digest.
 * resultFields also validates the query, throwing for unknown fields or sort columns before
 * anything runs. Its field order, columns then dimensions then measures, is the order in which
 * executeRead builds each row.
 */
package com.altatix.dataengineering.read

import com.altatix.dataengineering.connector.Binding
import com.altatix.dataengineering.connector.RelationSchema
import java.security.MessageDigest

/** With no columns, dimensions or measures, every field is read as a column. */
fun AggregateQuery.withAllColumns(schema: RelationSchema): AggregateQuery =
    if (columns.isEmpty() && dimensions.isEmpty() && measures.isEmpty()) copy(columns = schema.fields.map { it.name }) else this

/** Result fields: columns, dimensions, measures; a field or sort column the schema lacks is an error. */
fun resultFields(query: AggregateQuery, schema: RelationSchema): List<ResultField> {
    // A name missing from the schema throws here, with the relation in the message.
    fun kind(name: String) = requireNotNull(schema.field(name)) { "unknown field '$name' in ${schema.relation.label()}" }.kind
    // Filter fields do not appear in the result but are checked all the same.
    query.filters.forEach { kind(it.field) }
    val fields = query.columns.map { ResultField(it, kind(it)) } +
        query.dimensions.map { dim -> ResultField(dim.output(), kind(dim.field).let { if (dim.bucket != null) FieldType.TIME else it }) } +
        query.measures.map { measure ->
            val type = measure.field?.let(::kind)
            // MIN and MAX keep the field's kind. Every other aggregation, and a measure without a
            // field, yields NUMBER.
            val keepsKind = measure.aggregation == Aggregation.MIN || measure.aggregation == Aggregation.MAX
            ResultField(measure.output(), if (keepsKind && type != null) type else FieldType.NUMBER)
        }
    // Sort columns must be result names, such as a measure's output name, not source field names.
    query.order.forEach { sort ->
        require(fields.any { it.name == sort.column }) { "unknown sort column '${sort.column}'" }
    }
    return fields
}

/** SHA-256 hex of the connector, target, native query and params. */
fun readDigest(binding: Binding, native: String, params: List<String>): String =
    sha256((listOf(binding.connector, binding.target, native) + params).joinToString("\u0000").toByteArray())

/**
 * Produces 64 lowercase hex digits, two per byte. readDigest joins its parts with a NUL byte
 * first, so ("ab", "c") and ("a", "bc") hash differently.
 */
fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
