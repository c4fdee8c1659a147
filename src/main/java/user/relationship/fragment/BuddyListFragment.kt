/*
 * Shows the buddy list inside a host activity, leaving loading and paging to FriendListPresenter.
 * After the view exists, onViewCreated wires the empty-state labels and hands control to the
 * presenter. The presenter then drives the screen back through setUpView and the status methods
 * (refresh spinner, empty view, title count). Each status method reaches the host only when it is
 * a RelationshipListActivity. The presenter is detached when the view is destroyed, but the same
 * instance is kept for the fragment's whole life.
 */
package user.relationship.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.imageurl.BaseFragment
import app.module.user.R
import app.buddy.list.adapter.BuddyAdapter
import app.friend.list.FriendListPresenter
import me.zennerel.user.userinfo.activity.RelationshipListActivity
import kotlin.LazyThreadSafetyMode

class BuddyListFragment : BaseFragment() {

    /**
     * Built on first use. NONE skips locking, which fits because every shown access runs in
     * fragment callbacks or view listeners.
     */
    private val presenterLazy = lazy(LazyThreadSafetyMode.NONE) { FriendListPresenter(this) }

    val presenter: FriendListPresenter by presenterLazy

    companion object {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.user_fragment_buddy_list, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The lazy keeps this presenter instance, so when the view is recreated the same detached
        // presenter is asked to set up again.
        presenter.detach()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results are forwarded with the "call" tag so the presenter can tell which
        // request they answer.
        presenter.onPermissionResult(activity, "call", requestCode, permissions, grantResults)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tv_empty_label).setText(R.string.empty_relationship)
        view.findViewById<TextView>(R.id.tv_empty_action).setText(R.string.empty_action_relationship)
        view.findViewById<TextView>(R.id.tv_empty_action).setOnClickListener {
            (activity as? RelationshipListActivity)?.exitWithResult()
        }
        // This runs last, once the view and empty-state wiring exist, because setUpView
        // dereferences view with !!.
        presenter.setupView()
    }

    fun setUpView(adapter: BuddyAdapter) {
        // Throws if called before onViewCreated or after onDestroyView, since view is null then.
        with(view!!) {
            findViewById<SwipeRefreshLayout>(R.id.swipe_buddy_list).setColorSchemeResources(R.color.schemeColor1, R.color.schemeColor2, R.color.schemeColor3, R.color.schemeColor4)
            findViewById<SwipeRefreshLayout>(R.id.swipe_buddy_list).setOnRefreshListener {
                presenter.resetAndReload()
            }
            val layoutManager = LinearLayoutManager(this@BuddyListFragment.context)
            layoutManager.orientation = RecyclerView.VERTICAL
            findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rlv_buddy_list).layoutManager = layoutManager
            findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rlv_buddy_list).adapter = adapter
        }
    }

    /* ------------Status Management------------------ */

    fun updateItem(index: Int) {
        // This only stores the order index on the presenter and triggers no reload itself.
        presenter.orderType = index
    }

    /**
     * Does nothing when the host is not a RelationshipListActivity.
     */
    fun updateTitle() {
        (activity as? RelationshipListActivity)?.updateFriendsCount(0, presenter.friendCount)
    }

    fun hideEmptyView() {
        // The safe calls make these status methods no-ops once the view is gone.
        view?.findViewById<LinearLayout>(R.id.ll_empty)?.visibility = View.GONE
    }

    fun stopRefreshing() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_buddy_list)?.isRefreshing = false
    }

    fun startRefreshing() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_buddy_list)?.isRefreshing = true
    }

    /**
     * An empty list also resets the host's displayed count to 0.
     */
    fun showEmptyView() {
        view?.findViewById<LinearLayout>(R.id.ll_empty)?.visibility = View.VISIBLE
        (activity as? RelationshipListActivity)?.updateFriendsCount(0, 0)
    }
}
