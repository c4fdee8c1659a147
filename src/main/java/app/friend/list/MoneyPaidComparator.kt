package app.friend.list

import app.util.DefaultValues.orDefault
import me.zennerel.model.data.user.Friend

/**
 * Sorts most money paid first; ties put the latest login first. Example: 50 against 20 gives 20 -
 * 50 = -30, so 50 comes first.
 */
internal class MoneyPaidComparator : Comparator<Friend> {
    override fun compare(lFriend: Friend, rFriend: Friend): Int {
        // Equal payment with a missing login time on both sides counts as equal.
        if (lFriend.moneyPaid == rFriend.moneyPaid && lFriend.loginTime == null && rFriend.loginTime == null) {
            return 0
        }

        return if (lFriend.moneyPaid == rFriend.moneyPaid) {
            orDefault(rFriend.loginTime).compareTo(orDefault(lFriend.loginTime))
        } else {
            rFriend.moneyPaid - lFriend.moneyPaid
        }
    }
}
