/*
 * Maps live tabs to fragments and titles by position, with the number of tabs chosen by the caller
 * through tabCount.
 */
package app.conversation.adapter

import app.lark.dialog.IndexFragment

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import live.dialog.CoupleListFragment
import live.dialog.NearbyLiveFragment
import live.dialog.RecommendLiveFragment

class TabFragmentAdapter(val tabCount: Int, fm: FragmentManager) : FragmentPagerAdapter(fm) {


    /**
     * When tabCount is above 4, the extra positions get a plain NearbyLiveFragment and an empty
     * title.
     */
    override fun getCount(): Int = tabCount

    override fun getItem(position: Int) = when (position) {
        0 -> RecommendLiveFragment.create()
        1 -> CoupleListFragment.newInstance()
        2 -> NearbyLiveFragment.create()
        3 -> IndexFragment.newInstance()
        else -> NearbyLiveFragment()
    }

    override fun getPageTitle(position: Int) = when (position) {
        0 -> "推荐"
        1 -> "萌新"
        2 -> "隔壁"
        3 -> "抢唱"
        else -> ""
    }
}
