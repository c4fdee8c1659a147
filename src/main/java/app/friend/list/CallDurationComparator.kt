/*
 * Compares friends by subtracting call durations, right minus left, giving descending order.
 */
package app.friend.list

import me.zennerel.model.data.user.Friend

/**
 * Sorts longest call duration first.
 */
internal class CallDurationComparator : Comparator<Friend> {
    override fun compare(lFriend: Friend, rFriend: Friend): Int {
        return rFriend.callDuration - lFriend.callDuration
    }
}
