/*
 * Supplies a two-page pager of InviteListFragment instances for the same gameId; position 0 passes
 * 1 to newInstance and every other position passes 0.
 */
package app.lark.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.lark.dialog.InviteListFragment
import androidx.fragment.app.FragmentPagerAdapter

class TeamPagerAdapter(private val gameId: String?, fm: FragmentManager): FragmentPagerAdapter(fm) {


    override fun getItem(position: Int): Fragment {
        return when(position){
            // FragmentPagerAdapter calls this only when the manager holds no fragment for that
            // position yet.
            0 -> InviteListFragment.newInstance(gameId,1)
            else -> InviteListFragment.newInstance(gameId,0)
        }
    }

    override fun getCount(): Int {
        return 2
    }

    /**
     * Titles follow the same page order as getItem.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return when(position){
            0 -> "最近游戏"
            else -> "\u4f60\u7684\u53cb\u9005"

        }
    }
}
