/*
 * Turns a synced friend page into the continue flag used by startFriendSync.
 */
package app.chat.session

import com.squareup.sqlbrite3.BriteDatabase
import app.cache.user.ContactRepository
import io.reactivex.rxjava3.functions.Function
import me.zennerel.model.data.user.FriendList

class FriendSyncMapper(private val database: BriteDatabase) : Function<FriendList, Boolean> {

    override fun apply(friendModel: FriendList): Boolean {
        // Only a non-empty page is saved, and its hasMore is returned. A null or empty page
        // returns false and ends the sync loop.
        return if (friendModel.friends != null && !friendModel.friends!!.isEmpty()) {
            ContactRepository.saveFriendList(friendModel, database)
            friendModel.hasMore
        } else {
            false
        }
    }

}
