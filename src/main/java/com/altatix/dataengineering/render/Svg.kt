/*
 * Renders charts and lineage graphs as SVG text. Both formatters go through the shared svg
 * builder, which writes the title and notes at the top and leaves the body to a lambda. ChartSvg
 * checks the chart first. It then either lays out a text grid for tables or maps plotted points
 * onto a fixed 560 by 300 plot area. LineageSvg places assets with layoutOf, then draws the boxes
 * followed by curved arrows between them.
 */
package com.altatix.dataengineering.render

import app.connector.AssetGraph
import app.connector.Formatter
import com.altatix.dataengineering.chart.ChartKind
import com.altatix.dataengineering.chart.Encoding
import com.altatix.dataengineering.chart.checkChart
import com.altatix.dataengineering.chart.plotChart
import com.altatix.dataengineering.chart.ticks
import com.altatix.dataengineering.chart.zoneOf
import com.altatix.dataengineering.lineage.Layout
import com.altatix.dataengineering.lineage.Placement
import com.altatix.dataengineering.read.FieldType
import kotlin.math.abs

/**
 * Series take these colours by index, wrapping around after the last one.
 */
private val COLORS = listOf("#4e79a7", "#f28e2b", "#59a14f", "#e15759", "#b07aa1")

/** An SVG document with a [title] and [notes] under it. */
private fun svg(width: Double, height: Double, title: String, notes: List<String>, body: StringBuilder.() -> Unit) = buildString {
    append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"$width\" height=\"$height\" font-family=\"sans-serif\" font-size=\"12\">\n")
    text(10.0, 22.0, title, "font-size=\"16\" font-weight=\"bold\"")
    // Notes start at y 40 and step down by 16. ChartSvg offsets its body by the same 16 per note.
    notes.forEachIndexed { i, note -> text(10.0, 40.0 + i * 16, note, "fill=\"#a33\"") }
    body()
    append("</svg>\n")
}

private fun StringBuilder.text(x: Double, y: Double, text: String, extra: String = "") {
    // Only &, < and > are escaped in the text content.
    append("<text x=\"$x\" y=\"$y\" $extra>${text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")}</text>\n")
}

/** Draws a checked chart as SVG; TABLE as a text grid. */
class ChartSvg : Formatter<ChartInput> {
    override fun format(value: ChartInput): String {
        val (spec, table) = value
        val check = checkChart(spec, table)
        // An undrawable chart throws IllegalArgumentException listing every problem, separated by
        // semicolons.
        require(check.drawable) { "cannot draw the chart: " + check.problems.joinToString("; ") }
        // The body starts below the title and notes, so with two notes top is 40 + 32 = 72.
        val top = 40.0 + check.notes.size * 16
        if (spec.kind == ChartKind.TABLE) {
            // Tables draw as 140-wide columns and 20-high rows, with the field names as a bold
            // first row. Three fields give an SVG 440 wide.
            return svg(140.0 * table.fields.size + 20, top + 20 * table.rows.size + 30, spec.title, check.notes) {
                (listOf(table.fields.map { it.name }) + table.rows).forEachIndexed { r, row ->
                    row.forEachIndexed { c, cell -> text(10 + 140.0 * c, top + 20 * r + 14, cell, if (r == 0) "font-weight=\"bold\"" else "") }
                }
            }
        }
        val plot = plotChart(spec, table)
        // A missing range falls back to 0..1. The y range is stretched to include zero so bars and
        // areas rest on the zero line; for example, 5..9 becomes 0..9.
        val xs = plot.xRange() ?: 0.0..1.0
        val ys = plot.yRange()?.let { minOf(0.0, it.start)..maxOf(0.0, it.endInclusive) } ?: 0.0..1.0
        val (left, width, height) = Triple(70.0, 560.0, 300.0)
        // Each x slot is the width divided by the longest series plus one, for example 560 / (6 +
        // 1) = 80. px keeps half a slot of margin at each side.
        val slot = width / ((plot.series.maxOfOrNull { it.points.size } ?: 0) + 1)
        // An empty or zero-width range maps every value to the middle.
        fun scale(v: Double, range: ClosedFloatingPointRange<Double>) = if (range.endInclusive > range.start) (v - range.start) / (range.endInclusive - range.start) else 0.5
        fun px(x: Double) = left + slot / 2 + scale(x, xs) * (width - slot)
        fun py(y: Double) = top + height - scale(y, ys) * height
        // Pixel row of y = 0. It serves as the axis line, the bar base and the area floor.
        val base = py(0.0)
        val zone = zoneOf(spec)
        // With more than one series, an extra 160 units of width leave room for the legend.
        return svg(left + width + if (plot.series.size > 1) 190 else 30, top + height + 60, spec.title, check.notes) {
            append("<path fill=\"none\" stroke=\"#333\" d=\"M$left,$top V$base H${left + width}\"/>\n")
            ticks(xs.start, xs.endInclusive, plot.xType, plot.categories, zone).forEach { text(px(it.value), top + height + 16, it.label, "text-anchor=\"middle\"") }
            ticks(ys.start, ys.endInclusive, FieldType.NUMBER, emptyList(), zone).forEach { text(left - 6, py(it.value) + 4, it.label, "text-anchor=\"end\"") }
            text(left + width / 2, top + height + 40, axisLabel(spec.x), "text-anchor=\"middle\"")
            text(14.0, top + height / 2, axisLabel(spec.y), "transform=\"rotate(-90 14 ${top + height / 2})\" text-anchor=\"middle\"")
            // The bars of all series share 80% of a slot, side by side, each shifted by its series
            // index.
            val barWidth = slot * 0.8 / plot.series.size
            plot.series.forEachIndexed { s, series ->
                val color = COLORS[s % COLORS.size]
                // Runs of points between missing values: lines and areas break there.
                val runs = mutableListOf(mutableListOf<Pair<Double, Double>>())
                // A null y starts a new run, so y values 1, null, 3 give two one-point runs. Runs
                // left empty by leading or repeated nulls are filtered out below.
                series.points.forEach { p -> p.y?.let { runs.last() += px(p.x) to py(it) } ?: runs.add(mutableListOf()) }
                runs.filter { it.isNotEmpty() }.forEach { run ->
                    val points = run.joinToString(" ") { "${it.first},${it.second}" }
                    when (spec.kind) {
                        ChartKind.LINE -> append("<polyline fill=\"none\" stroke=\"$color\" stroke-width=\"2\" points=\"$points\"/>\n")
                        // The polygon drops to the baseline at the run's first and last x to close
                        // the area.
                        ChartKind.AREA -> append("<polygon fill=\"$color\" fill-opacity=\"0.4\" points=\"${run.first().first},$base $points ${run.last().first},$base\"/>\n")
                        // The bar top is the smaller of y and base, so negative values hang below
                        // the axis while the height stays positive.
                        ChartKind.BAR -> run.forEach { (x, y) ->
                            append("<rect fill=\"$color\" x=\"${x - slot * 0.4 + s * barWidth}\" y=\"${minOf(y, base)}\" width=\"$barWidth\" height=\"${abs(base - y)}\"/>\n")
                        }
                        else -> run.forEach { (x, y) -> append("<circle fill=\"$color\" cx=\"$x\" cy=\"$y\" r=\"4\"/>\n") }
                    }
                }
                // Legend swatches stack 18 units apart, to the right of the plot.
                if (plot.series.size > 1) {
                    append("<rect fill=\"$color\" x=\"${left + width + 40}\" y=\"${top + s * 18}\" width=\"12\" height=\"12\"/>\n")
                    text(left + width + 58, top + s * 18 + 11, series.name)
                }
            }
        }
    }

