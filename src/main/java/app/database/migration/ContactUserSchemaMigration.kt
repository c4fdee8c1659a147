/*
 * Callback for a SQLite helper that builds six tables when the database is created: user, contact,
 * lark_recent_player, followees, followers and cluster. On any upgrade, it adds four columns to
 * contact and user if they are absent. The create statements already declare those four columns.
 * Both paths must therefore use the same names and types, so that fresh and upgraded databases end
 * up alike.
 */
package app.database.migration

import android.arch.persistence.db.SupportSQLiteDatabase
import android.arch.persistence.db.SupportSQLiteOpenHelper
import app.db.CacheSchema
import java.util.Locale

class ContactUserSchemaMigration(version: Int) : SupportSQLiteOpenHelper.Callback(version) {

    /**
     * Each column is checked and added on its own, so a database that already has some of them
     * gets only the rest. The version numbers are never read. Rows that already exist hold NULL in
     * each added column.
     */
    override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (!CacheSchema.hasColumn(db, "contact", "constellation")) {
            db.execSQL(String.format(Locale.getDefault(), "ALTER TABLE %s ADD %s varchar(20)", "contact", "constellation"))
        }
        if (!CacheSchema.hasColumn(db, "user", "iduet_info")) {
            db.execSQL(String.format(Locale.getDefault(), "ALTER TABLE %s ADD %s varchar(100)", "user", "iduet_info"))
        }
        if (!CacheSchema.hasColumn(db, "user", "label_own")) {
            db.execSQL(String.format(Locale.getDefault(), "ALTER TABLE %s ADD %s varchar(1024)", "user", "label_own"))
        }
        if (!CacheSchema.hasColumn(db, "user", "label_like")) {
            db.execSQL(String.format(Locale.getDefault(), "ALTER TABLE %s ADD %s varchar(1024)", "user", "label_like"))
        }
    }

    /**
     * The tables declare no foreign keys to one another, so this order does not change the result.
     * Unlike the nullable create methods, db here is never null.
     */
    override fun onCreate(db: SupportSQLiteDatabase) {
        createUserTable(db)
        createContactTable(db)
        createLarkRecentPlayerTable(db)
        createFolloweesTable(db)
        createFollowersTable(db)
        createClusterTable(db)
    }

    fun createClusterTable(db: SupportSQLiteDatabase?) {
        db?.execSQL("CREATE TABLE IF NOT EXISTS cluster" +
                " (room_id VARCHAR(50) PRIMARY KEY, name VARCHAR(50), icon VARCHAR(50), " +
                "notice VARCHAR(100), owner_id INTEGER, member_type INTEGER,member_total INTEGER);")
    }

    fun createContactTable(db: SupportSQLiteDatabase?) {
        // Rows inserted without country_code get 'CN'. SQLite treats these VARCHAR lengths only as
        // text affinity and does not cut longer values.
        db?.execSQL("CREATE TABLE IF NOT EXISTS contact" +
                " (user_id INTEGER PRIMARY KEY, sync_id INTEGER, name VARCHAR(50), note VARCHAR(50), " +
                "gender INTEGER, avatar VARCHAR(100), birthday VARCHAR(30), country_code VARCHAR(20) DEFAULT 'CN', " +
                "province VARCHAR(50), city VARCHAR(50), motto VARCHAR(255), call_price INTEGER, " +
                "constellation VARCHAR(20), login_time VARCHAR(30), call_duration VARCHAR(30), " +
                "money_paid INTEGER, relationship INTEGER);")
    }

    /**
     * Followees and followers share one column layout. Their constellation is VARCHAR(255), not
     * the VARCHAR(20) used in user and contact.
     */
    fun createFolloweesTable(db: SupportSQLiteDatabase?) {
        db?.execSQL("CREATE TABLE IF NOT EXISTS followees" +
                " (user_id INTEGER PRIMARY KEY, name VARCHAR(50), gender INTEGER, avatar VARCHAR(100), " +
                "motto VARCHAR(255), relationship INTEGER,constellation VARCHAR(255));")
    }

    fun createFollowersTable(db: SupportSQLiteDatabase?) {
        db?.execSQL("CREATE TABLE IF NOT EXISTS followers" +
                " (user_id INTEGER PRIMARY KEY, name VARCHAR(50), gender INTEGER, avatar VARCHAR(100), " +
                "motto VARCHAR(255), relationship INTEGER,constellation VARCHAR(255));")
    }

    fun createLarkRecentPlayerTable(db: SupportSQLiteDatabase?) {
        // This table keys rows on userId, not the user_id used by the other tables, so queries
        // against it must use that name.
        db?.execSQL("CREATE TABLE IF NOT EXISTS lark_recent_player" +
                " (userId INTEGER PRIMARY KEY, update_time VARCHAR(30));")
    }


    fun createUserTable(db: SupportSQLiteDatabase?) {
        // level is the only BLOB column. The last three columns match what onUpgrade adds to older
        // databases.
        db?.execSQL("CREATE TABLE IF NOT EXISTS user" +
                " (user_id INTEGER PRIMARY KEY, name VARCHAR(50), gender INTEGER, avatar VARCHAR(100), " +
                "phone_code VARCHAR(20), mobile VARCHAR(30), birthday VARCHAR(30), province VARCHAR(50), " +
                "city VARCHAR(50), tags VARCHAR(255), medal VARCHAR(255), motto VARCHAR(255), " +
                "photos VARCHAR(1024), call_price INTEGER, balance INTEGER, level BLOB, " +
                "call_duration VARCHAR(30), state INTEGER, sns_type INTEGER, verify_state INTEGER, " +
                "call_background VARCHAR(100), anony_call_switch INTEGER, geo_switch INTEGER, " +
                "followers_total INTEGER, constellation VARCHAR(20), iduet_info VARCHAR(100), " +
                "label_own VARCHAR(1024), label_like VARCHAR(1024));")
    }

}
