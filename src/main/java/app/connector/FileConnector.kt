/*
 * Serves delimited files in the workspace both as lineage assets and as queryable relations.
 * recognize turns each file found by listFiles into one asset whose fields are the header columns.
 * prepareAggregate fixes the query, its result fields and a digest. executeRead then re-samples
 * the file to type its columns, streams its rows through filters, grouping and measures, and
 * sorts, limits and cuts the result, recording any budget stop in the notes and the coverage.
 * reader and describe are shared by both paths, so both read the header the same way.
 */
package app.connector

import com.altatix.dataengineering.asset.Asset
import com.altatix.dataengineering.asset.AssetKind
import com.altatix.dataengineering.asset.Field
import com.altatix.dataengineering.asset.SourceSpan
import com.altatix.dataengineering.connector.Binding
import com.altatix.dataengineering.connector.ConnectorInfo
import com.altatix.dataengineering.connector.Recognition
import com.altatix.dataengineering.connector.RelationField
import com.altatix.dataengineering.connector.RelationRef
import com.altatix.dataengineering.connector.RelationSchema
import com.altatix.dataengineering.read.AggregateQuery
import com.altatix.dataengineering.read.Coverage
import com.altatix.dataengineering.read.FieldType
import com.altatix.dataengineering.read.Filter
import com.altatix.dataengineering.read.FilterOp
import com.altatix.dataengineering.read.PreparedRead
import com.altatix.dataengineering.read.ReadBudget
import com.altatix.dataengineering.read.ResultTable
import com.altatix.dataengineering.read.readDigest
import com.altatix.dataengineering.read.resultFields
import com.altatix.dataengineering.read.sha256
import com.altatix.dataengineering.read.withAllColumns
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.OffsetDateTime
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.readBytes

/** The `files` connector over the .csv and .tsv files of the workspace [root]. */
class FileConnector(private val root: Path) : FileRecognizer, QueryPlanner {
    /**
     * The formats listed here are also what isTable matches file extensions against.
     */
    override fun getInfo() = ConnectorInfo("files", "Delimited files", "file", listOf("csv", "tsv"))

    /**
     * Walks the given folder to any depth; listRelations walks only one level.
     */
    override fun listFiles(root: Path): List<Path> = tables(root, Int.MAX_VALUE)

    /**
     * Ids, namespaces and spans use the path relative to the workspace root, so a file at the top
     * level has an empty namespace. The fingerprint is a SHA-256 of the whole file, so diff sees
     * any change in content as a changed asset.
     */
    override fun recognize(file: Path): Recognition {
        val relative = root.relativize(file.toAbsolutePath())
        val asset = Asset(
            "file:$relative", AssetKind.FILE, file.name, relative.parent?.toString().orEmpty(), null, SourceSpan("$relative"), file.name,
            reader(file).columnNames().map { Field(it) }, fingerprint = sha256(file.readBytes()),
        )
        return Recognition(info.id, listOf(asset), emptyList())
    }

    /**
     * Only files directly inside the binding's target folder are relations, named by their file
     * name.
     */
    override suspend fun listRelations(binding: Binding): List<RelationRef> = tables(root.resolve(binding.target), 1).map { RelationRef(it.name, kind = "file") }

    override suspend fun describeRelation(binding: Binding, relation: RelationRef): RelationSchema = describe(file(binding, relation), relation)

    /**
     * The native text comes from QueryDescriber with the file's lowercase extension. The digest
     * covers the connector, target, native text and parameters, and Workspace.read compares a
     * client's digest against it.
     */
    override suspend fun prepareAggregate(binding: Binding, query: AggregateQuery, schema: RelationSchema): PreparedRead {
        val planned = query.withAllColumns(schema)
        val native = QueryDescriber.describe(planned, planned.relation.label(), file(binding, planned.relation).extension.lowercase())
        val params = QueryDescriber.collectValues(planned)
        return PreparedRead(binding, planned, native, params, resultFields(planned, schema), readDigest(binding, native, params))
    }

