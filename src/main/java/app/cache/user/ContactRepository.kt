/*
 * Reads and writes the contact table of the cache database, offering each operation either as an
 * RxJava Observable or Single or as a blocking call. Each reactive method wraps a private
 * OnSubscribe whose subscribe body runs on the io scheduler, so nothing touches the database until
 * someone subscribes, and every subscription runs the statement again. Most bodies fetch the
 * database from CacheDatabase.lazyInstance and signal DbErrors.buildOpenFailure() when it is null.
 * Reads map cursor columns by name onto Friend, UserBrief or SearchUserModel and close the cursor
 * in finally. The list and search queries keep only rows whose relationship equals
 * UserRelationship.FRIEND.value.
 */
package app.cache.user

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.SparseArray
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
import me.zennerel.model.data.search.SearchUserModel
import me.zennerel.model.data.user.Friend
import me.zennerel.model.data.user.FriendList
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.data.user.UserBrief
import me.zennerel.model.data.user.UserNoteList
import me.zennerel.model.data.user.UserRelationship

object ContactRepository {

    /**
     * Rewrites the nine profile columns set in UpdateContactOnSubscribe on the row with this user
     * id. Note, relationship, sync_id and the counters keep their stored values.
     */
    fun updateUser(contact: PWUser): Observable<Boolean> {
        return Observable.create(UpdateContactOnSubscribe(contact)).subscribeOn(Schedulers.io())
    }

    private class UpdateContactOnSubscribe(private val contact: PWUser) : ObservableOnSubscribe<Boolean> {
        override fun subscribe(subscriber: ObservableEmitter<Boolean>) {
            // A null database ends the stream with an error and returns, so neither onNext nor
            // onComplete follows.
            val db = CacheDatabase.lazyInstance.getSecondaryDb()
            if (db == null) {
                subscriber.onError(DbErrors.buildOpenFailure())
                return
            }
            try {
                val values = ContentValues()
                values.put("name", contact.name)
                values.put("avatar", contact.avatar)
                values.put("gender", contact.gender)
                values.put("motto", contact.motto)
                values.put("birthday", contact.birthday)
                values.put("call_price", contact.callPrice)
                values.put("province", contact.province)
                values.put("constellation", contact.constellation)
                values.put("city", contact.city)

                // The user id is bound as a string argument. A user id with no row changes
                // nothing, and the stream still emits true, because the affected-row count is not
                // read.
                db.update("contact", SQLiteDatabase.CONFLICT_NONE,
                        values, "user_id = ?",
                        *arrayOf(contact.userId.toString()))
                // Emits exactly one true and then completes, so callers see a single value per
                // subscription.
                subscriber.onNext(true)
                subscriber.onComplete()
            } catch (e: Exception) {
                subscriber.onError(e)
            }
        }
    }

    /**
     * A limit of zero or less adds no limit clause, so every friend row comes back. A limit of 20
     * appends "limit 20" after the login_time ordering.
     */
    fun loadBriefs(limit: Int): Observable<ArrayList<UserBrief>> {
        return Observable.create(FriendBriefsOnSubscribe(limit)).subscribeOn(Schedulers.io())
    }

    /**
     * When no row has this user id, the stream emits a Friend with its default field values rather
     * than an error.
     */
    fun loadFriend(userId: Int): Observable<Friend> {
        return Observable.create(FriendOnSubscribe(userId)).subscribeOn(Schedulers.io())
    }

    /**
     * True only when a row exists with this user id and its relationship equals the FRIEND value.
     * A stored row with any other relationship yields false.
     */
    fun isFriend(userId: Int): Observable<Boolean> {
        return Observable.create(IsFriendOnSubscribe(userId)).subscribeOn(Schedulers.io())
    }

