/*
 * Suspending catalog lookups scoped by a Binding, plus connector info: list the relations it
 * exposes, then describe one relation's schema from a RelationRef, such as one that listRelations
 * returned.
 */
package app.connector;

import com.altatix.dataengineering.connector.Binding;
import com.altatix.dataengineering.connector.RelationRef;
import com.altatix.dataengineering.connector.RelationSchema;

import java.util.List;

import kotlin.coroutines.Continuation;

public interface RelationCatalog extends InfoProvider {
  Object listRelations(Binding binding, Continuation<? super List<RelationRef>> continuation);

  Object describeRelation(
      Binding binding,
      RelationRef relation,
      Continuation<? super RelationSchema> continuation);
}
