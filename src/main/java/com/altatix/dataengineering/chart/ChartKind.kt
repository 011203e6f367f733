package com.altatix.dataengineering.chart

import com.fasterxml.jackson.annotation.JsonValue

/** The kind of view to draw with the resolved data. */
enum class ChartKind(@get:JsonValue val id: String) {
    /**
     * Jackson writes the id, not the constant name, so changing an id changes serialized output.
     */
    LINE("line"),
    AREA("area"),
    BAR("bar"),
    SCATTER("scatter"),
    TABLE("table"),
}
