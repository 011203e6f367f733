/*
 * Tests chart checking, plotting and SVG rendering against a fixed three-row table and the test
 * workspace. The table has a time column with mixed formats, a text region and an amount with one
 * empty cell, so both gap handling and the zero policy can be checked.
 */
package com.altatix.dataengineering

import com.altatix.dataengineering.chart.*
import com.altatix.dataengineering.connector.*
import com.altatix.dataengineering.read.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class RenderTest {
    private val table = ResultTable(
        listOf(ResultField("day", FieldType.TIME), ResultField("region", FieldType.TEXT), ResultField("amount", FieldType.NUMBER)),
        listOf(listOf("2024-01-01", "north", "1"), listOf("2024-01-02T00:00", "north", ""), listOf("2024-01-03", "south", "3")),
        Coverage.SAMPLE, "t", "t", 0,
    )

    @Test
    fun `visualize draws each series of a read and draw draws the lineage`(@TempDir root: Path) {
        write(root, "sales.csv", SALES)
        val spec = ChartSpec(x = Encoding("date"), y = Encoding("amount"), series = Encoding("region"))
        val svg = blocking { Workspace(root).visualize(VisualizeRequest(ReadRequest(Binding("files"), AggregateQuery(RelationRef("sales.csv"))), spec)) }
        // Three regions give three series and three polylines. With more than one series, the
        // legend shows the names.
        assertEquals(3 to true, Regex("<polyline").findAll(svg).count() to svg.contains(">east</text>"))
        val drawing = Workspace(WORKSPACE).draw(LineageRequest("model.shop.revenue"))
        // Five asset boxes, of which only the focus has the thick stroke.
        assertEquals(5 to 1, Regex("<rect").findAll(drawing).count() to Regex("stroke-width=\"3\"").findAll(drawing).count())
    }

    @Test
    fun `check names missing columns, a non-numeric y and notes gaps and coverage`() {
        val check = checkChart(ChartSpec(x = Encoding("when"), y = Encoding("region"), series = Encoding("nope")), table)
        // Problems list x first, then series, then y.
        assertEquals(listOf("x: no column 'when'", "series: no column 'nope'", "y: column 'region' is not a number"), check.problems)
        // With region as y, no row has a numeric y, so all three rows are noted as gaps.
        assertEquals(listOf("3 rows without a numeric y, drawn as gap", "the table is sample"), check.notes)
    }

    @Test
    fun `plot reads time and category x and draws missing y as gap or zero`() {
        val time = plotChart(ChartSpec(x = Encoding("day", zone = "Europe/Paris"), y = Encoding("amount")), table).series.single()
        assertEquals(listOf(1704063600000.0, 1704150000000.0, 1704236400000.0), time.points.map { it.x })
        // The empty amount stays a null y, which is later drawn as a gap.
        assertEquals(listOf(1.0, null, 3.0), time.points.map { it.y })
        val category = plotChart(ChartSpec(x = Encoding("region"), y = Encoding("amount"), missing = MissingPolicy.ZERO), table)
        assertEquals(listOf("north", "south"), category.categories)
        // A category x is its index into categories. With ZERO, the empty amount becomes 0.0.
        assertEquals(listOf(0.0 to 1.0, 0.0 to 0.0, 1.0 to 3.0), category.series.single().points.map { it.x to it.y })
    }
}
