/*
 * Remembers which user ids were played with recently, each stamped with a save time in the
 * lark_recent_player table of secondaryDb(). saveRecentPlayers inserts the ids in one transaction,
 * and loadRecentPlayers first prunes old rows, then returns ids newest first. Both wait until
 * subscription and run on the io scheduler. The timestamp text written by the saver is what the
 * loader's julianday comparison parses.
 */
package app.cache.user

import android.content.ContentValues
import android.database.Cursor
import app.db.CacheDatabase
import app.db.CacheSchema
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.core.SingleOnSubscribe
import io.reactivex.rxjava3.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object RecentPlayerRepository {
    fun loadRecentPlayers(count: Int): Observable<ArrayList<Int>> =
        Observable.create(RecentPlayerLoader(count)).subscribeOn(Schedulers.io())

    fun saveRecentPlayers(uidList: ArrayList<Int>): Single<Boolean> =
        Single.create(RecentPlayerSaver(uidList)).subscribeOn(Schedulers.io())

    class RecentPlayerLoader(val count: Int) : ObservableOnSubscribe<ArrayList<Int>> {
        override fun subscribe(emitter: ObservableEmitter<ArrayList<Int>>) {
            val db = CacheDatabase.getInstance().secondaryDb()
            if (db == null) {
                emitter.onError(CacheSchema.buildOpenFailure())
                return
            }

            var cursor: Cursor? = null
            try {
                // Drop entries older than three days
                db.execute("delete from lark_recent_player where julianday('now') - julianday(update_time) > 3")

                // A count above zero caps the rows, so count 10 returns at most the ten newest
                // ids; zero or a negative count returns them all.
                val sql =
                    if (count > 0) "select userId from lark_recent_player order by update_time desc limit $count"
                    else "select userId from lark_recent_player order by update_time desc"
                cursor = db.query(sql)

                val uidList = arrayListOf<Int>()
                while (cursor!!.moveToNext()) {
                    val userId = cursor.getInt(cursor.getColumnIndex("userId"))
                    uidList.add(userId)
                }

                emitter.onNext(uidList)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                cursor?.close()
            }
        }
    }

    class RecentPlayerSaver(val uidList: ArrayList<Int>) : SingleOnSubscribe<Boolean> {
        override fun subscribe(emitter: SingleEmitter<Boolean>) {
            val db = CacheDatabase.getInstance().secondaryDb()
            if (db == null) {
                emitter.onError(CacheSchema.buildOpenFailure())
                return
            }

            val transaction = db.newTransaction()
            try {
                val cv = ContentValues()
                // One timestamp is taken before the loop, so every id in this call shares the same
                // update_time.
                val updateTime =
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
                // Rows are only appended here; nothing is deleted first, so older entries remain
                // until the loader prunes them.
                for (userId in uidList) {
                    cv.clear()
                    cv.put("userId", userId)
                    cv.put("update_time", updateTime)
                    db.insert("lark_recent_player", 5, cv)
                }

                transaction.markSuccessful()
                // Emitted only after every insert and transaction.markSuccessful() return without throwing.
                emitter.onSuccess(true)
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                transaction.end()
            }
        }

    }
}
