/*
 * Supplies the two pages of a user's profile pager, both built for the same userId and isSelf.
 * Position 0 is a FriendFeedFragment and position 1 a UserInfoFragment, each with a matching tab
 * title.
 */
package app.friend.list

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import user.relationship.fragment.FriendFeedFragment
import user.relationship.fragment.UserInfoFragment
import androidx.fragment.app.FragmentPagerAdapter

class AchievementPagerAdapter(fragmentManager: FragmentManager,
                              var userId:Int,
                              val isSelf: Boolean): FragmentPagerAdapter(fragmentManager) {
    override fun getItem(position: Int): Fragment {
        var item:Fragment
        when(position){
                0->{
                item = FriendFeedFragment.newInstance(userId, isSelf)
            }

            1->{
                item = UserInfoFragment.newInstance(userId, isSelf)
            }
            else ->{
                item = UserInfoFragment.newInstance(userId, isSelf)
            }
        }
        return item
    }

    override fun getCount(): Int {
       return 2
    }

    override fun getPageTitle(position: Int): CharSequence {
        // Positions other than 0 and 1 get an empty title.
        var title = ""
        when(position){
            0 ->{
                title = "动态"
            }
            1 ->{
                title = "资料"
            }
        }
        return title
    }
}