    /**
     * Runs on the caller's thread and wraps every insert in one transaction. If any insert throws,
     * the exception propagates and end() runs without markSuccessful, so none of the batch is
     * kept. A null friends list commits an empty transaction. Each insert uses CONFLICT_REPLACE,
     * so an incoming row that collides with an existing row on a unique constraint replaces that
     * row in full, including its note.
     */
    fun saveFriendList(friendModel: FriendList, database: BriteDatabase) {
        val transaction = database.newTransaction()
        try {
            // One ContentValues is reused for every friend. clear() at the top of each pass keeps
            // columns of the previous friend from carrying over.
            val values = ContentValues()
            friendModel.friends?.forEach {
                values.clear()
                values.put("user_id", it.userId)
                // The sync_id comes from the list's next value, not from the friend, so every row
                // of one batch shares it. loadLatestSyncId later returns the largest such value.
                values.put("sync_id", friendModel.next)
                values.put("name", it.name)
                values.put("note", it.note)
                values.put("avatar", it.avatar)
                values.put("birthday", it.birthday)
                values.put("gender", it.gender)
                values.put("call_price", it.callPrice)
                values.put("motto", it.motto)
                values.put("country_code", it.countryCode)
                values.put("province", it.province)
                values.put("city", it.city)
                values.put("login_time", it.loginTime)
                values.put("call_duration", it.callDuration)
                values.put("constellation", it.constellation)
                values.put("money_paid", it.moneyPaid)
                values.put("relationship", it.relationship)
                database.insert("contact", SQLiteDatabase.CONFLICT_REPLACE, values)
            }
            // Reached only when every insert returned without throwing. end() in finally then
            // commits.
            transaction.markSuccessful()
        } finally {
            transaction.end()
        }
    }

    /**
     * Matches the text as a substring of name or note among friend rows and returns only id, name,
     * note, gender and avatar for each match.
     */
    fun searchUsers(contentString: String): Observable<ArrayList<SearchUserModel>> {
        return Observable.create(SearchUsersOnSubscribe(contentString)).subscribeOn(Schedulers.io())
    }

    /**
     * Blocking call that writes one counter column per friend, chosen by field, inside one
     * transaction. Returns 1 when the transaction was marked successful. Returns 0 when the
     * database is missing, when the list is null, or when an update threw; in that last case the
     * exception is swallowed and the transaction rolls back. For example, field 4 with three
     * friends issues three money_paid updates, and a throw on the second leaves none of them
     * stored.
     */
    fun updateFriendField(friendModel: FriendList, field: Int): Int {
        val db = CacheDatabase.lazyInstance.getSecondaryDb() ?: return 0
        if (friendModel.friends == null) return 0
        // The null check on the line above allows the non-null assertion here.
        friendModel.friends!!.let {
            val transaction = db.newTransaction()
            val values = ContentValues()
            try {
                // 3 updates the call duration, 4 the money paid, any other value the login time
                when (field) {
                    3 -> {
                        it.forEach {
                            values.clear()
                            values.put("call_duration", it.callDuration)
                            // A conflict algorithm of 0 is SQLiteDatabase.CONFLICT_NONE. Each
                            // statement touches only the row whose user_id matches, and ids with
                            // no row are skipped silently.
                            db.update("contact", 0, values, "user_id=?",
                                    *arrayOf(it.userId.toString()))
                        }
                    }
                    4 -> {
                        it.forEach {
                            values.clear()
                            values.put("money_paid", it.moneyPaid)
                            db.update("contact", 0, values, "user_id=?",
                                    *arrayOf(it.userId.toString()))
                        }
                    }
                    else -> {
                        it.forEach {
                            values.clear()
                            values.put("login_time", it.loginTime)
                            db.update("contact", 0, values, "user_id=?",
                                    *arrayOf(it.userId.toString()))
                        }
                    }
                }
                transaction.markSuccessful()
                // The return happens inside try, so the finally block still calls end(), which
                // commits before the value reaches the caller.
                return 1
            } catch (e: Exception) {

            } finally {
                transaction.end()
            }
        }
        // Reached after the catch above has swallowed a failed update, or when let finishes
        // without returning.
        return 0
    }

    /**
     * A null notes list returns at once without starting a transaction. An existing row gets only
     * its note updated; a new row carries only user_id and note.
     */
    fun saveNotes(list: UserNoteList, database: BriteDatabase) {
        // The let block runs only for a non-null notes list, so the transaction is opened only
        // when there is something to write.
        list.notes?.let {
            val transaction = database.newTransaction()
            try {
                val values = ContentValues()
                it.forEach {
                    values.clear()
                    values.put("user_id", it.userId)
                    values.put("note", it.note)
                    // The update returns the number of rows changed. Zero means no row has this
                    // user id, so the same values are inserted as a new row.
                    if (database.update("contact", SQLiteDatabase.CONFLICT_NONE, values,
                                    "user_id = ?", *arrayOf(it.userId.toString())) == 0) {
                        database.insert("contact", SQLiteDatabase.CONFLICT_REPLACE, values)
                    }
                }
                transaction.markSuccessful()
            } finally {
                transaction.end()
            }
        }
    }

