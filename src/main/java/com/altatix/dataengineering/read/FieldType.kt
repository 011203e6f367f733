/*
 * Sorts SQL type names into five broad categories by case-insensitive prefix matching, and Jackson
 * serializes each category as its id string. fromSqlType strips wrapper types first, then tests
 * the prefix lists in a fixed order where the first match wins.
 */
package com.altatix.dataengineering.read

import com.fasterxml.jackson.annotation.JsonValue

/**
 * Broad category of a column's SQL type.
 */
enum class FieldType(
    @get:JsonValue val id: String,
) {
    NUMBER("number"),
    TIME("time"),
    BOOLEAN("boolean"),
    TEXT("text"),
    OTHER("other"),

    ;

    companion object {
        private val WRAPPERS = listOf("nullable(", "lowcardinality(")

        /**
         * These are prefixes, so int also matches integer and int64.
         */
        private val NUMERIC_TYPES =
            listOf(
                "int", "uint", "tinyint", "smallint", "mediumint", "bigint", "numeric", "decimal",
                "dec(", "float", "double", "real", "money", "smallmoney", "number", "serial",
                "bigserial", "smallserial",
            )
        private val TIME_TYPES = listOf("date", "time", "datetime", "timestamp")
        private val TEXT_TYPES =
            listOf(
                "char", "varchar", "nvarchar", "nchar", "text", "ntext", "tinytext", "mediumtext",
                "longtext", "citext", "string", "fixedstring", "uuid", "enum", "clob", "character",
            )

        /** Maps a SQL type name to a [FieldType] after unwrapping nullable(...)/lowcardinality(...); unrecognised types map to OTHER. */
        fun fromSqlType(sqlType: String): FieldType {
            var t = sqlType.trim().lowercase()
            // Peels wrappers from the outside in; e.g. Nullable(LowCardinality(String)) becomes
            // lowcardinality(string), then string, so the result is TEXT.
            while (WRAPPERS.any { t.startsWith(it) }) t = t.substringAfter('(').removeSuffix(")")
            return when {
                // This is checked before the numeric list because interval starts with the prefix
                // int and would otherwise map to NUMBER.
                t.startsWith("interval") -> OTHER
                NUMERIC_TYPES.any { t.startsWith(it) } -> NUMBER
                TIME_TYPES.any { t.startsWith(it) } -> TIME
                // The prefix bool covers both bool and boolean, while bit must match exactly.
                t.startsWith("bool") || t == "bit" -> BOOLEAN
                TEXT_TYPES.any { t.startsWith(it) } -> TEXT
                else -> OTHER
            }
        }
    }
}
