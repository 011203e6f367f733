// Stand-in for the maker's datasource library (com.altatix.datasource), which cannot be had:
// it only opens a JDBC connection for a URL and closes it.
package com.altatix.datasource.engine

import java.sql.Connection
import java.sql.DriverManager

/** A JDBC connection to [url], open until [close]. */
class DatabaseEngine(val url: String) : AutoCloseable {
    val connection: Connection = DriverManager.getConnection(url)

    override fun close() = connection.close()
}