    /**
     * The note and id are bound as arguments. Emits true after the statement runs, whether or not
     * a row had this id.
     */
    fun updateNote(userId: Int, note: String): Observable<Boolean> {
        return Observable.create(UpdateNoteOnSubscribe(note, userId)).subscribeOn(Schedulers.io())
    }

    /**
     * Removes the whole row, not just its relationship, so the user also disappears from fillNotes
     * and loadLatestSyncId.
     */
    fun deleteFriend(userId: Int): Single<Boolean> {
        return Single.create(DeleteFriendOnSubscribe(userId)).subscribeOn(Schedulers.io())
    }

    /**
     * Setting a value other than FRIEND keeps the row but drops the user from every friend list,
     * search and isFriend check.
     */
    fun updateRelationship(userId: Int, relationship: Int): Single<Boolean> {
        return Single.create(UpdateRelationshipOnSubscribe(relationship, userId)).subscribeOn(Schedulers.io())
    }

    /**
     * Queries the database passed in rather than the shared secondary database, so no open-failure
     * check is made. An empty table yields -1.
     */
    fun loadLatestSyncId(database: BriteDatabase): Observable<Long> {
        return Observable.create(LatestSyncIdOnSubscribe(database)).subscribeOn(Schedulers.io())
    }

    /**
     * Emits all friend rows with the most recent login_time first.
     */
    fun loadFriends(): Observable<ArrayList<Friend>> {
        return Observable.create(FriendListOnSubscribe).subscribeOn(Schedulers.io())
    }

    /**
     * orderParams is placed verbatim as the sort expression and followed by desc, so it must name
     * a column or expression of contact. For example, "call_duration" with limit 5 gives "order by
     * call_duration desc limit 5".
     */
    fun loadFriendsOrdered(orderParams: String, limit: Int): Observable<ArrayList<Friend>> {
        return Observable.create(FriendsOrderedOnSubscribe(orderParams, limit)).subscribeOn(Schedulers.io())
    }

    /**
     * Fills the caller's SparseArray in place on the io thread. The Single only signals
     * completion, so the caller should read the array after success.
     */
    fun fillNotes(notes: SparseArray<String>): Single<Boolean> {
        return Single.create(NotesLoadOnSubscribe(notes)).subscribeOn(Schedulers.io())
    }

    /**
     * Same match as searchUsers, but each result is a full Friend.
     */
    fun searchFriends(contentString: String): Observable<ArrayList<Friend>> {
        return Observable.create(SearchFriendsOnSubscribe(contentString)).subscribeOn(Schedulers.io())
    }

    private class UpdateRelationshipOnSubscribe(private val relationship: Int, private val userId: Int) : SingleOnSubscribe<Boolean> {
        override fun subscribe(emitter: SingleEmitter<Boolean>) {
            val db = CacheDatabase.lazyInstance.getSecondaryDb()
            if (db == null) {
                emitter.onError(DbErrors.buildOpenFailure())
                return
            }
            try {
                // execute binds relationship and userId to the two placeholders in order.
                db.execute("update contact set relationship = ? where user_id = ?",
                        relationship, userId)
                emitter.onSuccess(true)
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }
    }

    /**
     * The array belongs to the caller and is written from the io thread. Entries already present
     * are overwritten when a row has the same id and are kept when it has none.
     */
    private class NotesLoadOnSubscribe(private val notes: SparseArray<String>) : SingleOnSubscribe<Boolean> {
        override fun subscribe(emitter: SingleEmitter<Boolean>) {
            val db = CacheDatabase.lazyInstance.getSecondaryDb()
            if (db == null) {
                emitter.onError(DbErrors.buildOpenFailure())
                return
            }
            var cursor: Cursor? = null
            try {
                // No where clause, so notes are read from every row whatever its relationship.
                cursor = db.query("select user_id, " +
                        "note from contact", *arrayOf<Any>())
                while (cursor.moveToNext()) {
                    val userId = cursor.getInt(cursor.getColumnIndex("user_id"))
                    val note = cursor.getString(cursor.getColumnIndex("note"))
                    // Null, empty and the literal text "null" are all treated as no note. In those
                    // cases the key is not put, so a value already in the array for that id stays.
                    if (note != null && note.isNotEmpty() && note != "null") {
                        notes.put(userId, note)
                    }
                }
                emitter.onSuccess(true)
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                cursor?.close()
            }
        }
    }

