/*
 * Caches one user profile in a "user" table of the secondary database and exposes reads and writes
 * of it as RxJava streams. Each public function wraps a nested OnSubscribe handler in
 * Observable.create or Single.create and subscribes on the io scheduler, so the database work runs
 * only when subscribed, and off the caller's thread. Every handler gets the secondary database,
 * emits the DbErrors open failure if it is null, and otherwise runs one query or statement,
 * emitting a result or the caught exception. Whole-profile writes go through toContentValues, and
 * QueryUserOnSubscribe reads those columns back, splitting tags and parsing JSON columns with
 * Gson. isUserLoggedIn alone is synchronous and blocks its caller.
 */
package app.cache.user

import android.content.ContentValues
import android.database.Cursor
import app.db.CacheDatabase
import app.db.DbErrors
import app.util.JsonUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.core.SingleOnSubscribe
import io.reactivex.rxjava3.schedulers.Schedulers
import me.zennerel.model.data.media.Image
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.data.user.UserAchievement
import me.zennerel.model.data.user.UserBrief
import me.zennerel.model.data.user.UserLabelModel
import me.zennerel.model.data.user.UserLabels
import me.zennerel.model.data.user.UserLevel
import timber.log.Timber

object UserDao {

    /**
     * 保存
     */
    fun saveUser(model: PWUser): Observable<PWUser> {
        // The Observable is cold, so each subscription runs the delete-and-insert again. It emits
        // the same model instance that was passed in.
        return Observable.create(SaveUserOnSubscribe(model)).subscribeOn(Schedulers.io())
    }

    /**
     * 替换已有的用户
     */
    fun replaceUser(model: PWUser): Observable<Boolean> {
        // Runs the same delete-then-insert as saveUser, but emits true instead of the model.
        return Observable.create(ReplaceUserOnSubscribe(model)).subscribeOn(Schedulers.io())
    }

    /**
     * 更新用户
     */
    fun updateUser(model: PWUser): Observable<Boolean> {
        // Writes every mapped column without inserting, so an empty table stays empty while true
        // is still emitted.
        return Observable.create(UpdateUserOnSubscribe(model)).subscribeOn(Schedulers.io())
    }

    /**
     * 获取用户
     */
    fun getUser(): Observable<PWUser> = Observable.create(QueryUserOnSubscribe).subscribeOn(Schedulers.io())

    /**
     * 获取用户简要信息
     */
    val userBrief: Observable<UserBrief>
        get() = Observable.create(QueryUserBriefOnSubscribe).subscribeOn(Schedulers.io())

    /**
     * 获取用户当前的状态
     */
    val state: Observable<Int>
        get() = Observable.create(QueryStateOnSubscribe).subscribeOn(Schedulers.io())

    /**
     * 更新用户的通话费用
     */
    fun updateCallPrice(price: Int): Observable<Boolean> {
        return Observable.create(UpdateCallPriceOnSubscribe(price)).subscribeOn(Schedulers.io())
    }

    /**
     * 更新用户的通话背景
     */
    fun updateCallBackground(url: String): Observable<Boolean> {
        return Observable.create(UpdateCallBackgroundOnSubscribe(url)).subscribeOn(Schedulers.io())
    }

    /**
     * 更新用户的手机号
     */
    fun updateMobile(phone: String): Single<Boolean> {
        // Uses Single, so a subscriber gets exactly one success or one error, with no separate
        // completion.
        return Single.create(UpdateMobileOnSubscribe(phone)).subscribeOn(Schedulers.io())
    }


    /**
     * 查询当前用户是否已经登录
     */
    fun isUserLoggedIn(): Boolean {

            // Both values start at 0, so if no row is read they fail the uid > 0 check.
            var uid = 0
            var loggedIn = 0

            // A missing database returns false directly instead of raising an error, unlike the
            // stream-based reads.
            val db = CacheDatabase.getInstance()
                    .secondaryDb ?: return false

            var cursor: Cursor? = null
            try {
                // Only the first row is read, even if the table holds more than one.
                cursor = db.query("select user_id, state from user")
                if (cursor!!.moveToFirst()) {
                    uid = cursor.getInt(cursor.getColumnIndex("user_id"))
                    loggedIn = cursor.getInt(cursor.getColumnIndex("state"))
                }
            } catch (e: Exception) {
                // The exception is logged and swallowed, leaving uid and loggedIn at 0, so the
                // result is false.
                Timber.e(e.message)
            } finally {
                if (cursor != null) {
                    cursor.close()
                }
            }

            // Logged in means user_id > 0, state == 1 and the account marked logged in (login_state,
            // which a logout clears). An empty table, a missing database or a query failure all
            // report false.
            return uid > 0 && loggedIn == 1 && AccountCache.getLoginUserId().onErrorReturnItem(0).blockingFirst() == uid
        }

