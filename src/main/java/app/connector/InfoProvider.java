/*
 * Single-method contract exposing a ConnectorInfo; FileRecognizer and RelationCatalog both extend
 * it.
 */
package app.connector;

import com.altatix.dataengineering.connector.ConnectorInfo;

public interface InfoProvider {
  ConnectorInfo getInfo();
}
