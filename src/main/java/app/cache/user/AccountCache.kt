/*
 * Caches signed-in accounts in the account table of the primary cache database. Each read or write
 * is wrapped in an RxJava Single or Observable that does its work on the io scheduler when
 * subscribed. Three flag columns decide where an account appears: the login list, the phone login
 * list and the account list. saveAccount sets these flags and trims each list to its newest rows
 * by _id, hideAccount clears one flag, and deleteHiddenAccounts removes rows whose three flags are
 * all cleared. The login_state column is read by getLoginUserId and written by setLoginState and
 * saveAccount, and every task emits an error when the primary database cannot be obtained.
 */
package app.cache.user

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.db.CacheDatabase
import app.db.DbErrors
import com.squareup.sqlbrite3.BriteDatabase
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.core.SingleOnSubscribe
import io.reactivex.rxjava3.schedulers.Schedulers
import me.zennerel.model.data.user.PWUser
import java.util.ArrayList

object AccountCache {
    private object DeleteHiddenAccountsTask : SingleOnSubscribe<Boolean> {

        override fun subscribe(emitter: SingleEmitter<Boolean>) {
            // Holds the CacheDatabase instance's monitor while deleting. SetLoginStateTask takes
            // the same lock, so those two never run at once; the other tasks here do not take it.
            synchronized(CacheDatabase.getLazyInstance()) {
                val db = CacheDatabase.getLazyInstance().getPrimaryDb()
                if (db != null) {
                    try {
                        // Removes only rows hidden from all three lists, which is where
                        // saveAccount's trimming and hideAccount leave accounts that no list
                        // shows. True is emitted even when no row matched.
                        db.execute("delete from account where show_in_login_list = 0 and show_in_account_list = 0 and show_in_phone_login = 0")
                        emitter.onSuccess(true)
                    } catch (e: Exception) {
                        emitter.onError(e)
                    }
                } else {
                    emitter.onError(DbErrors.buildOpenFailure())
                }
            }
        }

    }

    /**
     * Single.create runs the task anew on each subscription, on an io thread, so nothing is
     * deleted until something subscribes.
     */
    fun deleteHiddenAccounts(): Single<Boolean> = Single.create(DeleteHiddenAccountsTask)
            .subscribeOn(Schedulers.io())

    fun saveAccount(model: PWUser, hideInLogin: Boolean = false, showInPhoneLogin: Boolean = false) : Observable<PWUser> = Observable.create(SaveAccountTask(model, hideInLogin, showInPhoneLogin))
            .subscribeOn(Schedulers.io())

    /**
     * The delete, the insert and the three trims share one transaction. If any step throws,
     * markSuccessful is never reached before end, so all of them are rolled back together.
     */
    private class SaveAccountTask(private val user: PWUser, private val hideInLogin: Boolean, private val showInPhoneLogin: Boolean) : ObservableOnSubscribe<PWUser> {
        override fun subscribe(emitter: ObservableEmitter<PWUser>) {
            val db = CacheDatabase.getLazyInstance().getPrimaryDb()
            if (db == null) {
                emitter.onError(DbErrors.buildOpenFailure())
                return
            }
            val tran = db.newTransaction()
            try {
                // Removing this user's existing row first means the save always writes a fresh row
                // instead of updating the old one. The account is then ranked by that new row's
                // _id in the trims below.
                db.delete("account", "user_id = ?", *arrayOf(user.userId.toString()))

                val values = ContentValues()
                values.apply {
                    put("user_id", user.userId)
                    put("avatar", user.avatar)
                    put("name", user.name)
                    put("login_account", user.loginAccount)
                    put("phone_code", user.phoneCode)
                    // Marks the saved account as logged in without clearing other rows, unlike
                    // setLoginState, so several rows can hold login_state 1 afterwards.
                    put("login_state", 1)
                    if (hideInLogin) {
                        put("show_in_login_list", 0)
                    } else {
                        put("show_in_login_list", 1)
                    }
                    if (showInPhoneLogin) {
                        put("show_in_phone_login", 1)
                    } else {
                        put("show_in_phone_login", 0)
                    }
                    // Always visible in the account list, so every save pushes the account into
                    // the newest three there.
                    put("show_in_account_list", 1)
                }
                db.insert("account", SQLiteDatabase.CONFLICT_REPLACE, values)
                // Keep only the most recent accounts visible in each list
                db.execute("update account set show_in_login_list = 0 where _id not in (select _id from account where show_in_login_list = 1 order by _id desc limit 5)")
                // Same trim for the phone login list: with flagged rows _id 2, 4, 6, 7, 9 and 11,
                // the five highest (11, 9, 7, 6, 4) stay and row 2 drops to 0. Rows already at 0
                // are rewritten to 0.
                db.execute("update account set show_in_phone_login = 0 where _id not in (select _id from account where show_in_phone_login = 1 order by _id desc limit 5)")
                // The account list keeps three, matching the limit AccountListQuery reads with.
                db.execute("update account set show_in_account_list = 0 where _id not in (select _id from account where show_in_account_list = 1 order by _id desc limit 3)")
                tran.markSuccessful()
                // The emitted user is the model passed in, not a row read back from the table.
                emitter.onNext(user)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                tran.end()
            }
        }
    }

