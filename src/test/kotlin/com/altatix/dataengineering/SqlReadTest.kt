package com.altatix.dataengineering

import com.altatix.dataengineering.connector.Binding
import com.altatix.dataengineering.connector.RelationField
import com.altatix.dataengineering.connector.RelationRef
import com.altatix.dataengineering.connector.RelationSchema
import com.altatix.dataengineering.read.AggregateQuery
import com.altatix.dataengineering.read.Aggregation
import com.altatix.dataengineering.read.Coverage
import com.altatix.dataengineering.read.Dimension
import com.altatix.dataengineering.read.FieldType
import com.altatix.dataengineering.read.Filter
import com.altatix.dataengineering.read.FilterOp
import com.altatix.dataengineering.read.Measure
import com.altatix.dataengineering.read.ReadBudget
import com.altatix.dataengineering.read.SortBy
import com.altatix.dataengineering.read.TimeBucket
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
        DriverManager.getConnection(binding.target).use {
            it.createStatement().execute(
                """CREATE TABLE IF NOT EXISTS orders (placed TIMESTAMP, region VARCHAR(20), amount NUMERIC(10, 2));
                DELETE FROM orders;
                INSERT INTO orders VALUES ('2024-01-05 10:00:00', 'north', 10), ('2024-01-20 00:00:00', 'north', 5),
                  ('2024-02-03 00:00:00', 'north', 7), ('2024-02-04 00:00:00', 'south', 1)""",
            )
        }
    }

    @Test
    fun `read filters, buckets by month, sums, orders and limits`() {
        val query = AggregateQuery(
            orders, listOf(Dimension("PLACED", TimeBucket.MONTH, "month")), listOf(Measure(Aggregation.SUM, "AMOUNT", "total")),
            listOf(Filter("REGION", FilterOp.EQ, listOf("north"))), 5, listOf(SortBy("total", true)),
        )
        val table = blocking { workspace.read(ReadRequest(binding, query)) }
        assertEquals(listOf(FieldType.TIME, FieldType.NUMBER), table.fields.map { it.type })
        assertEquals(listOf("15.00", "7.00"), table.rows.map { it[1] })
        val cut = blocking { workspace.read(ReadRequest(binding, query, budget = ReadBudget(maxRows = 1))) }
        assertEquals(Coverage.PARTIAL to 1, cut.coverage to cut.rows.size)
    }

    @Test
    fun `relations and describe read the database's metadata`() {
        assertEquals(listOf(orders), blocking { workspace.relations(binding) })
        val schema = blocking { workspace.describe(DescribeRequest(binding, orders)) }
        assertEquals(listOf(FieldType.TIME, FieldType.TEXT, FieldType.NUMBER), schema.fields.map { it.kind })
    }

    @Test
    fun `the compiler writes each filter and aggregation with values only as params`() {
        val schema = RelationSchema(orders, listOf("placed" to FieldType.TIME, "region" to FieldType.TEXT, "amount" to FieldType.NUMBER)
            .map { (name, kind) -> RelationField(name, kind.id, kind) })
        val filters = listOf(
            Filter("amount", FilterOp.GE, listOf("1")), Filter("placed", FilterOp.LT, listOf("2024-02-01")),
            Filter("region", FilterOp.IN, listOf("a", "b")), Filter("region", FilterOp.NOT_NULL), Filter("amount", FilterOp.NE, listOf("2")),
        )
        val measures = Aggregation.entries.map { Measure(it, "amount") } + Measure()
        val sql = SqlCompiler.compile(AggregateQuery(orders, listOf(Dimension("region")), measures, filters), schema)
        assertEquals(
            "SELECT \"region\" AS \"region\", COUNT(\"amount\") AS \"count_amount\", COUNT(DISTINCT \"amount\") AS \"count_distinct_amount\", " +
                "SUM(\"amount\") AS \"sum_amount\", AVG(\"amount\") AS \"avg_amount\", MIN(\"amount\") AS \"min_amount\", MAX(\"amount\") AS \"max_amount\", " +
                "COUNT(*) AS \"count\" FROM \"PUBLIC\".\"ORDERS\" WHERE \"amount\" >= CAST(? AS DECIMAL) AND \"placed\" < CAST(? AS TIMESTAMP) " +
                "AND \"region\" IN (?, ?) AND \"region\" IS NOT NULL AND \"amount\" <> CAST(? AS DECIMAL) GROUP BY \"region\"",
            sql.text,
        )
        assertEquals(listOf("1", "2024-02-01", "a", "b", "2"), sql.params)
    }
}
