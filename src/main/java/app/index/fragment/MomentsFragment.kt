/*
 * Hosts the moments tab: a pager of child list fragments linked to a tab strip, plus a publish
 * button. Visibility changes and refresh requests are forwarded to whichever child page is
 * current. That page is found by its pager tag in the child fragment manager.
 */
package app.index.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.imageurl.BaseFragment
import moments.fragment.MomentsFragment as MomentsListFragment
import app.conversation.adapter.FriendPagerAdapter
import kotlinx.android.synthetic.main.tab_moments.*
import me.obvenia.obvenia.R
import me.zennerel.moments.activity.MomentsPostActivity

class MomentsFragment : BaseFragment(){

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.tab_moments, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val friendPagerAdapter = FriendPagerAdapter(childFragmentManager)
        // Keeps pages within two positions of the current one alive, so the other tab's child
        // fragment stays registered and can still be found by tag.
        vp_moments.offscreenPageLimit = 2
        vp_moments.adapter = friendPagerAdapter
        vp_moments.currentItem = 0
        // Tabs are built from the adapter's pages and stay in sync with swipes in both directions.
        tl_moments.setupWithViewPager(vp_moments)
        // 发表动态
        iv_publish_moments.setOnClickListener { activity?.let { it.startActivity(Intent(it, MomentsPostActivity::class.java)) } }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Forwards the hidden flag to the visible child page; nothing happens when no matching
        // child is found.
        getCurrentMomentsTab()?.setMomentsLoading(hidden)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun refreshCurrentTab() {
        getCurrentMomentsTab()?.startRefreshing()
    }

    /**
     * Returns null when the view is gone (the synthetic vp_moments then resolves to null), when no
     * fragment is registered under the tag, or when it has another type. Item 0 queries tag index
     * 0, and every other item queries index 1, so a current item of 3 still looks up index 1.
     */
    fun getCurrentMomentsTab(): MomentsListFragment? {
        if (vp_moments == null) {
            return null
        }
        val fragment: Fragment?
        fragment = if (vp_moments.currentItem == 0) {
            childFragmentManager.findFragmentByTag(makeFragmentTag(vp_moments.id, 0))
        } else {
            childFragmentManager.findFragmentByTag(makeFragmentTag(vp_moments.id, 1))
        }
        if (!(fragment is MomentsListFragment)) {
            return null
        }
        return fragment
    }

    companion object {
        fun newInstance(): MomentsFragment {
            return MomentsFragment()
        }
    }
}