    /**
     * The schema is sampled again here, so filters and measures type values by the file as it is
     * now, not by the schema used for planning.
     */
    override suspend fun executeRead(binding: Binding, plan: PreparedRead, budget: ReadBudget): ResultTable {
        val query = plan.query
        val path = file(binding, query.relation)
        val schema = describe(path, query.relation)
        // A field that is missing from the schema, or a measure without a field, compares as TEXT.
        fun kind(name: String?) = name?.let { schema.field(it)?.kind } ?: FieldType.TEXT
        // Without dimensions or measures the rows are plain projections of the columns. Otherwise
        // every row is folded into a group.
        val grouping = query.dimensions.isNotEmpty() || query.measures.isNotEmpty()
        val groups = LinkedHashMap<List<String>, List<Accumulator>>()
        val notes = mutableListOf<String>()
        var stopped = false
        // readRows hands the row sequence to this block, and rows hold its return value, which is
        // the plain rows; grouped rows are built from groups afterwards.
        var rows: List<List<String>> = reader(path).readRows(path) { sequence ->
            val plain = mutableListOf<List<String>>()
            var scanned = 0L
            for (row in sequence) {
                // The check comes before the count, so stopped is set only when a row beyond the
                // budget exists. With a budget of 3, a file of 3 rows reads completely, while a
                // file of 4 rows stops at its 4th row.
                if (scanned == budget.maxScanRecords) { stopped = true; break }
                scanned++
                if (!query.filters.all { holds(it, row[it.field].orEmpty(), kind(it.field)) }) continue
                // A filter on a missing cell tests the empty string, so IS_NULL matches it.
                if (!grouping) { plain += query.columns.map { row[it].orEmpty() }; continue }
                // The group key is the column values followed by the dimension values, in the same
                // order as the result fields.
                val key = query.columns.map { row[it].orEmpty() } + query.dimensions.map { dim ->
                    val value = row[dim.field].orEmpty()
                    // A bucketed dimension truncates a time, for example 10:30 on the 17th with
                    // MONTH becomes midnight on the 1st. An offset time keeps its offset, and a
                    // value that is not a time falls into the "" group.
                    val bucket = dim.bucket ?: return@map value
                    when (val time = ValueComparator.parseTime(value)) {
                        is OffsetDateTime -> OffsetDateTime.of(bucket.truncate(time.toLocalDateTime()), time.offset).toString()
                        is LocalDateTime -> bucket.truncate(time).toString()
                        else -> ""
                    }
                }
                // A new key gets one fresh accumulator per measure. Each measure is fed its
                // field's cell, or null when the measure has no field.
                groups.getOrPut(key) { query.measures.map { Accumulator.forMeasure(it, kind(it.field)) } }
                    .forEachIndexed { i, accumulator -> accumulator.accept(query.measures[i].field?.let { row[it] }) }
            }
            if (stopped) notes += "stopped after scanning ${budget.maxScanRecords} records"
            plain
        }
        // A query with only measures that matched no rows still returns one row, made of the
        // results of accumulators that saw nothing.
        if (grouping) {
            if (groups.isEmpty() && query.columns.isEmpty() && query.dimensions.isEmpty()) {
                groups[emptyList()] = query.measures.map { Accumulator.forMeasure(it, kind(it.field)) }
            }
            // Unreadable counts are summed over all groups for each measure index, giving one note
            // per measure.
            query.measures.forEachIndexed { i, measure ->
                val nulls = groups.values.sumOf { it[i].nullCount() }
                if (nulls > 0) notes += "${measure.output()}: $nulls unreadable values left out"
            }
            // Groups come out in the order their keys were first met, because the map is a
            // LinkedHashMap.
            rows = groups.map { (key, accumulators) -> key + accumulators.map { it.result().orEmpty() } }
        }
        // Sorts by the order entries from last to first. sortedWith is stable, so the first entry
        // ends up primary: for order [a, b], rows sort by b, then by a, and rows tied on a keep
        // their b order.
        for (sort in query.order.reversed()) {
            // resultFields has already required every sort column to be a result field, so i is an
            // index into both the fields and the row.
            val i = plan.fields.indexOfFirst { it.name == sort.column }
            // Values compare by the field's type. When either side does not read as that type,
            // they compare as plain strings.
            val comparator = Comparator<List<String>> { a, b -> ValueComparator.compare(a[i], b[i], plan.fields[i].type) ?: a[i].compareTo(b[i]) }
            rows = rows.sortedWith(if (sort.descending) comparator.reversed() else comparator)
        }
        // The query's limit applies before the budget's row cap. With limit 500 and maxRows 100,
        // 100 rows are returned and coverage is PARTIAL.
        query.limit?.let { rows = rows.take(it) }
        val cut = rows.size > budget.maxRows
        if (cut) {
            rows = rows.take(budget.maxRows)
            notes += "cut to ${budget.maxRows} rows"
        }
        // A row cut outranks a scan stop: PARTIAL wins over SAMPLE.
        val coverage = if (cut) Coverage.PARTIAL else if (stopped) Coverage.SAMPLE else Coverage.COMPLETE
        return ResultTable(plan.fields, rows, coverage, root.relativize(path).toString(), plan.native, System.currentTimeMillis(), notes.joinToString("; ").ifEmpty { null })
    }

