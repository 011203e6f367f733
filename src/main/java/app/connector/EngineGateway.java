/*
 * Declares suspending access to a database addressed by a connection URL: opening an engine,
 * listing and describing its relations, and running SQL with string parameters under a ReadBudget.
 */
package app.connector;

import com.altatix.dataengineering.connector.RelationRef;
import com.altatix.dataengineering.connector.RelationSchema;
import com.altatix.dataengineering.read.ReadBudget;
import com.altatix.dataengineering.sqlsource.GatewayRows;
import com.altatix.datasource.engine.DatabaseEngine;

import java.util.List;

import kotlin.coroutines.Continuation;

public interface EngineGateway {
  /**
   * Each method has the Kotlin suspending-call shape: the returned Object is either the result or
   * the suspension marker, and a suspended result arrives through the continuation.
   */
  Object openEngine(String connectionUrl, Continuation<? super DatabaseEngine> continuation);

  Object listRelations(
      String connectionUrl, Continuation<? super List<RelationRef>> continuation);

  Object describeRelation(
      String connectionUrl,
      RelationRef relation,
      Continuation<? super RelationSchema> continuation);

  Object queryRows(
      String connectionUrl,
      String sql,
      List<String> parameters,
      ReadBudget budget,
      Continuation<? super GatewayRows> continuation);
}