    /**
     * 查用户余额
     */
    fun getBalance(): Observable<Int> = Observable.create(QueryBalanceOnSubscribe).subscribeOn(Schedulers.io())

    /**
     * 更新用户余额
     */
    fun updateBalance(balance: Int): Observable<Boolean> {
        return Observable.create(UpdateBalanceOnSubscribe(balance)).subscribeOn(Schedulers.io())
    }

    /**
     * 查询用户头像
     */
    fun getAvatar(): Observable<String> = Observable.create(QueryAvatarOnSubscribe).subscribeOn(Schedulers.io())

    /**
     * Clears the table and inserts the given user, so the stored profile becomes this one row.
     */
    class SaveUserOnSubscribe(private val user: PWUser) : ObservableOnSubscribe<PWUser> {

        override fun subscribe(e: ObservableEmitter<PWUser>) {
            val db = CacheDatabase.getInstance().secondaryDb

            if (db == null) {
                e.onError(DbErrors.buildOpenFailure())
                return
            }

            // The delete and the insert share one transaction, which is marked successful only
            // after both return without throwing. The finally block ends the transaction on both
            // the success and the error path.
            val t = db.newTransaction()
            try {
                db.execute(String.format("delete from %s", "user"))
                db.insert("user", 0, UserDao.toContentValues(user))
                t.markSuccessful()
                e.onNext(user)
                e.onComplete()
            } catch (error: Exception) {
                e.onError(error)
            } finally {
                t.end()
            }
        }
    }


    /**
     * Uses the same transaction steps as SaveUserOnSubscribe and differs only in emitting true.
     */
    class ReplaceUserOnSubscribe(private val user: PWUser) : ObservableOnSubscribe<Boolean> {

        override fun subscribe(e: ObservableEmitter<Boolean>) {
            val db = CacheDatabase.getInstance().secondaryDb

            if (db == null) {
                e.onError(DbErrors.buildOpenFailure())
                return
            }

            val t = db.newTransaction()
            try {
                db.execute(String.format("delete from %s", "user"))
                db.insert("user", 0, UserDao.toContentValues(user))
                t.markSuccessful()
                e.onNext(true)
                e.onComplete()
            } catch (error: Exception) {
                e.onError(error)
            } finally {
                t.end()
            }
        }
    }


    /**
     * Emits the state column of the first row, or 0 when the table is empty.
     */
    object QueryStateOnSubscribe : ObservableOnSubscribe<Int> {
        override fun subscribe(e: ObservableEmitter<Int>) {

            var state = 0
            val db = CacheDatabase.getInstance()
                    .secondaryDb
            if (db == null) {
                e.onError(DbErrors.buildOpenFailure())
                return
            }

            var cursor: Cursor? = null
            try {
                cursor = db.query("select state from user")
                if (cursor!!.moveToFirst()) {
                    state = cursor.getInt(cursor.getColumnIndex("state"))
                }

                e.onNext(state)
                e.onComplete()
            } catch (error: Exception) {
                e.onError(error)
            } finally {
                if (cursor != null) {
                    cursor.close()
                }
            }
        }
    }


    object QueryUserOnSubscribe : ObservableOnSubscribe<PWUser> {

        /**
         * These TypeToken subclasses carry the generic list type to Gson, so JSON arrays become
         * lists of the named element class rather than generic maps.
         */
        private class UserAchievementListToken : TypeToken<ArrayList<UserAchievement>>()
        private class ImageListToken : TypeToken<ArrayList<Image>>()
        private class UserLabelOwnListToken : TypeToken<ArrayList<UserLabelModel>>()
        /**
         * Has the same type argument as UserLabelOwnListToken, so either token yields the same
         * list type.
         */
        private class UserLabelLikeListToken : TypeToken<ArrayList<UserLabelModel>>()

