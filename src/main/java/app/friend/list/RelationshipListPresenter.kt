/*
 * Sets up the relationship screen's tabs. The starting tab comes from the intent extra "tabIndex"
 * (0 when absent), and the activity is given a fresh RelationshipPagerAdapter.
 */
package app.friend.list

import androidx.fragment.app.FragmentManager
import app.imageurl.BasePresenter
import me.zennerel.user.userinfo.activity.RelationshipListActivity

class RelationshipListPresenter(activity: RelationshipListActivity) : BasePresenter<RelationshipListActivity>(activity) {

    fun showTabs() {
        getView()?.let {
            val tabIndex: Int = it.getIntent().getIntExtra("tabIndex", 0)
            val manager: FragmentManager = it.supportFragmentManager
            it.setupTabs(RelationshipPagerAdapter(manager), tabIndex)
        }
    }
}
