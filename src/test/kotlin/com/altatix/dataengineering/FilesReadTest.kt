/*
 * Exercises reads over CSV and TSV files through a Workspace rooted in a temp dir that holds the
 * SALES file. read wraps the suspend call in blocking and passes an optional digest and budget.
 * The cases cover planning then reading with the digest, type detection, typed value comparison,
 * budgets, and errors.
 */
package com.altatix.dataengineering

import app.connector.ValueComparator
import com.altatix.dataengineering.connector.*
import com.altatix.dataengineering.read.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class FilesReadTest {
    @TempDir
    lateinit var root: Path
    /**
     * Lazy, because the TempDir field is only set after the class is constructed.
     */
    private val workspace by lazy { Workspace(write(root, "sales.csv", SALES).parent) }
    private val files = Binding("files")
    private val sales = RelationRef("sales.csv")

    private fun read(query: AggregateQuery, digest: String? = null, budget: ReadBudget = ReadBudget()) =
        blocking { workspace.read(ReadRequest(files, query, digest, budget)) }

    @Test
    fun `read filters, buckets by month, sums, orders and limits`() {
        val query = AggregateQuery(
            sales, listOf(Dimension("date", TimeBucket.MONTH)), listOf(Measure(Aggregation.SUM, "amount"), Measure()),
            listOf(Filter("region", FilterOp.IN, listOf("north", "south"))), 1, listOf(SortBy("sum_amount", descending = true)),
        )
        // Planning returns the filter values as params, plus a digest that read then checks.
        val plan = blocking { workspace.plan(ReadRequest(files, query)) }
        assertEquals(listOf("north", "south"), plan.params)
        val table = read(query, plan.digest)
        assertEquals(listOf("date_month", "sum_amount", "count"), table.fields.map { it.name })
        // The first month sums 10 + 4 = 14 over 2 rows, beating the second month's 7 + 3 = 10 over
        // 3 rows, so the limit of 1 keeps it.
        assertEquals(listOf(listOf("2024-01-01T00:00", "14", "2")), table.rows)
    }

    @Test
    fun `describe takes the first kind that reads every value`() {
        write(root, "people.tsv", "id\tname\tactive\n1\tann\ttrue\n2\t\tFALSE")
        val kinds = { name: String -> blocking { workspace.describe(DescribeRequest(files, RelationRef(name))) }.fields.map { it.kind } }
        // The date column mixes dates and date-times yet reads as TIME, and the empty amount does
        // not prevent NUMBER.
        assertEquals(listOf(FieldType.TIME, FieldType.TEXT, FieldType.NUMBER), kinds("sales.csv"))
        // true and FALSE both read as BOOLEAN, and an empty name leaves the column TEXT.
        assertEquals(listOf(FieldType.NUMBER, FieldType.TEXT, FieldType.BOOLEAN), kinds("people.tsv"))
    }

    @Test
    fun `value comparison by type refuses values that do not read as it`() {
        val compare = ValueComparator::compare
        assertEquals(-1, compare("9", "10.0", FieldType.NUMBER))
        // Both strings denote the same instant once the +02:00 offset is applied, so they compare
        // equal.
        assertEquals(0, compare("2024-01-01T02:00:00+02:00", "2024-01-01 00:00:00", FieldType.TIME))
        assertEquals(1, compare("2024-01-02", "2024-01-01T23:59:59.5Z", FieldType.TIME))
        assertEquals(0, compare("TRUE", "true", FieldType.BOOLEAN))
        // As text, "9" sorts after "10".
        assertTrue(compare("9", "10", FieldType.TEXT)!! > 0)
        // Each call returns null for a value that does not read as its type. The elvis chain is
        // null only if all three are.
        assertNull(compare("ten", "10", FieldType.NUMBER) ?: compare("", "2024-01-01", FieldType.TIME) ?: compare("yes", "true", FieldType.BOOLEAN))
    }

    @Test
    fun `budget cuts rows and stops the scan`() {
        val cut = read(AggregateQuery(sales, columns = listOf("region")), budget = ReadBudget(maxRows = 2))
        // Cutting a plain column listing at two rows gives PARTIAL coverage and a note.
        assertEquals(listOf(Coverage.PARTIAL, 2, "cut to 2 rows"), listOf(cut.coverage, cut.rows.size, cut.note))
        // A scan limit of 3 counts only the first three records and marks the result SAMPLE.
        val sampled = read(AggregateQuery(sales, measures = listOf(Measure())), budget = ReadBudget(maxScanRecords = 3))
        assertEquals(listOf(Coverage.SAMPLE, listOf(listOf("3")), "stopped after scanning 3 records"), listOf(sampled.coverage, sampled.rows, sampled.note))
    }

    @Test
    fun `unknown fields, files and digests are errors`() {
        val unknown = assertThrows(IllegalArgumentException::class.java) { read(AggregateQuery(sales, columns = listOf("price"))) }
        assertEquals("unknown field 'price' in sales.csv", unknown.message)
        assertThrows(IllegalArgumentException::class.java) { read(AggregateQuery(RelationRef("nope.csv"))) }
        // A digest that does not match the plan is rejected.
        assertThrows(IllegalArgumentException::class.java) { read(AggregateQuery(sales), "0000") }
    }
}
