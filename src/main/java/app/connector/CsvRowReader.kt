/*
 * Streams a delimited file as a sequence of maps keyed by the file's header row. The reported
 * column names come from the constructor, not from the file.
 */
package app.connector

import tools.jackson.dataformat.csv.CsvMapper
import tools.jackson.dataformat.csv.CsvSchema
import java.nio.file.Files
import java.nio.file.Path

/** A delimited [TableReader]: one `ObjectReader` streams each row as a column-name→value map. */
class CsvRowReader(private val id: String, private val headers: Set<String>, private val separator: Char) : TableReader {
    /**
     * Built once per reader; the separator is set when the reader is constructed.
     */
    private val rows = CsvMapper.builder().build().readerFor(Map::class.java)
        .with(CsvSchema.emptySchema().withHeader().withColumnSeparator(separator))
    override fun getId() = id
    override fun columnNames() = headers
    /**
     * The file and row iterator close when block returns, so the sequence must be consumed inside
     * block.
     */
    override fun <T> readRows(path: Path, block: (Sequence<Map<String, String>>) -> T) =
        Files.newBufferedReader(path).use { reader ->
            rows.readValues<Map<String, String>>(reader).use { iterator ->
                block(iterator.asSequence())
            }
        }
}
