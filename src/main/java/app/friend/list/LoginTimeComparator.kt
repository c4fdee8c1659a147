package app.friend.list

import app.util.DefaultValues.orDefault
import me.zennerel.model.data.user.Friend

/**
 * Sorts the most recent login first; a missing login time sorts last.
 */
internal class LoginTimeComparator : Comparator<Friend> {

    override fun compare(lFriend: Friend, rFriend: Friend): Int {
        return orDefault(rFriend.loginTime).compareTo(orDefault(lFriend.loginTime))

    }
}
