/*
 * Turns a ResultTable into chart data. checkChart reports problems that block a chart, and notes
 * that only qualify one. plotChart maps each row to a point: x becomes a number, a time in epoch
 * millis, or a category index, and rows are grouped into series. ticks and label then make the
 * axis marks. zoneOf gives both plotting and labels the same zone, so local times and date labels
 * agree.
 */
package com.altatix.dataengineering.chart

import app.connector.ValueComparator
import com.altatix.dataengineering.read.Coverage
import com.altatix.dataengineering.read.FieldType
import com.altatix.dataengineering.read.ResultTable
import java.math.BigDecimal
import java.math.MathContext
import java.time.Instant
import java.time.ZoneId
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/** Problems: unknown columns, a y that is not NUMBER; notes: missing y values, incomplete coverage. */
fun checkChart(spec: ChartSpec, table: ResultTable): ChartCheck {
    val encodings = listOfNotNull("x" to spec.x, "y" to spec.y, spec.series?.let { "series" to it })
    // Every encoding that names a column the table lacks becomes a problem, and series counts only
    // when given.
    val problems = encodings.filter { table.column(it.second.field) < 0 }.map { "${it.first}: no column '${it.second.field}'" }.toMutableList()
    val y = table.column(spec.y.field)
    // Only a TABLE chart may have a y that is not a number.
    if (spec.kind != ChartKind.TABLE && y >= 0 && table.fields[y].type != FieldType.NUMBER) problems += "y: column '${spec.y.field}' is not a number"
    // A y cell counts as missing when it does not parse as a Double, which includes empty cells.
    val missing = if (y < 0) 0 else table.rows.count { it[y].toDoubleOrNull() == null }
    return ChartCheck(problems, listOfNotNull(
        "$missing rows without a numeric y, drawn as ${spec.missing.id}".takeIf { missing > 0 },
        "the table is ${table.coverage.id}${table.note?.let { ": $it" }.orEmpty()}".takeIf { table.coverage != Coverage.COMPLETE },
    ))
}

/** Series over x: a number, a time in epoch millis (local ones in the x zone) or a category index. */
fun plotChart(spec: ChartSpec, table: ResultTable): Plot {
    val xi = table.column(spec.x.field)
    val yi = table.column(spec.y.field)
    val si = spec.series?.let { table.column(it.field) }
    // x must be a column of the table; checkChart reports it as a problem otherwise.
    val xType = table.fields[xi].type
    val zone = zoneOf(spec)
    // Categories are the distinct x texts in the order first seen, and a category's index is its x
    // position.
    val categories = if (xType == FieldType.NUMBER || xType == FieldType.TIME) emptyList() else table.rows.map { it[xi] }.distinct()
    fun x(text: String): Double? = when (xType) {
        FieldType.NUMBER -> text.toDoubleOrNull()
        FieldType.TIME -> ValueComparator.instant(text, zone)?.toEpochMilli()?.toDouble()
        else -> categories.indexOf(text).toDouble()
    }
    // Rows group by their series cell. Without a series, all rows form one series named by the y
    // label, or the y field.
    val groups = table.rows.groupBy { row -> si?.let { row[it] } ?: spec.y.label ?: spec.y.field }
    val series = groups.map { (name, rows) ->
        PlotSeries(name, rows.mapNotNull { row ->
            val y = row[yi].toDoubleOrNull() ?: if (spec.missing == MissingPolicy.ZERO) 0.0 else null
            // A point is dropped only when its x does not read; the raw x and y texts travel with
            // it.
            x(row[xi])?.let { PlotPoint(it, row[xi], y, row[yi].ifEmpty { null }) }
        })
    }
    return Plot(xType, categories, series)
}

/** About five ticks at 1-2-5 steps, times labelled as dates in [zone]; one a category. */
fun ticks(min: Double, max: Double, type: FieldType, categories: List<String>, zone: ZoneId): List<Tick> {
    // Any type other than NUMBER or TIME gets one tick per category, placed at its index.
    if (type != FieldType.NUMBER && type != FieldType.TIME) return categories.mapIndexed { i, name -> Tick(i.toDouble(), name) }
    // An empty or reversed range gives a single tick at min.
    val rough = (max - min).takeIf { it > 0 }?.div(5) ?: return listOf(Tick(min, label(min, type, zone)))
    val magnitude = 10.0.pow(floor(log10(rough)))
    // Picks the first of 1, 2, 5 or 10 times the magnitude that covers a fifth of the range. For 0
    // to 37, a fifth is 7.4 and the magnitude is 1, so the step is 10 and the ticks are 0, 10, 20
    // and 30.
    val step = listOf(1.0, 2.0, 5.0, 10.0).map { it * magnitude }.first { it >= rough }
    // Starts at the first step multiple at or above min. The small tolerance keeps a tick that
    // lands on max despite floating-point error.
    return generateSequence(ceil(min / step) * step) { it + step }.takeWhile { it <= max + step / 1e6 }.map { Tick(it, label(it, type, zone)) }.toList()
}

/**
 * Without a zone on x, times are read and labelled in UTC.
 */
fun zoneOf(spec: ChartSpec): ZoneId = ZoneId.of(spec.x.zone ?: "UTC")

/**
 * Times are labelled as the local date in the zone. Numbers are rounded to 10 significant digits
 * with trailing zeros stripped, so 2.50 shows as 2.5 and 1e6 shows as 1000000.
 */
private fun label(value: Double, type: FieldType, zone: ZoneId) =
    if (type == FieldType.TIME) Instant.ofEpochMilli(value.toLong()).atZone(zone).toLocalDate().toString()
    else BigDecimal.valueOf(value).round(MathContext(10)).stripTrailingZeros().toPlainString()