    fun getLoginUserId(): Observable<Int> = Observable.create(LoginUserIdQuery)
            .subscribeOn(Schedulers.io())

    private object LoginUserIdQuery : ObservableOnSubscribe<Int> {
        override fun subscribe(emitter: ObservableEmitter<Int>) {
            val db = CacheDatabase.getLazyInstance().getPrimaryDb()
            var cursor: Cursor? = null
            if (db == null) {
                emitter.onError(DbErrors.buildOpenFailure())
                return
            }
            try {
                cursor = db.query("select user_id from account where login_state = 1", *arrayOf<Any>())
                var userId = 0
                // Walks every logged-in row and keeps the user_id of the last one the cursor
                // returns; the query has no ordering. Since saveAccount can leave several rows at
                // 1, which one wins follows the database's return order, and with no such row the
                // result stays 0.
                while (cursor.moveToNext()) {
                    userId = cursor.getInt(cursor.getColumnIndex("user_id"))
                }
                emitter.onNext(userId)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                cursor?.close()
            }
        }
    }

    private object AccountListQuery : ObservableOnSubscribe<ArrayList<PWUser>> {
        override fun subscribe(emitter: ObservableEmitter<ArrayList<PWUser>>) {
            val db = CacheDatabase.getLazyInstance().getPrimaryDb()
            var cursor: Cursor? = null
            if (db == null) {
                emitter.onError(DbErrors.buildOpenFailure())
                return
            }
            try {
                // Reads the same newest three that saveAccount trims the account list to, highest
                // _id first.
                cursor = db.query("select * from account where show_in_account_list = 1 order by _id desc limit 3", *arrayOf<Any>())
                val users = arrayListOf<PWUser>()
                while (cursor!!.moveToNext()) {
                    val user = PWUser()
                    user.userId = cursor.getInt(cursor.getColumnIndex("user_id"))
                    user.avatar = cursor.getString(cursor.getColumnIndex("avatar"))
                    // login_account is read into mobile here, while the login list queries read it
                    // into loginAccount. phone_code is not read in this query.
                    user.mobile = cursor.getString(cursor.getColumnIndex("login_account"))
                    user.name = cursor.getString(cursor.getColumnIndex("name"))
                    users.add(user)
                }
                emitter.onNext(users)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                cursor?.close()
            }
        }
    }

    fun getAccountListUsers() : Observable<ArrayList<PWUser>> = Observable.create(AccountListQuery)
            .subscribeOn(Schedulers.io())

