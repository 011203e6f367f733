package com.altatix.dataengineering

import com.altatix.dataengineering.connector.Binding
import com.altatix.dataengineering.connector.RelationRef

/** A request to describe one relation. */
public data class DescribeRequest(
  val binding: Binding = Binding(),
  val relation: RelationRef = RelationRef(),
)
