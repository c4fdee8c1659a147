package app.friend.list

import app.util.DefaultValues.orDefault
import me.zennerel.model.data.user.Friend

/**
 * Sorts the most recent login first; a missing login time on either side counts as equal.
 */
internal class LoginTimeComparator : Comparator<Friend> {

    override fun compare(lFriend: Friend, rFriend: Friend): Int {
        return if (lFriend.loginTime == null || rFriend.loginTime == null) {
            0
        } else orDefault(rFriend.loginTime).compareTo(orDefault(lFriend.loginTime))

    }
}
