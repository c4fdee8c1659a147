/*
 * Stores gift metadata (name, id, version, style and two file paths) in the gift table of
 * primaryDb(), and loads or removes it. loadGifts and deleteGift defer their work to the io
 * scheduler and report a missing database as onError. saveGift, by contrast, writes immediately on
 * the caller's thread and swallows failures. GiftLoader reads back the same columns that saveGift
 * writes, so the two must agree on column names.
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
import me.zennerel.model.data.gift.GiftMaterial
import timber.log.Timber

object GiftRepository {
    /**
     * GiftLoader is a stateless singleton, so every subscription shares it, and each one re-runs
     * the full query.
     */
    fun loadGifts(): Observable<ArrayList<GiftMaterial>> =
        Observable.create<ArrayList<GiftMaterial>>(GiftLoader).subscribeOn(Schedulers.io())

    /**
     * A Single gives exactly one onSuccess or onError per subscription.
     */
    fun deleteGift(giftId: Int): Single<Boolean> =
        Single.create<Boolean>(GiftDeleter(giftId)).subscribeOn(Schedulers.io())

    /**
     * Runs synchronously on the caller's thread. With no database it does nothing. An insert
     * failure is passed to Timber.d and not rethrown, so the caller cannot tell whether the gift
     * was stored.
     */
    fun saveGift(
        giftName: String,
        giftId: Int,
        version: Int,
        style: Int,
        imagesPath: String,
        jsonPath: String
    ) {
        val db = CacheDatabase.getInstance().primaryDb()
        db?.let {
            try {
                // The column names here must stay in step with the ones GiftLoader reads back.
                val cv = ContentValues()
                cv.put("gift_name", giftName)
                cv.put("gift_style", style)
                cv.put("gift_image_path", imagesPath)
                cv.put("gift_json_path", jsonPath)
                cv.put("gift_id", giftId)
                cv.put("gift_version", version)
                it.insert("gift", 5, cv)
            } catch (e: Exception) {
                Timber.d(e)
            }
        }
    }

    /**
     * Deletes by gift_id only; the image and JSON files at the stored paths are not touched here.
     */
    class GiftDeleter(val giftId: Int) : SingleOnSubscribe<Boolean> {
        override fun subscribe(emitter: SingleEmitter<Boolean>) {
            val db = CacheDatabase.getInstance().primaryDb()
            if (db == null) {
                emitter.onError(CacheSchema.buildOpenFailure())
                return
            }

            try {
                // giftId is bound as a parameter, and the Single reports true even when no row had
                // that id, because the result of execute is not examined.
                db.execute("delete from gift where gift_id = ?", giftId)
                emitter.onSuccess(true)
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }
    }

    object GiftLoader : ObservableOnSubscribe<ArrayList<GiftMaterial>> {
        override fun subscribe(emitter: ObservableEmitter<ArrayList<GiftMaterial>>) {
            val db = CacheDatabase.getInstance().primaryDb()
            if (db == null) {
                emitter.onError(CacheSchema.buildOpenFailure())
                return
            }

            val resultList: ArrayList<GiftMaterial> = ArrayList<GiftMaterial>()
            var cursor: Cursor? = null
            try {
                // There is no filter or order: every stored gift is returned, in whatever order
                // the query yields.
                cursor = db.query("select * from gift")
                while (cursor!!.moveToNext()) {
                    val name = cursor!!.getString(cursor!!.getColumnIndex("gift_name"))
                    val giftId = cursor!!.getInt(cursor!!.getColumnIndex("gift_id"))
                    val version = cursor!!.getInt(cursor!!.getColumnIndex("gift_version"))
                    val model = GiftMaterial()
                    model.giftId = giftId
                    model.name = name
                    model.version = version
                    model.jsonPath = cursor!!.getString(cursor!!.getColumnIndex("gift_json_path"))
                    model.imagePath = cursor!!.getString(cursor!!.getColumnIndex("gift_image_path"))
                    model.style = cursor!!.getInt(cursor!!.getColumnIndex("gift_style"))
                    resultList.add(model)
                }
                // A single list holding all gifts is emitted, then completion follows; an empty
                // table yields an empty list.
                emitter.onNext(resultList)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                // The cursor is closed on both paths, including an exception from a column read.
                cursor?.close()
            }
        }
    }
}
