/*
 * Callback for a SQLite helper that builds the account, gift and red_theme tables when the
 * database is first created. On any upgrade, it adds the show_in_phone_login column to account if
 * that column is missing. onCreate only calls the three create methods, and those can also be
 * called on their own.
 */
package app.database.migration

import android.arch.persistence.db.SupportSQLiteDatabase
import android.arch.persistence.db.SupportSQLiteOpenHelper
import app.db.CacheSchema
import java.util.Locale

/**
 * 新增字段 -- 登陆页面是否显示
 */
class AccountSchemaMigration(version: Int) : SupportSQLiteOpenHelper.Callback(version) {

    /**
     * The same check runs whatever oldVersion and newVersion are. The guard keeps a repeated
     * upgrade from failing, because SQLite rejects adding a column that already exists. Rows
     * written before the ALTER read NULL in the new column.
     */
    override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (!CacheSchema.hasColumn(db, "account", "show_in_phone_login")) {
            db.execSQL(String.format(Locale.getDefault(), "ALTER TABLE %s ADD show_in_phone_login INTEGER", "account"))
        }
    }

    override fun onCreate(db: SupportSQLiteDatabase) {
        createAccountTable(db)
        createGiftTable(db)
        createRedThemeTable(db)
    }

    /**
     * If db is null, nothing runs and no error is raised. IF NOT EXISTS leaves an existing table
     * and its rows untouched, so repeat calls are harmless.
     */
    fun createGiftTable(db: SupportSQLiteDatabase?) {
        db?.execSQL("CREATE TABLE IF NOT EXISTS gift" +
                " (gift_id INTEGER PRIMARY KEY, gift_name VARCHAR(30), gift_style INTEGER, gift_image_path VARCHAR(100), gift_version INTEGER, gift_json_path VARCHAR(100));")
    }

    /**
     * The column list already includes show_in_phone_login, so a fresh database never needs the
     * upgrade step. Keep this statement and onUpgrade in step.
     */
    fun createAccountTable(db: SupportSQLiteDatabase?) {
        db?.execSQL("CREATE TABLE IF NOT EXISTS account" +
                " (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, name VARCHAR(50), avatar VARCHAR(100), " +
                "login_account VARCHAR(50), phone_code VARCHAR(20), login_state INTEGER, show_in_login_list INTEGER, " +
                "show_in_account_list INTEGER, show_in_phone_login INTEGER);")
    }

    fun createRedThemeTable(db: SupportSQLiteDatabase?) {
        db?.execSQL("CREATE TABLE IF NOT EXISTS red_theme" +
                " (red_id INTEGER PRIMARY KEY, red_name VARCHAR(30), red_version INTEGER, red_color VARCHAR(30), " +
                "red_top_image_path VARCHAR(100), red_bottom_image_path VARCHAR(100), red_open_image_path VARCHAR(100), " +
                "red_result_image_path VARCHAR(100));")
    }

}