    private object LoginListQuery : ObservableOnSubscribe<ArrayList<PWUser>> {
        override fun subscribe(emitter: ObservableEmitter<ArrayList<PWUser>>) {
            val db = CacheDatabase.getLazyInstance().getPrimaryDb()
            val users = arrayListOf<PWUser>()
            var cursor: Cursor? = null
            if (db == null) {
                emitter.onError(DbErrors.buildOpenFailure())
                return
            }
            try {
                // Up to five rows, newest first, filling loginAccount and phoneCode besides id,
                // avatar and name.
                cursor = db.query("select * from account where show_in_login_list = 1 order by _id desc limit 5", *arrayOf<Any>())
                while (cursor.moveToNext()) {
                    val user = PWUser()
                    user.userId = cursor.getInt(cursor.getColumnIndex("user_id"))
                    user.avatar = cursor.getString(cursor.getColumnIndex("avatar"))
                    user.name = cursor.getString(cursor.getColumnIndex("name"))
                    user.loginAccount = cursor.getString(cursor.getColumnIndex("login_account"))
                    user.phoneCode = cursor.getString(cursor.getColumnIndex("phone_code"))
                    users.add(user)
                }
                emitter.onNext(users)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                cursor?.close()
            }
        }
    }

    fun getLoginListUsers() : Observable<ArrayList<PWUser>> = Observable.create(LoginListQuery)
            .subscribeOn(Schedulers.io())

    private object PhoneLoginListQuery : ObservableOnSubscribe<ArrayList<PWUser>> {
        override fun subscribe(emitter: ObservableEmitter<ArrayList<PWUser>>) {
            val db = CacheDatabase.getLazyInstance().getPrimaryDb()
            val users = arrayListOf<PWUser>()
            var cursor: Cursor? = null
            if (db == null) {
                emitter.onError(DbErrors.buildOpenFailure())
                return
            }
            try {
                // Identical to LoginListQuery except for the flag column it filters on.
                cursor = db.query("select * from account where show_in_phone_login = 1 order by _id desc limit 5", *arrayOf<Any>())
                while (cursor.moveToNext()) {
                    val user = PWUser()
                    user.userId = cursor.getInt(cursor.getColumnIndex("user_id"))
                    user.avatar = cursor.getString(cursor.getColumnIndex("avatar"))
                    user.name = cursor.getString(cursor.getColumnIndex("name"))
                    user.loginAccount = cursor.getString(cursor.getColumnIndex("login_account"))
                    user.phoneCode = cursor.getString(cursor.getColumnIndex("phone_code"))
                    users.add(user)
                }
                emitter.onNext(users)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                cursor?.close()
            }
        }
    }

    fun getPhoneLoginUsers() : Observable<ArrayList<PWUser>> = Observable.create(PhoneLoginListQuery)
            .subscribeOn(Schedulers.io())

    private class UpdatePhoneInfoTask(private val phone: String, private val phoneCode: String, private val userId: Int) : SingleOnSubscribe<Boolean> {
        override fun subscribe(emitter: SingleEmitter<Boolean>) {
            val db = CacheDatabase.getLazyInstance().getPrimaryDb()
            if (db == null) {
                emitter.onError(DbErrors.buildOpenFailure())
                return
            }
            try {
                val values = ContentValues()
                values.apply {
                    put("login_account", phone)
                    put("phone_code", phoneCode)
                }
                // Changes only the phone columns of rows matching userId. If no row matches,
                // nothing changes and true is still emitted.
                db.update("account", SQLiteDatabase.CONFLICT_NONE, values, "user_id = ?", *arrayOf(userId.toString()))
                emitter.onSuccess(true)
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }
    }

    fun updatePhoneInfo(userId: Int, phone: String, phoneCode: String) : Single<Boolean> = Single.create(UpdatePhoneInfoTask(phone, phoneCode, userId))
            .subscribeOn(Schedulers.io())

