/*
 * Performs all database access for the sql connector over JDBC. It opens a new engine for each
 * call and closes it with use when the call ends. Relation listing and description read the
 * driver's metadata. queryRows runs one prepared statement with string parameters and returns the
 * column labels and type names, string cells, and a flag for rows beyond the budget.
 */
package com.altatix.dataengineering.sqlsource

import app.connector.EngineGateway
import com.altatix.dataengineering.connector.RelationField
import com.altatix.dataengineering.connector.RelationRef
import com.altatix.dataengineering.connector.RelationSchema
import com.altatix.dataengineering.read.FieldType
import com.altatix.dataengineering.read.ReadBudget
import com.altatix.datasource.engine.DatabaseEngine
import java.sql.DatabaseMetaData
import java.sql.ResultSet

/** An [EngineGateway] opening a [DatabaseEngine] for each call. */
class JdbcGateway : EngineGateway {
    override suspend fun openEngine(connectionUrl: String) = DatabaseEngine(connectionUrl)

    /** Tables and views outside the system schemas. */
    override suspend fun listRelations(connectionUrl: String): List<RelationRef> = openEngine(connectionUrl).use { engine ->
        engine.connection.metaData.getTables(null, null, "%", arrayOf("TABLE", "BASE TABLE", "VIEW")).rows {
            // A table type containing VIEW maps to view; every other type maps to table.
            RelationRef(getString("TABLE_NAME"), getString("TABLE_SCHEM"), if ("VIEW" in getString("TABLE_TYPE")) "view" else "table")
        }.filter { it.namespace?.lowercase() !in setOf("information_schema", "pg_catalog", "pg_toast") }
    }

    override suspend fun describeRelation(connectionUrl: String, relation: RelationRef): RelationSchema = openEngine(connectionUrl).use { engine ->
        val fields = engine.connection.metaData.getColumns(null, relation.namespace, relation.name, "%").rows {
            // A column counts as nullable unless the driver reports columnNoNulls, so unknown
            // nullability counts as nullable.
            RelationField(getString("COLUMN_NAME"), getString("TYPE_NAME"), FieldType.fromSqlType(getString("TYPE_NAME")), getInt("NULLABLE") != DatabaseMetaData.columnNoNulls)
        }
        // A relation with no columns in the metadata is treated as unknown.
        require(fields.isNotEmpty()) { "unknown relation '${relation.label()}'" }
        RelationSchema(relation, fields)
    }

    /** Binds [parameters] as strings; at most `maxRows` rows, `more` when another exists. */
    override suspend fun queryRows(connectionUrl: String, sql: String, parameters: List<String>, budget: ReadBudget): GatewayRows =
        openEngine(connectionUrl).use { engine ->
            engine.connection.prepareStatement(sql).use { statement ->
                parameters.forEachIndexed { i, value -> statement.setString(i + 1, value) }
                statement.queryTimeout = budget.timeoutSeconds
                // Fetches one row beyond the budget, so its presence shows there are more. With
                // maxRows 100, up to 101 rows are read and 100 returned.
                statement.maxRows = budget.maxRows + 1
                val result = statement.executeQuery()
                val meta = result.metaData
                val columns = (1..meta.columnCount).map { meta.getColumnLabel(it) to meta.getColumnTypeName(it) }
                // SQL NULL cells become empty strings.
                val rows = result.rows { columns.indices.map { getString(it + 1).orEmpty() } }
                GatewayRows(columns, rows.take(budget.maxRows), rows.size > budget.maxRows)
            }
        }

    /**
     * Reads every row and closes the result set afterwards.
     */
    private fun <T> ResultSet.rows(read: ResultSet.() -> T): List<T> = use { buildList { while (next()) add(read()) } }
}