    /**
     * Uses the label if set, else the field name, and appends the unit in brackets, for example
     * amount [EUR].
     */
    private fun axisLabel(encoding: Encoding) = (encoding.label ?: encoding.field) + (encoding.unit?.let { " [$it]" } ?: "")
}

/** Layer = longest path from the roots (bounded, so cycles end); by id within a layer. */
fun layoutOf(graph: AssetGraph): Layout {
    // Every asset starts at layer 0. Edges whose ends are not assets are skipped by the checks
    // below.
    val layer = graph.assets.associate { it.id to 0 }.toMutableMap()
    // Relaxing every edge once per asset is enough for any acyclic path. Capping layers below the
    // asset count keeps a cycle from raising them without end.
    repeat(graph.assets.size) {
        graph.edges.forEach { edge ->
            val next = (layer[edge.from] ?: return@forEach) + 1
            if (edge.to in layer && next > layer.getValue(edge.to) && next < graph.assets.size) layer[edge.to] = next
        }
    }
    // Groups ids by layer and sorts them within it. Each layer becomes a column 240 apart, and
    // each position a row 70 apart.
    val placements = layer.entries.groupBy({ it.value }, { it.key }).flatMap { (l, ids) ->
        ids.sorted().mapIndexed { order, id -> Placement(id, l, order, 20 + l * 240.0, 60 + order * 70.0) }
    }
    // Width covers every layer. Height adds one row beyond the deepest order, so a maximum order
    // of 2 gives 70 * 4 = 280. Nodes are 180 by 40.
    return Layout(placements, 240.0 * ((placements.maxOfOrNull { it.layer } ?: 0) + 1), 70.0 * ((placements.maxOfOrNull { it.order } ?: 0) + 2), 180.0, 40.0)
}

/** Draws a lineage graph: boxes in layers (the focus marked) and arrows. */
class LineageSvg : Formatter<LineageInput> {
    override fun format(value: LineageInput): String {
        val layout = layoutOf(value.graph)
        return svg(layout.width, layout.height, value.title, listOfNotNull(value.note)) {
            // A single arrowhead marker, referenced by every edge path through its id.
            append("<marker id=\"a\" viewBox=\"0 0 10 10\" refX=\"10\" refY=\"5\" markerWidth=\"8\" markerHeight=\"8\" orient=\"auto\"><path d=\"M0,0L10,5L0,10z\"/></marker>\n")
            layout.placements.forEach { place ->
                val focus = place.id == value.focus
                append("<rect x=\"${place.x}\" y=\"${place.y}\" width=\"${layout.nodeWidth}\" height=\"${layout.nodeHeight}\" rx=\"6\" ")
                append(if (focus) "fill=\"#ffe08a\" stroke=\"#333\" stroke-width=\"3\"/>\n" else "fill=\"#eef\" stroke=\"#333\"/>\n")
                text(place.x + 8, place.y + 24, value.graph.node(place.id)?.name ?: place.id, if (focus) "font-weight=\"bold\"" else "")
            }
            value.graph.edges.forEach { edge ->
                val from = layout.of(edge.from) ?: return@forEach
                val to = layout.of(edge.to) ?: return@forEach
                // Edges that skip layers bend below the boxes.
                val (x1, y1, bend) = Triple(from.x + layout.nodeWidth, from.y + layout.nodeHeight / 2, if (to.layer - from.layer > 1) 45 else 0)
                val y2 = to.y + layout.nodeHeight / 2
                // The curve runs from the right middle of the source box to the left middle of the
                // target, with control points 60 units in from each end.
                append("<path fill=\"none\" stroke=\"#555\" marker-end=\"url(#a)\" d=\"M$x1,$y1 C${x1 + 60},${y1 + bend} ${to.x - 60},${y2 + bend} ${to.x},$y2\"/>\n")
            }
        }
    }
}