        override fun subscribe(e: ObservableEmitter<PWUser>) {

            val db = CacheDatabase.getInstance().secondaryDb

            if (db == null) {
                e.onError(DbErrors.buildOpenFailure())
                return
            }

            /**
             * If no row exists, this default instance is emitted unchanged.
             */
            val user = PWUser()

            var cursor: Cursor? = null
            try {
                cursor = db.query("select * from user")
                if (cursor!!.moveToFirst()) {
                    user.userId = cursor.getInt(cursor.getColumnIndex("user_id"))
                    user.gender = cursor.getInt(cursor.getColumnIndex("gender"))
                    user.avatar = cursor.getString(cursor.getColumnIndex("avatar"))
                    user.birthday = cursor.getString(cursor.getColumnIndex("birthday"))
                    user.city = cursor.getString(cursor.getColumnIndex("city"))
                    user.balance = cursor.getInt(cursor.getColumnIndex("balance"))
                    user.callPrice = cursor.getInt(cursor.getColumnIndex("call_price"))
                    user.province = cursor.getString(cursor.getColumnIndex("province"))
                    user.motto = cursor.getString(cursor.getColumnIndex("motto"))
                    user.state = cursor.getInt(cursor.getColumnIndex("state"))
                    user.name = cursor.getString(cursor.getColumnIndex("name"))
                    user.callDuration = cursor.getLong(cursor.getColumnIndex("call_duration"))
                    user.mobile = cursor.getString(cursor.getColumnIndex("mobile"))
                    user.snsType = cursor.getInt(cursor.getColumnIndex("sns_type"))
                    user.verifyState = cursor.getInt(cursor.getColumnIndex("verify_state"))
                    user.callBackground = cursor.getString(cursor.getColumnIndex("call_background"))
                    // The switch is stored as an integer, and any value above 0 reads back as
                    // true.
                    user.anonyCallSwitch = cursor.getInt(cursor.getColumnIndex("anony_call_switch")) > 0
                    user.geoSwitch = cursor.getInt(cursor.getColumnIndex("geo_switch"))

                    val tagsStr = cursor.getString(cursor.getColumnIndex("tags"))
                    if (!tagsStr.isNullOrEmpty()) {
                        // Splitting on commas keeps empty pieces, so "a,,b" gives ["a", "", "b"].
                        // A null or empty column leaves tags at its default.
                        user.tags = tagsStr.split(',').toTypedArray()
                    }

                    // One Gson instance decodes the medal, photos, level and both label columns of
                    // this row.
                    val gson = Gson()

                    val medalStr = cursor.getString(cursor.getColumnIndex("medal"))
                    if (!medalStr.isNullOrEmpty()) {
                        user.medal = gson.fromJson(medalStr, UserAchievementListToken().type)
                    }

                    val photosStr = cursor.getString(cursor.getColumnIndex("photos"))
                    if (!photosStr.isNullOrEmpty()) {
                        user.photos = gson.fromJson(photosStr, ImageListToken().type)
                    }

                    val levelStr = cursor.getString(cursor.getColumnIndex("level"))
                    if (!levelStr.isNullOrEmpty()) {
                        // Unlike the list columns, level holds a single JSON object.
                        user.level = gson.fromJson(levelStr, UserLevel::class.java)
                    }

                    val shouldSet1Str = cursor.getString(cursor.getColumnIndex("label_own"))
                    var labelsOwn: ArrayList<UserLabelModel>? = null
                    // Marks whether the label_own column had content, independently of what the
                    // JSON parsed to.
                    var shouldSet1 = false
                    if (!shouldSet1Str.isNullOrEmpty()) {
                        labelsOwn = gson.fromJson(shouldSet1Str, UserLabelOwnListToken().type)
                        shouldSet1 = true
                    }

                    val shouldSet2Str = cursor.getString(cursor.getColumnIndex("label_like"))
                    var labelsLike: ArrayList<UserLabelModel>? = null
                    var shouldSet2 = false
                    if (!shouldSet2Str.isNullOrEmpty()) {
                        labelsLike = gson.fromJson(shouldSet2Str, UserLabelLikeListToken().type)
                        shouldSet2 = true
                    }

                    // 任一标签列有数据时才设置标签
                    if (shouldSet2 || shouldSet1) {
                        // When only one column had data, the other side stays null. For example,
                        // label_like set and label_own empty gives own = null and like = the
                        // parsed list.
                        val labels = UserLabels()
                        labels.own = labelsOwn
                        labels.like = labelsLike
                        user.userLabels = labels
                    }

                    // The remaining scalar columns are read after the labels. Any cursor or JSON
                    // failure above jumps to onError, and nothing is emitted.
                    user.followersTotal = cursor.getInt(cursor.getColumnIndex("followers_total"))
                    user.constellation = cursor.getString(cursor.getColumnIndex("constellation"))
                    user.phoneCode = cursor.getString(cursor.getColumnIndex("phone_code"))
                    user.iduetInfo = cursor.getString(cursor.getColumnIndex("iduet_info"))
                }

                // On the empty-table path this emits the default PWUser, and subscribers are not
                // told that no row existed.
                e.onNext(user)
                e.onComplete()
            } catch (error: Exception) {
                e.onError(error)
            } finally {
                if (cursor != null) {
                    cursor.close()
                }
            }
        }
    }


