/*
 * Orders friends for the create-group screen's sortFriends by loginTime.
 */
package app.chat.session

import app.util.orDefault
import me.zennerel.model.data.user.Friend

class FriendLoginTimeComparator : Comparator<Friend> {

    /**
     * Sorts newest loginTime first. Friends without a loginTime sort last.
     */
    override fun compare(lFriend: Friend, rFriend: Friend): Int {
        if (lFriend.loginTime != null && rFriend.loginTime != null) {
            return rFriend.loginTime.orDefault().compareTo(lFriend.loginTime.orDefault())
        }

        // When one side has no loginTime, the Booleans compare: left null against right set gives
        // true.compareTo(false) = 1, so left sorts after right. Two nulls give 0.
        return (lFriend.loginTime == null).compareTo(rFriend.loginTime == null)
    }
}
