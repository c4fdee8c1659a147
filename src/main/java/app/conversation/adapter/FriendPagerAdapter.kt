package app.conversation.adapter

import androidx.fragment.app.Fragment

import app.lark.dialog.IndexFragment

import e.n.a.h_2
import e.n.a.k_2

import moments.fragment.MomentsFragment

class FriendPagerAdapter(fm: h_2) : k_2(fm) {
    override fun d(position: Int): Fragment = when (position) {

        0 -> MomentsFragment.RelationListFactory.newInstance(1)
        1 -> MomentsFragment.RelationListFactory.newInstance(2)
        else -> IndexFragment()

    }

    override fun a(): Int {
        // Fixed at two pages, so only positions 0 and 1 are requested and the else branches are
        // not reached through this count.
        return 2
    }

    override fun b(position: Int) = when (position) {
        0 -> "推荐"
        1 -> "友逅"
        else -> ""
    }

}
