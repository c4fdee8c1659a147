package app.conversation.adapter

import app.lark.dialog.IndexFragment

import e.n.a.h_2
import e.n.a.k_2

import live.dialog.CoupleListFragment
import live.dialog.NearbyLiveFragment
import live.dialog.RecommendLiveFragment

class TabFragmentAdapter(val tabCount: Int, fm: h_2) : k_2(fm) {


    override fun a(): Int = tabCount

    /**
     * Positions 0 to 3 get fixed fragments; any higher position, reachable when tabCount exceeds
     * 4, gets a plain NearbyLiveFragment and an empty title.
     */
    override fun d(position: Int) = when (position) {
        0 -> RecommendLiveFragment.factory.newInstance()
        1 -> CoupleListFragment.newInstance()
        2 -> NearbyLiveFragment.factory.newInstance()
        3 -> IndexFragment.newInstance()
        else -> NearbyLiveFragment()
    }

    override fun b(position: Int) = when (position) {
        0 -> "推荐"
        1 -> "萌新"
        2 -> "隔壁"
        3 -> "抢唱"
        else -> ""
    }
}
