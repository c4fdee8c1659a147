/*
 * Supplies fragment pages that are relation lists built by MomentsFragment.RelationListFactory
 * with argument 1 or 2, each with a fixed title.
 */
package app.conversation.adapter

import androidx.fragment.app.Fragment

import app.lark.dialog.IndexFragment

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import moments.fragment.MomentsFragment

class FriendPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    override fun getItem(position: Int): Fragment = when (position) {

        0 -> MomentsFragment.RelationListFactory.newInstance(1)
        1 -> MomentsFragment.RelationListFactory.newInstance(2)
        else -> IndexFragment()

    }

    /**
     * Only positions 0 and 1 are counted, so the IndexFragment and empty-title branches apply only
     * to positions beyond the count.
     */
    override fun getCount(): Int {
        return 2
    }

    override fun getPageTitle(position: Int) = when (position) {
        0 -> "推荐"
        1 -> "友逅"
        else -> ""
    }

}
