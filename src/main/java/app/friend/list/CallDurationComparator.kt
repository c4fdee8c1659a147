package app.friend.list

import me.zennerel.model.data.user.Friend

/**
 * Sorts longest call duration first; a missing login time on either side counts as equal.
 */
internal class CallDurationComparator : Comparator<Friend> {
    override fun compare(lFriend: Friend, rFriend: Friend): Int {
        return if (lFriend.loginTime == null || rFriend.loginTime == null) {
            0
        } else rFriend.callDuration - lFriend.callDuration
    }
}