    private class FriendsOrderedOnSubscribe(private val orderParams: String, private val limit: Int) : ObservableOnSubscribe<ArrayList<Friend>> {
        override fun subscribe(subscriber: ObservableEmitter<ArrayList<Friend>>) {
            val db = CacheDatabase.lazyInstance.getSecondaryDb()
            if (db == null) {
                subscriber.onError(DbErrors.buildOpenFailure())
                return
            }
            var cursor: Cursor? = null
            try {
                // FRIEND.value is built into the text while orderParams and limit are appended as
                // plain text. With "money_paid" and limit 0, the query ends in "order by
                // money_paid desc" with no limit.
                var sql = "select * from contact where relationship = ${UserRelationship.FRIEND.value} order by $orderParams desc"
                if (limit > 0) {
                    sql = "$sql limit $limit"
                }
                cursor = db.query(sql, *arrayOf<Any>())
                val list = ArrayList<Friend>()
                while (cursor.moveToNext()) {
                    val friend = Friend()
                    // Unlike the other Friend readers, this one reads call_price with getInt into
                    // callPrice and leaves price unset.
                    friend.syncId = cursor.getLong(cursor.getColumnIndex("sync_id"))
                    friend.loginTime = cursor.getString(cursor.getColumnIndex("login_time"))
                    friend.callDuration = cursor.getInt(cursor.getColumnIndex("call_duration"))
                    friend.moneyPaid = cursor.getInt(cursor.getColumnIndex("money_paid"))
                    friend.userId = cursor.getInt(cursor.getColumnIndex("user_id"))
                    friend.name = cursor.getString(cursor.getColumnIndex("name"))
                    friend.note = cursor.getString(cursor.getColumnIndex("note"))
                    friend.gender = cursor.getInt(cursor.getColumnIndex("gender"))
                    friend.birthday = cursor.getString(cursor.getColumnIndex("birthday"))
                    friend.avatar = cursor.getString(cursor.getColumnIndex("avatar"))
                    friend.motto = cursor.getString(cursor.getColumnIndex("motto"))
                    friend.callPrice = cursor.getInt(cursor.getColumnIndex("call_price"))
                    friend.province = cursor.getString(cursor.getColumnIndex("province"))
                    friend.city = cursor.getString(cursor.getColumnIndex("city"))
                    friend.countryCode = cursor.getString(cursor.getColumnIndex("country_code"))
                    friend.constellation = cursor.getString(cursor.getColumnIndex("constellation"))
                    friend.relationship = cursor.getInt(cursor.getColumnIndex("relationship"))
                    list.add(friend)
                }
                subscriber.onNext(list)
                subscriber.onComplete()
            } catch (e: Exception) {
                subscriber.onError(e)
            } finally {
                cursor?.close()
            }
        }
    }

    /**
     * Declared as an object because it holds no per-call state, so one instance serves every
     * subscription.
     */
    private object FriendListOnSubscribe : ObservableOnSubscribe<ArrayList<Friend>> {