    /** A column's kind: the first of NUMBER, TIME, BOOLEAN that reads its values in 1000 rows, else TEXT. */
    private fun describe(path: Path, relation: RelationRef): RelationSchema {
        val reader = reader(path)
        // Only the first 1000 rows are read, and sampleSize records how many there were.
        val sample = reader.readRows(path) { rows -> rows.take(1000).toList() }
        val fields = reader.columnNames().map { name ->
            val values = sample.mapNotNull { it[name] }.filter { it.isNotEmpty() }
            // Comparing a value with itself returns null exactly when it does not read as the
            // kind, so a kind is chosen only if every non-empty sampled value reads as it.
            val kind = listOf(FieldType.NUMBER, FieldType.TIME, FieldType.BOOLEAN).firstOrNull { kind -> values.all { ValueComparator.compare(it, it, kind) != null } } ?: FieldType.TEXT
            RelationField(name, kind.id, kind)
        }
        return RelationSchema(relation, fields, sampled = true, sampleSize = sample.size)
    }

    /**
     * IS_NULL and NOT_NULL look only at emptiness. IN holds when any listed value compares equal.
     * EQ and the ordered ops use only the first value. The ordered ops are false when that value
     * is unreadable as the kind, and the last branch treats any remaining op as >=. With value
     * "10" and GT ["9"], NUMBER gives true, but TEXT compares "10" before "9" and gives false.
     */
    private fun holds(filter: Filter, value: String, kind: FieldType): Boolean {
        val cmp = filter.values.map { ValueComparator.compare(value, it, kind) }
        val first = cmp.firstOrNull()
        return when (filter.op) {
            FilterOp.IS_NULL -> value.isEmpty()
            FilterOp.NOT_NULL -> value.isNotEmpty()
            FilterOp.IN -> 0 in cmp
            FilterOp.EQ -> first == 0
            else -> first != null && when (filter.op) {
                FilterOp.NE -> first != 0
                FilterOp.LT -> first < 0
                FilterOp.LE -> first <= 0
                FilterOp.GT -> first > 0
                else -> first >= 0
            }
        }
    }

    private fun file(binding: Binding, relation: RelationRef): Path {
        // The relation name is resolved as a path under the target folder. Only being a regular
        // file is required here; the extension is not checked.
        val path = root.resolve(binding.target).resolve(relation.name)
        require(path.isRegularFile()) { "no .csv or .tsv file '${relation.name}' in '${binding.target}'" }
        return path
    }

    /** A [CsvRowReader] for [path], its columns from the header line. */
    private fun reader(path: Path): CsvRowReader {
        // Only a lowercase-insensitive "tsv" extension switches to tabs; any other file is read as
        // comma-separated.
        val separator = if (path.extension.lowercase() == "tsv") '\t' else ','
        val header = Files.newBufferedReader(path).use { it.readLine() }.orEmpty()
        // The header is split plainly on the separator, with quotes stripped only from each name's
        // ends, so "id",name gives id and name. An empty or missing first line gives no columns.
        // The LinkedHashSet keeps header order and drops repeated names.
        val columns = if (header.isEmpty()) emptyList() else header.split(separator).map { it.removeSurrounding("\"") }
        return CsvRowReader(path.toString(), columns.toCollection(LinkedHashSet()), separator)
    }

    /**
     * Extensions are lowercased before the check, so .CSV counts as well.
     */
    private fun isTable(path: Path) = path.extension.lowercase() in info.formats

    /** The .csv and .tsv files under [folder] to [depth], hidden ones left out. */
    private fun tables(folder: Path, depth: Int): List<Path> = Files.walk(folder, depth).use { paths ->
        paths.filter { it.isRegularFile() && isTable(it) && folder.relativize(it).none { part -> part.name.startsWith(".") } }.sorted().toList()
    }
}
