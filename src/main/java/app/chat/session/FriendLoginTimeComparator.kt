package app.chat.session

import app.im.base.util.orDefault
import me.zennerel.model.data.user.Friend

class FriendLoginTimeComparator : Comparator<Friend> {

    /**
     * Sorts newest loginTime first. If either loginTime is null, the pair counts as equal.
     */
    override fun compare(lFriend: Friend, rFriend: Friend): Int {
        if (lFriend.loginTime != null && rFriend.loginTime != null) {
            return orDefault(rFriend.loginTime).compareTo(orDefault(lFriend.loginTime))
        }

        return 0
    }
}