        override fun subscribe(subscriber: ObservableEmitter<ArrayList<Friend>>) {
            val db = CacheDatabase.lazyInstance.getSecondaryDb()
            if (db == null) {
                subscriber.onError(DbErrors.buildOpenFailure())
                return
            }
            var cursor: Cursor? = null
            try {
                // Sorted by login_time descending as stored text, with no limit.
                cursor = db.query("select * from contact where relationship = ${UserRelationship.FRIEND.value} order by login_time desc", *arrayOf<Any>())
                val list = ArrayList<Friend>()
                while (cursor.moveToNext()) {
                    val friend = Friend()
                    friend.userId = cursor.getInt(cursor.getColumnIndex("user_id"))
                    friend.syncId = cursor.getLong(cursor.getColumnIndex("sync_id"))
                    friend.name = cursor.getString(cursor.getColumnIndex("name"))
                    friend.note = cursor.getString(cursor.getColumnIndex("note"))
                    friend.gender = cursor.getInt(cursor.getColumnIndex("gender"))
                    friend.birthday = cursor.getString(cursor.getColumnIndex("birthday"))
                    friend.avatar = cursor.getString(cursor.getColumnIndex("avatar"))
                    friend.motto = cursor.getString(cursor.getColumnIndex("motto"))
                    // call_price is read as a string into price here, while
                    // FriendsOrderedOnSubscribe reads it as an int.
                    friend.price = cursor.getString(cursor.getColumnIndex("call_price"))
                    friend.countryCode = cursor.getString(cursor.getColumnIndex("country_code"))
                    friend.province = cursor.getString(cursor.getColumnIndex("province"))
                    friend.city = cursor.getString(cursor.getColumnIndex("city"))
                    friend.constellation = cursor.getString(cursor.getColumnIndex("constellation"))
                    friend.loginTime = cursor.getString(cursor.getColumnIndex("login_time"))
                    friend.callDuration = cursor.getInt(cursor.getColumnIndex("call_duration"))
                    friend.moneyPaid = cursor.getInt(cursor.getColumnIndex("money_paid"))
                    friend.relationship = cursor.getInt(cursor.getColumnIndex("relationship"))
                    list.add(friend)
                }
                subscriber.onNext(list)
                subscriber.onComplete()
            } catch (e: Exception) {
                subscriber.onError(e)
            } finally {
                cursor?.close()
            }
        }
    }

    private class LatestSyncIdOnSubscribe(private val database: BriteDatabase) : ObservableOnSubscribe<Long> {
        override fun subscribe(subscriber: ObservableEmitter<Long>) {
            var cursor: Cursor? = null
            try {
                // Sorting descending with limit 1 returns the largest sync_id. Rows with sync ids
                // 5, 5 and 9 give 9.
                cursor = database.query("select sync_id from contact order by sync_id desc limit 1", *arrayOf<Any>())
                // -1 when the table holds no contact yet
                subscriber.onNext(if (cursor.moveToFirst()) cursor.getLong(0) else -1)
                subscriber.onComplete()
            } catch (e: Exception) {
                subscriber.onError(e)
            } finally {
                cursor?.close()
            }
        }
    }

    private class DeleteFriendOnSubscribe(private val userId: Int) : SingleOnSubscribe<Boolean> {
        override fun subscribe(emitter: SingleEmitter<Boolean>) {
            val db = CacheDatabase.lazyInstance.getSecondaryDb()
            if (db == null) {
                emitter.onError(DbErrors.buildOpenFailure())
                return
            }
            try {
                // Deleting an id with no row still reports success.
                db.execute("delete from contact where user_id = ?",
                        userId)
                emitter.onSuccess(true)
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }
    }

    private class UpdateNoteOnSubscribe(private val note: String, private val userId: Int) : ObservableOnSubscribe<Boolean> {
        override fun subscribe(subscriber: ObservableEmitter<Boolean>) {
            val db = CacheDatabase.lazyInstance.getSecondaryDb()
            if (db == null) {
                subscriber.onError(DbErrors.buildOpenFailure())
                return
            }
            try {
                // Replaces the note of the matching row only. An id with no row adds nothing,
                // unlike saveNotes, which inserts a new row.
                db.execute("update contact set note = ? where user_id = ?", note, userId)
                subscriber.onNext(true)
                subscriber.onComplete()
            } catch (e: Exception) {
                subscriber.onError(e)
            }
        }
    }

    private class SearchUsersOnSubscribe(private val contentString: String) : ObservableOnSubscribe<ArrayList<SearchUserModel>> {

