/*
 * Lists files under a root path and classifies each one as a Recognition, alongside connector
 * info.
 */
package app.connector;

import com.altatix.dataengineering.connector.Recognition;

import java.nio.file.Path;
import java.util.List;

public interface FileRecognizer extends InfoProvider {
  List<Path> listFiles(Path root);

  Recognition recognize(Path file);
}
