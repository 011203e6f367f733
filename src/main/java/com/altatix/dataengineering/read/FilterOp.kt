package com.altatix.dataengineering.read

import com.fasterxml.jackson.annotation.JsonValue

/**
 * Comparison operators a query filter can use.
 *
 * @param arity operand count the operator takes: -1 = one-or-more ([IN]), 0 = none
 *   ([IS_NULL], [NOT_NULL]), n > 0 = exactly n.
 */
@Suppress("MagicNumber")
enum class FilterOp(
    @JsonValue val id: String,
    val arity: Int,
) {
    /**
     * The id, not the constant name, is the JSON form, so renaming an id changes the wire format.
     */
    EQ("eq", 1),
    NE("ne", 1),
    LT("lt", 1),
    LE("le", 1),
    GT("gt", 1),
    GE("ge", 1),
    IN("in", -1),
    IS_NULL("is_null", 0),
    NOT_NULL("not_null", 0),
}