        override fun subscribe(subscriber: ObservableEmitter<ArrayList<SearchUserModel>>) {
            val db = CacheDatabase.lazyInstance.getSecondaryDb()
            if (db == null) {
                subscriber.onError(DbErrors.buildOpenFailure())
                return
            }
            var cursor: Cursor? = null
            try {
                // The text is wrapped in % on both sides, so "ann" matches "Joanna". The
                // parentheses keep the OR inside the FRIEND filter. An empty string becomes "%%",
                // which matches any friend with a non-null name or note.
                cursor = db.query("select * from contact where relationship = ${UserRelationship.FRIEND.value} and (name like ? or note like ?)order by login_time desc",
                        "%$contentString%", "%$contentString%")
                val list = ArrayList<SearchUserModel>()
                while (cursor.moveToNext()) {
                    // Only five columns are copied, and the rest of each SearchUserModel keeps its
                    // default values.
                    val model = SearchUserModel()
                    model.userId = cursor.getInt(cursor.getColumnIndex("user_id"))
                    model.name = cursor.getString(cursor.getColumnIndex("name"))
                    model.note = cursor.getString(cursor.getColumnIndex("note"))
                    model.gender = cursor.getInt(cursor.getColumnIndex("gender"))
                    model.avatar = cursor.getString(cursor.getColumnIndex("avatar"))
                    list.add(model)
                }
                subscriber.onNext(list)
                subscriber.onComplete()
            } catch (e: Exception) {
                subscriber.onError(e)
            } finally {
                cursor?.close()
            }
        }
    }

    private class SearchFriendsOnSubscribe(private val contentString: String) : ObservableOnSubscribe<ArrayList<Friend>> {

        override fun subscribe(subscriber: ObservableEmitter<ArrayList<Friend>>) {
            val db = CacheDatabase.lazyInstance.getSecondaryDb()
            if (db == null) {
                subscriber.onError(DbErrors.buildOpenFailure())
                return
            }
            var cursor: Cursor? = null
            try {
                // Same bound pattern and filter as SearchUsersOnSubscribe, with the same "%%"
                // behaviour for empty text.
                cursor = db.query("select * from contact where relationship = ${UserRelationship.FRIEND.value} and (name like ? or note like ?)order by login_time desc",
                        "%$contentString%", "%$contentString%")
                val list = ArrayList<Friend>()
                while (cursor.moveToNext()) {
                    val friend = Friend()
                    friend.userId = cursor.getInt(cursor.getColumnIndex("user_id"))
                    friend.syncId = cursor.getLong(cursor.getColumnIndex("sync_id"))
                    friend.name = cursor.getString(cursor.getColumnIndex("name"))
                    friend.note = cursor.getString(cursor.getColumnIndex("note"))
                    friend.gender = cursor.getInt(cursor.getColumnIndex("gender"))
                    friend.birthday = cursor.getString(cursor.getColumnIndex("birthday"))
                    friend.avatar = cursor.getString(cursor.getColumnIndex("avatar"))
                    friend.motto = cursor.getString(cursor.getColumnIndex("motto"))
                    friend.price = cursor.getString(cursor.getColumnIndex("call_price"))
                    friend.countryCode = cursor.getString(cursor.getColumnIndex("country_code"))
                    friend.province = cursor.getString(cursor.getColumnIndex("province"))
                    friend.city = cursor.getString(cursor.getColumnIndex("city"))
                    friend.constellation = cursor.getString(cursor.getColumnIndex("constellation"))
                    friend.loginTime = cursor.getString(cursor.getColumnIndex("login_time"))
                    friend.callDuration = cursor.getInt(cursor.getColumnIndex("call_duration"))
                    friend.moneyPaid = cursor.getInt(cursor.getColumnIndex("money_paid"))
                    friend.relationship = cursor.getInt(cursor.getColumnIndex("relationship"))
                    list.add(friend)
                }
                subscriber.onNext(list)
                subscriber.onComplete()
            } catch (e: Exception) {
                subscriber.onError(e)
            } finally {
                cursor?.close()
            }
        }
    }


