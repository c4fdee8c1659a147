/*
 * Keeps a local copy of the follower list in the followers table and lets callers search it by
 * name. saveFollowers and searchFollowers only build cold Observables; the database is touched on
 * the io scheduler when a subscriber arrives, and each subscription repeats the work. The saver
 * deletes every row and inserts the new list under one transaction, while the searcher maps each
 * matching row into a Contact. A missing secondary database ends either stream with
 * CacheSchema.buildOpenFailure() before any query runs.
 */
package app.cache.user

import android.content.ContentValues
import android.database.Cursor
import app.db.CacheDatabase
import app.db.CacheSchema
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.schedulers.Schedulers
import me.zennerel.model.data.user.Contact
import me.zennerel.model.data.user.FollowerList

object FollowerRepository {
    fun saveFollowers(model: FollowerList): Observable<Boolean> =
        Observable.create<Boolean>(FollowerSaver(model)).subscribeOn(Schedulers.io())

    fun searchFollowers(content: String): Observable<ArrayList<Contact>> =
        Observable.create<ArrayList<Contact>>(FollowerSearcher(content)).subscribeOn(Schedulers.io())

    class FollowerSearcher(val content: String) : ObservableOnSubscribe<ArrayList<Contact>> {
        override fun subscribe(emitter: ObservableEmitter<ArrayList<Contact>>) {
            val db = CacheDatabase.getInstance().secondaryDb()
            if (db == null) {
                emitter.onError(CacheSchema.buildOpenFailure())
                return
            }
            var cursor: Cursor? = null
            // The list is built before the query but only emitted after the loop finishes, so a
            // failure partway through never exposes a partial list.
            val resultList: ArrayList<Contact> = ArrayList<Contact>()
            try {
                // The pattern is %content%, a substring match: searching "li" returns both "Alice"
                // and "Olivia".
                cursor = db.query("select * from followers where name like ?", "%$content%")
                while (cursor!!.moveToNext()) {
                    val userId = cursor!!.getInt(cursor!!.getColumnIndex("user_id"))
                    val name = cursor!!.getString(cursor!!.getColumnIndex("name"))
                    val gender = cursor!!.getInt(cursor!!.getColumnIndex("gender"))
                    val avatar = cursor!!.getString(cursor!!.getColumnIndex("avatar"))
                    val motto = cursor!!.getString(cursor!!.getColumnIndex("motto"))
                    val relationship = cursor!!.getInt(cursor!!.getColumnIndex("relationship"))
                    val constellation = cursor!!.getString(cursor!!.getColumnIndex("constellation"))
                    val model = Contact()
                    model.userId = userId
                    model.name = name
                    model.gender = gender
                    model.avatar = avatar
                    model.motto = motto
                    model.relationship = relationship
                    model.constellation = constellation
                    resultList.add(model)
                }
                // Exactly one onNext and then onComplete; an empty result arrives as an empty
                // list.
                emitter.onNext(resultList)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                cursor?.close()
            }
        }
    }

    class FollowerSaver(val model: FollowerList) : ObservableOnSubscribe<Boolean> {
        override fun subscribe(emitter: ObservableEmitter<Boolean>) {
            val db = CacheDatabase.getInstance().secondaryDb()

            if (db == null) {
                emitter.onError(CacheSchema.buildOpenFailure())
                return
            }

            // The transaction is opened after the null check, so end() in finally only ever runs
            // on a transaction that exists.
            val transaction = db.newTransaction()
            try {
                val clearSql =
                    String.format("delete from %s", "followers")
                // Emptying the table first means the stored set equals model.followers afterwards,
                // not a merge with older rows.
                db.execute(clearSql)

                val cv = ContentValues()
                // With model.followers null, nothing is inserted, the table is left empty, and the
                // stream still reports true.
                model.followers?.forEach {
                    cv.clear()
                    cv.put("user_id", it.userId)
                    cv.put("name", it.name)
                    cv.put("avatar", it.avatar)
                    cv.put("gender", it.gender)
                    cv.put("motto", it.motto)
                    cv.put("relationship", it.relationship)
                    cv.put("constellation", it.constellation)
                    // Any insert exception skips markSuccessful and jumps to onError, and end() is
                    // still called.
                    db.insert("followers", 5, cv)
                }

                transaction.markSuccessful()

                // Only reached after all inserts and transaction.markSuccessful() complete without an
                // exception.
                emitter.onNext(true)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                transaction.end()
            }
        }
    }
}
