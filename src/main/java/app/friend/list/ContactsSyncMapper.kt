/*
 * Adapts contact syncing to an RxJava map step: each fetched friend page is stored in the given
 * database. The mapped result says whether another sync page follows.
 */
package app.friend.list

import app.cache.user.ContactRepository
import com.squareup.sqlbrite3.BriteDatabase
import io.reactivex.rxjava3.functions.Function
import me.zennerel.model.data.user.FriendList

class ContactsSyncMapper<T, R>(internal var syncStore: BriteDatabase) : Function<T, R> {
    override fun apply(friendList: T): R {
        return syncContacts(friendList as FriendList) as R
    }

    fun syncContacts(friendList: FriendList): Boolean {
        // A null or empty page saves nothing and returns false, which ends syncing.
        return if (friendList.friends == null || friendList.friends?.size == 0) {
            false
        } else {
            ContactRepository.saveFriendList(friendList, syncStore)
            friendList.hasMore
        }
    }
}