    private class FriendOnSubscribe(private val userId: Int) : ObservableOnSubscribe<Friend> {
        override fun subscribe(subscriber: ObservableEmitter<Friend>) {
            val db = CacheDatabase.lazyInstance.getSecondaryDb()
            if (db == null) {
                subscriber.onError(DbErrors.buildOpenFailure())
                return
            }

            var cursor: Cursor? = null
            try {
                // The id is bound through a one-element argument array.
                cursor = db.query("select * from contact where user_id = ?", *arrayOf<Any>(userId))
                val friend = Friend()
                // Only the first row is read. With no match the fields stay at their defaults, and
                // that empty Friend is still emitted.
                if (cursor.moveToFirst()) {
                    friend.userId = cursor.getInt(cursor.getColumnIndex("user_id"))
                    friend.syncId = cursor.getLong(cursor.getColumnIndex("sync_id"))
                    friend.name = cursor.getString(cursor.getColumnIndex("name"))
                    friend.note = cursor.getString(cursor.getColumnIndex("note"))
                    friend.gender = cursor.getInt(cursor.getColumnIndex("gender"))
                    friend.birthday = cursor.getString(cursor.getColumnIndex("birthday"))
                    friend.avatar = cursor.getString(cursor.getColumnIndex("avatar"))
                    friend.motto = cursor.getString(cursor.getColumnIndex("motto"))
                    friend.price = cursor.getString(cursor.getColumnIndex("call_price"))
                    friend.province = cursor.getString(cursor.getColumnIndex("province"))
                    friend.city = cursor.getString(cursor.getColumnIndex("city"))
                    friend.countryCode = cursor.getString(cursor.getColumnIndex("country_code"))
                    friend.constellation = cursor.getString(cursor.getColumnIndex("constellation"))
                    friend.loginTime = cursor.getString(cursor.getColumnIndex("login_time"))
                    friend.callDuration = cursor.getInt(cursor.getColumnIndex("call_duration"))
                    friend.moneyPaid = cursor.getInt(cursor.getColumnIndex("money_paid"))
                    friend.relationship = cursor.getInt(cursor.getColumnIndex("relationship"))
                }
                subscriber.onNext(friend)
                subscriber.onComplete()
            } catch (e: Exception) {
                subscriber.onError(e)
            } finally {
                cursor?.close()
            }
        }
    }

    private class IsFriendOnSubscribe(private val userId: Int) : ObservableOnSubscribe<Boolean> {
        override fun subscribe(subscriber: ObservableEmitter<Boolean>) {
            val db = CacheDatabase.lazyInstance.getSecondaryDb()
            if (db == null) {
                subscriber.onError(DbErrors.buildOpenFailure())
                return
            }

            var cursor: Cursor? = null
            try {
                // The count is taken over rows with this id and the FRIEND relationship, so a row
                // with another relationship counts as zero.
                cursor = db.query("select count(*) from contact where user_id = ? and relationship = ${UserRelationship.FRIEND.value}", userId)
                // count(*) always yields one row, so the count itself decides
                subscriber.onNext(cursor.moveToFirst() && cursor.getInt(0) > 0)
                subscriber.onComplete()
            } catch (e: Exception) {
                subscriber.onError(e)
            } finally {
                cursor?.close()
            }
        }
    }

    private class FriendBriefsOnSubscribe(private val limit: Int) : ObservableOnSubscribe<ArrayList<UserBrief>> {
        override fun subscribe(subscriber: ObservableEmitter<ArrayList<UserBrief>>) {
            val db = CacheDatabase.lazyInstance.getSecondaryDb()
            if (db == null) {
                subscriber.onError(DbErrors.buildOpenFailure())
                return
            }
            var cursor: Cursor? = null
            try {
                var sql = "select * from contact where relationship = ${UserRelationship.FRIEND.value} order by login_time desc"
                if (limit > 0) {
                    // Limit 10 produces "order by login_time desc limit 10". Zero or a negative
                    // limit keeps the full list.
                    sql = "$sql limit $limit"
                }
                cursor = db.query(sql, *arrayOf<Any>())
                val list = ArrayList<UserBrief>()
                while (cursor.moveToNext()) {
                    // Copies six columns, including login_time as text. Other profile fields are
                    // left at their defaults.
                    val brief = UserBrief()
                    brief.userId = cursor.getInt(cursor.getColumnIndex("user_id"))
                    brief.name = cursor.getString(cursor.getColumnIndex("name"))
                    brief.note = cursor.getString(cursor.getColumnIndex("note"))
                    brief.gender = cursor.getInt(cursor.getColumnIndex("gender"))
                    brief.avatar = cursor.getString(cursor.getColumnIndex("avatar"))
                    brief.loginTime = cursor.getString(cursor.getColumnIndex("login_time"))
                    list.add(brief)
                }
                subscriber.onNext(list)
                subscriber.onComplete()
            } catch (e: Exception) {
                subscriber.onError(e)
            } finally {
                cursor?.close()
            }
        }
    }


}
