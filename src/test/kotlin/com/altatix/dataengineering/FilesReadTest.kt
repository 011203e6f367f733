package com.altatix.dataengineering

import com.altatix.dataengineering.connector.Binding
import com.altatix.dataengineering.connector.RelationRef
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
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class FilesReadTest {
    @TempDir
    lateinit var root: Path
    private val files = Binding("files")
    private val sales = RelationRef("sales.csv")

    @BeforeEach
    fun setUp() {
        write(root, "sales.csv", SALES)
        write(root, "people.tsv", "id\tname\tactive\n1\tann\ttrue\n2\tbob\tFALSE")
    }

    @Test
    fun `read filters, buckets by month, sums, orders and limits`() {
        val query = AggregateQuery(
            relation = sales,
            filters = listOf(Filter("region", FilterOp.IN, listOf("north", "south"))),
            dimensions = listOf(Dimension("date", TimeBucket.MONTH)),
            measures = listOf(Measure(Aggregation.SUM, "amount"), Measure(Aggregation.COUNT)),
            order = listOf(SortBy("sum_amount", descending = true)),
            limit = 1,
        )
        val workspace = Workspace(root)
        val plan = blocking { workspace.plan(ReadRequest(files, query)) }
        assertEquals(listOf("north", "south"), plan.params)
        val table = blocking { workspace.read(ReadRequest(files, query, plan.digest)) }
        assertEquals(listOf("date_month", "sum_amount", "count"), table.fields.map { it.name })
        assertEquals(listOf(listOf("2024-01-01T00:00", "14", "2")), table.rows)
        assertEquals(Coverage.COMPLETE, table.coverage)
    }

    @Test
    fun `describe infers each column's kind from its values`() {
        val workspace = Workspace(root)
        val kinds = { name: String -> blocking { workspace.describe(DescribeRequest(files, RelationRef(name))) }.fields.map { it.kind } }
        assertEquals(listOf(FieldType.TIME, FieldType.TEXT, FieldType.NUMBER), kinds("sales.csv"))
        assertEquals(listOf(FieldType.NUMBER, FieldType.TEXT, FieldType.BOOLEAN), kinds("people.tsv"))
    }

    @Test
    fun `budget cuts rows and stops the scan`() {
        val workspace = Workspace(root)
        val cut = blocking { workspace.read(ReadRequest(files, AggregateQuery(sales, columns = listOf("region")), budget = ReadBudget(maxRows = 2))) }
        assertEquals(Coverage.PARTIAL to 2, cut.coverage to cut.rows.size)
        assertTrue(cut.note!!.contains("2 rows"))
        val query = AggregateQuery(sales, measures = listOf(Measure(Aggregation.COUNT)))
        val sampled = blocking { workspace.read(ReadRequest(files, query, budget = ReadBudget(maxScanRecords = 3))) }
        assertEquals(Coverage.SAMPLE to listOf(listOf("3")), sampled.coverage to sampled.rows)
        assertTrue(sampled.note!!.contains("3 records"))
    }

    @Test
    fun `unknown fields, files and digests are errors`() {
        val workspace = Workspace(root)
        val unknown = assertThrows(IllegalArgumentException::class.java) {
            blocking { workspace.plan(ReadRequest(files, AggregateQuery(sales, columns = listOf("price")))) }
        }
        assertTrue(unknown.message!!.contains("price"))
        assertThrows(IllegalArgumentException::class.java) { blocking { workspace.plan(ReadRequest(files, AggregateQuery(RelationRef("nope.csv")))) } }
        assertThrows(IllegalArgumentException::class.java) { blocking { workspace.read(ReadRequest(files, AggregateQuery(sales), "0000")) } }
    }
}
