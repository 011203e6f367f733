/*
 * Gives a reader's id and column names, and reads a file's rows as a sequence of column-to-value
 * string maps handed to a caller-supplied function.
 */
package app.connector;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

public interface TableReader {
  String getId();

  Set<String> columnNames();

  <T> T readRows(
      Path file,
      Function1<? super Sequence<? extends Map<String, String>>, ? extends T> reader);
}