    private class HideAccountTask(private val fromAccountList: Boolean, private val userId: Int, private val fromPhoneLogin: Boolean) : ObservableOnSubscribe<Boolean> {
        override fun subscribe(emitter: ObservableEmitter<Boolean>) {
            val db = CacheDatabase.getLazyInstance().getPrimaryDb()
            if (db == null) {
                emitter.onError(DbErrors.buildOpenFailure())
                return
            }
            try {
                // Only one flag is cleared per call, and fromAccountList takes priority over
                // fromPhoneLogin; with both false the login list flag is cleared. For example,
                // HideAccountTask(true, 7, true) clears only show_in_account_list for user 7.
                if (fromAccountList) {
                    db.execute("update account set show_in_account_list = 0 where user_id = ?", userId)
                } else if (fromPhoneLogin) {
                    db.execute("update account set show_in_phone_login = 0 where user_id = ?", userId)
                } else {
                    db.execute("update account set show_in_login_list = 0 where user_id = ?", userId)
                }
                emitter.onNext(true)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }
    }

    /**
     * The row stays in the table; deleteHiddenAccounts removes it only once all three flags are 0.
     */
    fun hideAccount(userId: Int, fromAccountList: Boolean = false, fromPhoneLogin: Boolean = false) : Observable<Boolean> = Observable.create(HideAccountTask(fromAccountList, userId, fromPhoneLogin))
            .subscribeOn(Schedulers.io())

    private class SetLoginStateTask(private val loginState: Int, private val userId: Int) : ObservableOnSubscribe<Boolean> {
        override fun subscribe(emitter: ObservableEmitter<Boolean>) {
            synchronized(CacheDatabase.getLazyInstance()) {
                val db = CacheDatabase.getLazyInstance().getPrimaryDb()
                // tran is set only when loginState == 1, so markSuccessful() and end() below run only on the
                // login path.
                var tran: BriteDatabase.Transaction? = null
                if (db == null) {
                    emitter.onError(DbErrors.buildOpenFailure())
                    return
                }
                try {
                    // Logging in clears the login state of every other account first
                    if (loginState == 1) {
                        // Clearing every row and setting the target run in one transaction, so if
                        // the second statement throws, the clear is rolled back too. For example,
                        // setLoginState(5, 1) leaves user 5 as the only row at 1.
                        tran = db.newTransaction()
                        db.execute("update account set login_state = ?", 0)
                    }
                    // For any other loginState this is the only statement, run without a
                    // transaction, and it touches just this user's row. For example,
                    // setLoginState(5, 0) logs out user 5 and leaves the others unchanged.
                    db.execute("update account set login_state = " + loginState + " where user_id = ?", userId)
                    tran?.let {
                        it.markSuccessful()
                    }
                    emitter.onNext(true)
                    emitter.onComplete()
                } catch (e: Exception) {
                    emitter.onError(e)
                } finally {
                    tran?.let {
                        it.end()
                    }
                }
            }
        }
    }

    fun setLoginState(userId: Int, loginState: Int) : Observable<Boolean> = Observable.create(SetLoginStateTask(loginState, userId))
            .subscribeOn(Schedulers.io())

    private class UpdateAccountProfileTask(private val name: String, private val avatar: String, private val userId: Int) : ObservableOnSubscribe<Boolean> {
        override fun subscribe(emitter: ObservableEmitter<Boolean>) {
            val db = CacheDatabase.getLazyInstance().getPrimaryDb()
            if (db == null) {
                emitter.onError(DbErrors.buildOpenFailure())
                return
            }
            try {
                val values = ContentValues()
                values.apply {
                    put("name", name)
                    put("avatar", avatar)
                }
                // Writes only name and avatar for rows matching userId, and emits true whether or
                // not any row matched.
                db.update("account", SQLiteDatabase.CONFLICT_REPLACE, values, "user_id = ?", *arrayOf(userId.toString()))
                emitter.onNext(true)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }
    }

    fun updateAccountProfile(userId: Int, name: String, avatar: String): Observable<Boolean> = Observable.create(UpdateAccountProfileTask(name, avatar, userId))
            .subscribeOn(Schedulers.io())
}
