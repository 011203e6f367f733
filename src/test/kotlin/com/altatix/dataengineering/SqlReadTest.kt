/*
 * Tests the sql connector end to end against an in-memory database, and the compiler's SQL text
 * directly. The init block recreates and refills the orders table for every test instance.
 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, which matters because
 * the gateway opens a new connection for every call.
 */
package com.altatix.dataengineering

import com.altatix.dataengineering.connector.*
import com.altatix.dataengineering.read.*
import com.altatix.dataengineering.read.sql.SqlCompiler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Path
import java.sql.DriverManager

class SqlReadTest {
    private val binding = Binding("sql", "jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1")
    private val orders = RelationRef("ORDERS", "PUBLIC")
    private val workspace = Workspace(Path.of("."))

    init {
        // Deletes existing rows before inserting, so each test instance starts with exactly four
        // rows.
        DriverManager.getConnection(binding.target).use {
            it.createStatement().execute(
                """CREATE TABLE IF NOT EXISTS orders (placed TIMESTAMP, region VARCHAR(9), amount NUMERIC(9, 2)); DELETE FROM orders;
                INSERT INTO orders VALUES ('2024-01-05 10:00:00', 'north', 10), ('2024-01-20 00:00:00', 'north', 5),
                  ('2024-02-03 00:00:00', 'north', 7), ('2024-02-04 00:00:00', 'south', 1)""",
            )
        }
    }

    @Test
    fun `relations, describe and a read that filters, buckets by month, sums, orders and limits`() {
        // Unquoted names are stored in uppercase, hence ORDERS in PUBLIC.
        assertEquals(listOf(orders), blocking { workspace.relations(binding) })
        val schema = blocking { workspace.describe(DescribeRequest(binding, orders)) }
        assertEquals(listOf(FieldType.TIME, FieldType.TEXT, FieldType.NUMBER), schema.fields.map { it.kind })
        val query = AggregateQuery(
            orders, listOf(Dimension("PLACED", TimeBucket.MONTH)), listOf(Measure(Aggregation.SUM, "AMOUNT", "total")),
            listOf(Filter("REGION", FilterOp.EQ, listOf("north"))), 5, listOf(SortBy("total", true)),
        )
        val table = blocking { workspace.read(ReadRequest(binding, query)) }
        // North sums 10 + 5 = 15 for the first month and 7 for the second, and south is filtered
        // out. DATE_TRUNC gives the start of each month.
        assertEquals(listOf(listOf("2024-01-01 00:00:00", "15.00"), listOf("2024-02-01 00:00:00", "7.00")), table.rows)
        val cut = blocking { workspace.read(ReadRequest(binding, query, budget = ReadBudget(maxRows = 1))) }
        // With maxRows 1, the second month is dropped and coverage is PARTIAL.
        assertEquals(Coverage.PARTIAL to 1, cut.coverage to cut.rows.size)
    }

    @Test
    fun `the compiler writes each filter and aggregation with values only as params`() {
        // This hand-made schema decides the casts: n is NUMBER, t is TIME and r is TEXT.
        val schema = RelationSchema(orders, listOf(RelationField("t", "date", FieldType.TIME), RelationField("r", "text", FieldType.TEXT), RelationField("n", "int", FieldType.NUMBER)))
        val filters = listOf(Filter("n", FilterOp.GE, listOf("1")), Filter("t", FilterOp.LT, listOf("2024-02-01")), Filter("r", FilterOp.IN, listOf("a", "b")),
            Filter("r", FilterOp.NOT_NULL), Filter("n", FilterOp.NE, listOf("2")))
        // One measure per aggregation, named by its id, then a bare row count.
        val measures = Aggregation.entries.map { Measure(it, "n", it.id) } + Measure()
        val sql = SqlCompiler.compile(AggregateQuery(orders, listOf(Dimension("r")), measures, filters), schema)
        assertEquals(
            "SELECT \"r\" AS \"r\", COUNT(\"n\") AS \"count\", COUNT(DISTINCT \"n\") AS \"count_distinct\", SUM(\"n\") AS \"sum\", " +
                "AVG(\"n\") AS \"avg\", MIN(\"n\") AS \"min\", MAX(\"n\") AS \"max\", COUNT(*) AS \"count\" FROM \"PUBLIC\".\"ORDERS\" " +
                "WHERE \"n\" >= CAST(? AS DECIMAL) AND \"t\" < CAST(? AS TIMESTAMP) AND \"r\" IN (?, ?) AND \"r\" IS NOT NULL " +
                "AND \"n\" <> CAST(? AS DECIMAL) GROUP BY \"r\"",
            sql.text,
        )
        // Params follow filter order: IN contributes two values and NOT_NULL contributes none.
        assertEquals(listOf("1", "2024-02-01", "a", "b", "2"), sql.params)
    }
}
