package com.altatix.dataengineering.connector

import com.altatix.dataengineering.read.FieldType

/**
 * One field of a [RelationSchema]: its [name], raw source [type], normalized [kind], and [nullable].
 */
data class RelationField(val name: String, val type: String, val kind: FieldType, val nullable: Boolean = true)
