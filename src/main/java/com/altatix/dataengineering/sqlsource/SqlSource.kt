/*
 * Connects the sql connector to the read pipeline, using the binding target as the JDBC URL for
 * every gateway call. Listing and description pass straight through to the gateway. Aggregates are
 * planned by compiling them with SqlCompiler, and executeRead runs a prepared plan through the
 * gateway. prepareAggregate must come first, because execution uses only the plan's SQL text,
 * params and fields.
 */
package com.altatix.dataengineering.sqlsource

import app.connector.EngineGateway
import app.connector.QueryPlanner
import com.altatix.dataengineering.connector.Binding
import com.altatix.dataengineering.connector.ConnectorInfo
import com.altatix.dataengineering.connector.RelationRef
import com.altatix.dataengineering.connector.RelationSchema
import com.altatix.dataengineering.read.AggregateQuery
import com.altatix.dataengineering.read.Coverage
import com.altatix.dataengineering.read.PreparedRead
import com.altatix.dataengineering.read.ReadBudget
import com.altatix.dataengineering.read.ResultTable
import com.altatix.dataengineering.read.readDigest
import com.altatix.dataengineering.read.resultFields
import com.altatix.dataengineering.read.sql.SqlCompiler
import com.altatix.dataengineering.read.withAllColumns

/** The `sql` connector: the database at the JDBC URL `binding.target`, through [gateway]. */
class SqlSource(private val gateway: EngineGateway) : QueryPlanner {
    override fun getInfo() = ConnectorInfo("sql", "SQL databases", "sql", listOf("jdbc"))

    override suspend fun listRelations(binding: Binding): List<RelationRef> = gateway.listRelations(binding.target)

    override suspend fun describeRelation(binding: Binding, relation: RelationRef): RelationSchema = gateway.describeRelation(binding.target, relation)

    override suspend fun prepareAggregate(binding: Binding, query: AggregateQuery, schema: RelationSchema): PreparedRead {
        // The query is expanded with withAllColumns first, so the fields, SQL and digest all
        // describe the same planned query.
        val planned = query.withAllColumns(schema)
        val fields = resultFields(planned, schema)
        val sql = SqlCompiler.compile(planned, schema)
        // The digest is built from the binding, SQL text and params, so it changes whenever any of
        // them change.
        return PreparedRead(binding, planned, sql.text, sql.params, fields, readDigest(binding, sql.text, sql.params))
    }

    override suspend fun executeRead(binding: Binding, plan: PreparedRead, budget: ReadBudget): ResultTable {
        // The plan's SQL and params go to the gateway unchanged, together with the budget that
        // caps the rows.
        val rows = gateway.queryRows(binding.target, plan.native, plan.params, budget)
        return ResultTable(
            plan.fields, rows.rows, if (rows.more) Coverage.PARTIAL else Coverage.COMPLETE, plan.query.relation.label(), plan.native,
            System.currentTimeMillis(), if (rows.more) "more than ${budget.maxRows} rows: cut" else null,
        )
    }
}
