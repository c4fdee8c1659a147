/*
 * Mirrors a chat room list into the cluster table of the secondary cache database and searches it
 * by name. Each call is wrapped in an Observable that does its work on the io scheduler when
 * subscribed. Saving replaces the whole table with the given list, so a search sees only rooms
 * from the latest successful save. Both tasks emit an error when the secondary database cannot be
 * obtained.
 */
package app.cache.user

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.db.CacheDatabase
import app.db.DbErrors
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.schedulers.Schedulers
import me.zennerel.model.data.im.ChatRoomInfo
import me.zennerel.model.data.im.ChatRoomList
import java.util.ArrayList

object ChatRoomCache {
    private class SaveChatRoomsTask(private val list: ChatRoomList) : ObservableOnSubscribe<Boolean> {
        override fun subscribe(emitter: ObservableEmitter<Boolean>) {
            val db = CacheDatabase.getLazyInstance().getSecondaryDb()
            if (db == null) {
                emitter.onError(DbErrors.buildOpenFailure())
                return
            }
            // Clearing and reinserting share one transaction, so a failed insert rolls the table
            // back to its previous contents instead of leaving it half emptied.
            val tran = db.newTransaction()
            try {
                db.execute(String.format("delete from %s", "cluster"))
                val values = ContentValues()
                // A null rooms list skips the loop, so the table ends up empty and true is still
                // emitted.
                list.rooms?.apply {
                    forEach { t ->
                        values.apply {
                            // One ContentValues object is reused for every room, so it is cleared
                            // before each row's columns are put.
                            clear()
                            put("room_id", t.roomId)
                            put("name", t.name)
                            put("icon", t.icon)
                            put("notice", t.notice)
                            put("owner_id", t.ownerId)
                            put("member_type", t.memberType)
                            put("member_total", t.memberTotal)
                        }
                        db.insert("cluster", SQLiteDatabase.CONFLICT_REPLACE, values)
                    }
                }
                tran.markSuccessful()
                emitter.onNext(true)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                tran.end()
            }
        }
    }

    fun saveChatRooms(model: ChatRoomList) : Observable<Boolean> = Observable.create(SaveChatRoomsTask(model))
            .subscribeOn(Schedulers.io())

    private class SearchChatRoomsTask(private val content: String) : ObservableOnSubscribe<ArrayList<ChatRoomInfo>> {
        override fun subscribe(emitter: ObservableEmitter<ArrayList<ChatRoomInfo>>) {
            val db = CacheDatabase.getLazyInstance().getSecondaryDb()
            var cursor: Cursor? = null
            if (db == null) {
                emitter.onError(DbErrors.buildOpenFailure())
                return
            }
            try {
                // The term is wrapped in % on both sides and bound as an argument, so it matches
                // anywhere in the name. An empty term matches every row with a non-null name, and
                // any % or _ in the term acts as a wildcard. SQLite's LIKE ignores case for ASCII
                // letters by default.
                cursor = db.query("select * from cluster where name like ?", *arrayOf("%" + content + "%"))
                val result = arrayListOf<ChatRoomInfo>()
                while (cursor.moveToNext()) {
                    val model = ChatRoomInfo()
                    model.roomId = cursor.getString(cursor.getColumnIndex("room_id"))
                    model.name = cursor.getString(cursor.getColumnIndex("name"))
                    model.icon = cursor.getString(cursor.getColumnIndex("icon"))
                    model.notice = cursor.getString(cursor.getColumnIndex("notice"))
                    model.ownerId = cursor.getInt(cursor.getColumnIndex("owner_id"))
                    model.memberType = cursor.getInt(cursor.getColumnIndex("member_type"))
                    model.memberTotal = cursor.getInt(cursor.getColumnIndex("member_total"))
                    result.add(model)
                }
                emitter.onNext(result)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                cursor?.close()
            }
        }
    }

    /**
     * Each subscription runs the query again and emits a newly built list.
     */
    fun searchChatRooms(content: String) : Observable<ArrayList<ChatRoomInfo>> = Observable.create(SearchChatRoomsTask(content))
            .subscribeOn(Schedulers.io())
}
