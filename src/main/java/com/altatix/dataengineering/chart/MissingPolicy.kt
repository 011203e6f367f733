package com.altatix.dataengineering.chart

import com.fasterxml.jackson.annotation.JsonValue

/** How a column's absent (empty) cells affect the series. */
enum class MissingPolicy(@get:JsonValue val id: String) {
    /** Break the line at missing points. */
    GAP("gap"),

    /** Read missing as zero. */
    ZERO("zero"),
}
