/*
 * Creates a new SQLiteCantOpenDatabaseException on each call, always with the same message.
 */
package app.db

import android.database.sqlite.SQLiteCantOpenDatabaseException

/**
 * The error the cache streams signal when a cache database could not be opened.
 */
object DbErrors {

    fun buildOpenFailure(): Throwable {
        return SQLiteCantOpenDatabaseException("cache database is not available")
    }
}
