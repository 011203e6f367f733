package com.altatix.dataengineering

import com.altatix.dataengineering.connector.Binding
import com.altatix.dataengineering.read.AggregateQuery
import com.altatix.dataengineering.read.ReadBudget

/** A read: where (binding), what (query), an optional digest, and the budget. */
public data class ReadRequest(
  val binding: Binding = Binding(),
  val query: AggregateQuery = AggregateQuery(),
  val digest: String? = null,
  val budget: ReadBudget = ReadBudget(),
)
