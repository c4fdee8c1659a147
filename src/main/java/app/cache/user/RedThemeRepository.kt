/*
 * Records a red theme's name, id, version, colour and four image paths as one row in the red_theme
 * table of primaryDb().
 */
package app.cache.user

import android.content.ContentValues
import app.db.CacheDatabase
import timber.log.Timber

object RedThemeRepository {
    fun saveRedTheme(
        redName: String,
        redId: Int,
        redVersion: Int,
        redColor: String,
        topImagePath: String,
        bottomImagePath: String,
        openImagePath: String,
        resultImagePath: String
    ) {
        // Synchronous on the caller's thread. With no database nothing is stored, and an insert
        // failure goes to Timber.d without reaching the caller.
        val db = CacheDatabase.getInstance().primaryDb()
        db?.let {
            try {
                // Each of the eight parameters goes into its own red_ column of a single row;
                // nothing here reads the table first.
                val cv = ContentValues()
                cv.put("red_name", redName)
                cv.put("red_id", redId)
                cv.put("red_version", redVersion)
                cv.put("red_color", redColor)
                cv.put("red_top_image_path", topImagePath)
                cv.put("red_bottom_image_path", bottomImagePath)
                cv.put("red_open_image_path", openImagePath)
                cv.put("red_result_image_path", resultImagePath)
                it.insert("red_theme", 5, cv)
            } catch (e: Exception) {
                Timber.d(e)
            }
        }
    }
}
