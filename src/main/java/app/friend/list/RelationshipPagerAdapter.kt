/*
 * Supplies the relationship screen's tabs in order: buddies, followees, fans, then clusters. A new
 * fragment is created for each position the pager asks for.
 */
package app.friend.list

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import user.relationship.fragment.BuddyListFragment
import user.relationship.fragment.ClusterListFragment
import user.relationship.fragment.FanListFragment
import user.relationship.fragment.FolloweeListFragment
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Four fixed tabs. The indexes in getItem and getPageTitle and the count in getCount must stay in
 * step.
 */
class RelationshipPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {

    override fun getItem(position: Int): Fragment {
        // A position outside 0..3 falls to else and gets a new buddy list fragment instead of
        // throwing.
        when (position) {
            0 -> return BuddyListFragment()
            1 -> return FolloweeListFragment()
            2 -> return FanListFragment()
            3 -> return ClusterListFragment()
            else -> return BuddyListFragment()
        }
    }

    override fun getCount(): Int {
        return 4
    }

    public override fun getPageTitle(position: Int): CharSequence {
        // The default equals the title for position 0, so an out-of-range position also gets the
        // first tab's title.
        var title: String = "友達"
        when (position) {
            0 -> title = "友達"
            1 -> title = "喜欢"
            2 -> title = "粉丝"
            3 -> title = "群组"
        }
        return title
    }
}