    /**
     * Reads only user_id, gender, avatar and name from the first row. When the table is empty, it
     * emits a default UserBrief.
     */
    object QueryUserBriefOnSubscribe : ObservableOnSubscribe<UserBrief> {

        override fun subscribe(e: ObservableEmitter<UserBrief>) {
            val db = CacheDatabase.getInstance().secondaryDb

            if (db == null) {
                e.onError(DbErrors.buildOpenFailure())
                return
            }

            val userBrief = UserBrief()
            var cursor: Cursor? = null
            try {
                cursor = db.query("select * from user")
                if (cursor!!.moveToFirst()) {
                    userBrief.userId = cursor.getInt(cursor.getColumnIndex("user_id"))
                    userBrief.gender = cursor.getInt(cursor.getColumnIndex("gender"))
                    userBrief.avatar = cursor.getString(cursor.getColumnIndex("avatar"))
                    userBrief.name = cursor.getString(cursor.getColumnIndex("name"))
                }
                e.onNext(userBrief)
                e.onComplete()
            } catch (error: Exception) {
                e.onError(error)
            } finally {
                if (cursor != null) {
                    cursor.close()
                }
            }

        }
    }


    /**
     * The UPDATE has no WHERE clause, so it sets call_price on every row. The handler emits true
     * even when no row exists.
     */
    class UpdateCallPriceOnSubscribe(private val price: Int) : ObservableOnSubscribe<Boolean> {

        override fun subscribe(e: ObservableEmitter<Boolean>) {
            val db = CacheDatabase.getInstance().secondaryDb

            if (db == null) {
                e.onError(DbErrors.buildOpenFailure())
                return
            }

            try {
                // The price is passed as a bound argument to the "?" placeholder rather than
                // formatted into the SQL.
                db.execute("update user set call_price = ?", price)
                e.onNext(true)
                e.onComplete()
            } catch (error: Exception) {
                e.onError(error)
            }

        }


    }

    /**
     * Like UpdateCallPriceOnSubscribe, this updates every row with no WHERE clause and reports
     * true regardless of how many rows changed.
     */
    class UpdateCallBackgroundOnSubscribe(private val callBackground: String) : ObservableOnSubscribe<Boolean> {

        override fun subscribe(e: ObservableEmitter<Boolean>) {
            val db = CacheDatabase.getInstance().secondaryDb

            if (db == null) {
                e.onError(DbErrors.buildOpenFailure())
                return
            }

            try {
                db.execute("update user set call_background = ?", callBackground)
                e.onNext(true)
                e.onComplete()
            } catch (error: Exception) {
                e.onError(error)
            }

        }


    }

    /**
     * The Single counterpart of the other column updates: it signals onSuccess(true) once instead
     * of onNext then onComplete.
     */
    class UpdateMobileOnSubscribe(private val mobile: String) : SingleOnSubscribe<Boolean> {

        override fun subscribe(e: SingleEmitter<Boolean>) {
            val db = CacheDatabase.getInstance().secondaryDb

            if (db == null) {
                e.onError(DbErrors.buildOpenFailure())
                return
            }

            try {
                db.execute("update user set mobile = ?", mobile)
                e.onSuccess(true)
            } catch (error: Exception) {
                e.onError(error)
            }

        }


    }

    /**
     * Maps the whole user through toContentValues and passes no where clause to update. It ignores
     * the return value and emits true.
     */
    class UpdateUserOnSubscribe(private val user: PWUser) : ObservableOnSubscribe<Boolean> {
        override fun subscribe(e: ObservableEmitter<Boolean>) {
            val db = CacheDatabase.getInstance().secondaryDb

            if (db == null) {
                e.onError(DbErrors.buildOpenFailure())
                return
            }

            try {
                db.update("user", 0, UserDao.toContentValues(user), null)
                e.onNext(true)
                e.onComplete()
            } catch (error: Exception) {
                e.onError(error)
            }
        }
    }

    /**
     * Overwrites the stored balance with the given value on every row in the table.
     */
    class UpdateBalanceOnSubscribe(private val balance: Int) : ObservableOnSubscribe<Boolean> {

