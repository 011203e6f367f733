/*
 * Adds a two-step read to catalog access: prepareAggregate turns an aggregate query and the
 * relation's schema into a PreparedRead. executeRead then runs that plan under a read budget to
 * yield a ResultTable.
 */
package app.connector;

import com.altatix.dataengineering.connector.Binding;
import com.altatix.dataengineering.connector.RelationSchema;
import com.altatix.dataengineering.read.AggregateQuery;
import com.altatix.dataengineering.read.PreparedRead;
import com.altatix.dataengineering.read.ReadBudget;
import com.altatix.dataengineering.read.ResultTable;

import kotlin.coroutines.Continuation;

public interface QueryPlanner extends RelationCatalog {
  Object prepareAggregate(
      Binding binding,
      AggregateQuery query,
      RelationSchema schema,
      Continuation<? super PreparedRead> continuation);

  /**
   * Takes the plan from prepareAggregate, with a Binding passed to both calls.
   */
  Object executeRead(
      Binding binding,
      PreparedRead plan,
      ReadBudget budget,
      Continuation<? super ResultTable> continuation);
}
