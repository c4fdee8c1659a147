/*
 * Holds checks on table structure that run against an open SupportSQLiteDatabase, and a shortcut
 * to the shared open-failure error.
 */
package app.db

import android.arch.persistence.db.SupportSQLiteDatabase

/**
 * Schema helpers the migrations and the cache repositories share.
 */
object CacheSchema {

    /**
     * Whether [table] has a column named [column] (PRAGMA table_info lists one row per column).
     * A missing table has no columns.
     */
    fun hasColumn(db: SupportSQLiteDatabase, table: String, column: String): Boolean {
        db.query("PRAGMA table_info($table)").use { cursor ->
            val nameIndex = cursor.getColumnIndex("name")
            while (cursor.moveToNext()) {
                // Column names are compared without case, as SQLite treats them.
                if (column.equals(cursor.getString(nameIndex), ignoreCase = true)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Delegates to DbErrors, so both names give the same exception type.
     */
    fun buildOpenFailure(): Throwable = DbErrors.buildOpenFailure()
}