        override fun subscribe(e: ObservableEmitter<Boolean>) {
            val db = CacheDatabase.getInstance().secondaryDb

            if (db == null) {
                e.onError(DbErrors.buildOpenFailure())
                return
            }

            try {
                // It sets a new absolute value rather than applying an increment, so callers must
                // pass the final balance.
                db.execute("update user set balance = ?", balance)
                e.onNext(true)
                e.onComplete()
            } catch (error: Exception) {
                e.onError(error)
            }

        }


    }

    /**
     * Emits the first row's avatar, or "" when there is no row or the column is NULL.
     */
    internal object QueryAvatarOnSubscribe : ObservableOnSubscribe<String> {
        override fun subscribe(e: ObservableEmitter<String>) {
            val db = CacheDatabase.getInstance().secondaryDb

            if (db == null) {
                e.onError(DbErrors.buildOpenFailure())
                return
            }

            var cursor: Cursor? = null
            try {
                cursor = db.query("select avatar from user")

                // An empty table or a NULL avatar column yields "" because RxJava 3 rejects null
                // in onNext.
                val avatar = if (cursor!!.moveToFirst()) {
                    cursor.getString(cursor.getColumnIndex("avatar")) ?: ""
                } else {
                    ""
                }

                e.onNext(avatar)
                e.onComplete()
            } catch (error: Exception) {
                e.onError(error)
            } finally {
                // Closes the cursor on the success path and on the error path.
                cursor?.close()
            }

        }
    }

    /**
     * Emits the first row's balance as an Int, or 0 when the table is empty.
     */
    internal object QueryBalanceOnSubscribe : ObservableOnSubscribe<Int> {
        override fun subscribe(e: ObservableEmitter<Int>) {
            val db = CacheDatabase.getInstance().secondaryDb

            if (db == null) {
                e.onError(DbErrors.buildOpenFailure())
                return
            }

            var cursor: Cursor? = null
            try {
                cursor = db.query("select balance from user")

                var balance = 0
                if (cursor!!.moveToFirst()) {
                    // The column is read as text and parsed, so "250" gives 250. A NULL or
                    // non-numeric value makes parseInt throw NumberFormatException, which reaches
                    // the subscriber through onError.
                    val balanceStr = cursor.getString(cursor.getColumnIndex("balance"))
                    balance = Integer.parseInt(balanceStr)
                }

                e.onNext(balance)
                e.onComplete()
            } catch (error: Exception) {
                e.onError(error)
            } finally {
                if (cursor != null) {
                    cursor.close()
                }
            }

        }
    }

    /**
     * 转换对象为ContentValues
     */
    private fun toContentValues(user: PWUser): ContentValues {
        // The keys here are the column names that QueryUserOnSubscribe reads back, so adding or
        // renaming a field means changing both places.
        val values = ContentValues()
        values.put("user_id", user.userId)
        // Tags are stored as one string, which the reader splits on commas.
        values.put("tags", user.tagsToString())
        // List and object fields are stored as JSON text, which the reader decodes with Gson and
        // the matching TypeToken or class.
        values.put("medal", JsonUtils.toJson(user.medal))
        values.put("birthday", user.birthday)
        values.put("state", user.state)
        values.put("avatar", user.avatar)
        values.put("city", user.city)
        values.put("motto", user.motto)
        values.put("call_price", user.callPrice)
        values.put("balance", user.balance)
        values.put("name", user.name)
        values.put("province", user.province)
        values.put("gender", user.gender)
        values.put("call_duration", user.callDuration)
        values.put("photos", JsonUtils.toJson(user.photos))
        values.put("mobile", user.mobile)
        values.put("sns_type", user.snsType)
        values.put("verify_state", user.verifyState)
        values.put("call_background", user.callBackground)
        // This puts a Boolean, and the reader turns any integer above 0 back into true.
        values.put("anony_call_switch", user.anonyCallSwitch)
        values.put("geo_switch", user.geoSwitch)
        values.put("level", JsonUtils.toJson(user.level))
        values.put("followers_total", user.followersTotal)
        values.put("constellation", user.constellation)
        values.put("phone_code", user.phoneCode)
        values.put("iduet_info", user.iduetInfo)
        // The two label lists get separate columns, and the reader builds a UserLabels only when
        // at least one of them is non-empty.
        values.put("label_own", JsonUtils.toJson(user.userLabels?.own))
        values.put("label_like", JsonUtils.toJson(user.userLabels?.like))
        return values
    }
}
