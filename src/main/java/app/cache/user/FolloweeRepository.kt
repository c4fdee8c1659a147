/*
 * Caches the followee list in the followees table and searches it by name. Each operation is a
 * cold Observable whose database work runs on the io scheduler only when something subscribes.
 * saveFollowees replaces the whole table with the given list inside one transaction, and
 * searchFollowees reads matching rows back into Contact objects. Both end with onError carrying
 * CacheSchema.buildOpenFailure() when secondaryDb() returns null. Otherwise they emit one value
 * followed by onComplete, or a single onError.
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
import me.zennerel.model.data.user.FolloweeList

object FolloweeRepository {
    fun saveFollowees(model: FolloweeList): Observable<Boolean> =
        Observable.create<Boolean>(FolloweeRepository.FolloweeSaver(model)).subscribeOn(Schedulers.io())

    /**
     * Each subscription runs a fresh query, so subscribing again picks up rows written by a later
     * saveFollowees.
     */
    fun searchFollowees(content: String): Observable<ArrayList<Contact>> =
        Observable.create<ArrayList<Contact>>(FolloweeRepository.FolloweeSearcher(content)).subscribeOn(Schedulers.io())

    class FolloweeSearcher(val content: String) : ObservableOnSubscribe<ArrayList<Contact>> {
        override fun subscribe(emitter: ObservableEmitter<ArrayList<Contact>>) {
            val db = CacheDatabase.getInstance().secondaryDb()
            if (db == null) {
                emitter.onError(CacheSchema.buildOpenFailure())
                return
            }
            var cursor: Cursor? = null
            try {
                // content is wrapped in % on both sides, so it matches anywhere in the name: "an"
                // finds both "Dan" and "Hannah".
                cursor = db.query("select * from followees where name like ?", "%$content%")
                val resultList: ArrayList<Contact> = ArrayList<Contact>()
                // If query returned null, the !! throws inside the try, and the subscriber
                // receives onError instead of an empty list.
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
                // The whole list is emitted once, after the cursor is exhausted; no matches gives
                // an empty list, not an error.
                emitter.onNext(resultList)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                cursor?.close()
            }
        }
    }


    class FolloweeSaver(val model: FolloweeList) : ObservableOnSubscribe<Boolean> {
        override fun subscribe(emitter: ObservableEmitter<Boolean>) {
            val db = CacheDatabase.getInstance().secondaryDb()

            if (db == null) {
                emitter.onError(CacheSchema.buildOpenFailure())
                return
            }

            // The delete and all inserts share this transaction, and end() in finally runs on
            // every path that got past the null check, including exceptions.
            val transaction = db.newTransaction()
            try {
                val clearSql =
                    String.format("delete from %s", "followees")
                // Clearing first makes the save a full replacement: followees that are not in
                // model disappear from the cache.
                db.execute(clearSql)

                val cv = ContentValues()
                // A null followees list skips the loop, so the table is left empty and true is
                // still emitted.
                model.followees?.forEach {
                    // One ContentValues is reused for every row, and clearing it stops fields of
                    // the previous followee from carrying over.
                    cv.clear()
                    cv.put("user_id", it.userId)
                    cv.put("name", it.name)
                    cv.put("avatar", it.avatar)
                    cv.put("gender", it.gender)
                    cv.put("motto", it.motto)
                    cv.put("relationship", it.relationship)
                    cv.put("constellation", it.constellation)
                    db.insert("followees", 5, cv)
                }

                transaction.markSuccessful()

                // Reached only if every insert and transaction.markSuccessful() return without throwing; any
                // failure goes to onError instead.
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
