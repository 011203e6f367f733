package com.altatix.dataengineering.sqlsource

import app.connector.EngineGateway
import com.altatix.dataengineering.connector.RelationField
import com.altatix.dataengineering.connector.RelationRef
import com.altatix.dataengineering.connector.RelationSchema
import com.altatix.dataengineering.read.FieldType
import com.altatix.dataengineering.read.ReadBudget
import com.altatix.datasource.engine.DatabaseEngine
import java.sql.DatabaseMetaData

/** An [EngineGateway] that opens a [DatabaseEngine] for each call and reads JDBC metadata and rows. */
class JdbcGateway : EngineGateway {
    override suspend fun openEngine(connectionUrl: String) = DatabaseEngine(connectionUrl)

    /** Tables and views outside the system schemas. */
    override suspend fun listRelations(connectionUrl: String): List<RelationRef> = openEngine(connectionUrl).use { engine ->
        engine.connection.metaData.getTables(null, null, "%", arrayOf("TABLE", "BASE TABLE", "VIEW")).use { rs ->
            buildList {
                while (rs.next()) {
                    val schema = rs.getString("TABLE_SCHEM")
                    if (schema?.lowercase() in SYSTEM_SCHEMAS) continue
                    add(RelationRef(rs.getString("TABLE_NAME"), schema, if ("VIEW" in rs.getString("TABLE_TYPE")) "view" else "table"))
                }
            }
        }
    }

    override suspend fun describeRelation(connectionUrl: String, relation: RelationRef): RelationSchema = openEngine(connectionUrl).use { engine ->
        val fields = engine.connection.metaData.getColumns(null, relation.namespace, relation.name, "%").use { rs ->
            buildList {
                while (rs.next()) {
                    val type = rs.getString("TYPE_NAME")
                    add(RelationField(rs.getString("COLUMN_NAME"), type, FieldType.fromSqlType(type), rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls))
                }
            }
        }
        if (fields.isEmpty()) throw IllegalArgumentException("unknown relation '${relation.label()}'")
        RelationSchema(relation, fields)
    }

    /** Binds [parameters] as strings in order; at most `maxRows` rows, [GatewayRows.more] when another exists. */
    override suspend fun queryRows(connectionUrl: String, sql: String, parameters: List<String>, budget: ReadBudget): GatewayRows =
        openEngine(connectionUrl).use { engine ->
            engine.connection.prepareStatement(sql).use { statement ->
                parameters.forEachIndexed { i, value -> statement.setString(i + 1, value) }
                statement.queryTimeout = budget.timeoutSeconds
                statement.executeQuery().use { rs ->
                    val meta = rs.metaData
                    val columns = (1..meta.columnCount).map { meta.getColumnLabel(it) to meta.getColumnTypeName(it) }
                    val rows = mutableListOf<List<String>>()
                    var more = false
                    while (rs.next()) {
                        if (rows.size == budget.maxRows) { more = true; break }
                        rows += columns.indices.map { rs.getString(it + 1).orEmpty() }
                    }
                    GatewayRows(columns, rows, more)
                }
            }
        }

    private companion object {
        val SYSTEM_SCHEMAS = setOf("information_schema", "pg_catalog", "pg_toast")
    }
}
