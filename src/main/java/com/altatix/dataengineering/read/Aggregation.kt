/*
 * Names the supported aggregate functions; Jackson writes each constant as its id string instead
 * of the constant name.
 */
package com.altatix.dataengineering.read

import com.fasterxml.jackson.annotation.JsonValue

enum class Aggregation(
    @get:JsonValue val id: String,
) {
    COUNT("count"),
    COUNT_DISTINCT("count_distinct"),
    SUM("sum"),
    AVG("avg"),
    MIN("min"),
    MAX("max"),

    ;

    /** True only for sum and avg. */
    val numeric: Boolean get() = this == SUM || this == AVG
}
