/*
 * The presenter is built in onCreate, told the view is ready in onViewCreated and destroyed in
 * onDestroyView. It hands over the adapter through setUpView and reports back through the refresh,
 * empty, error and count calls. One refreshing flag is shared by pull-to-refresh, the retry button
 * and the scroll listener, so no page request starts while another is running. stopRefreshing is
 * the only place the flag is cleared.
 */
package user.relationship.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.buddy.list.adapter.FavoriteAdapter
import app.friend.list.FolloweeListPresenter
import app.imageurl.BaseFragment
import kotlinx.android.synthetic.main.user_fragment_followee_list.*
import me.obvenia.obvenia.R
import me.zennerel.user.userinfo.activity.RelationshipListActivity

/**
 * The 喜欢 tab: the users the current user likes. Pull to refresh reloads from the start; reaching
 * the end of the list while more pages exist loads the next one.
 */
class FolloweeListFragment : BaseFragment() {

    private var presenter: FolloweeListPresenter? = null
    /**
     * True from the start of a request until stopRefreshing; while it is set, the scroll listener
     * loads nothing.
     */
    private var refreshing: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = FolloweeListPresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.user_fragment_followee_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The empty-state action only leaves when the host is a RelationshipListActivity;
        // otherwise the tap does nothing.
        tv_empty_action.setOnClickListener {
            (activity as? RelationshipListActivity)?.exitWithResult()
        }
        tv_network_action.setOnClickListener {
            hideNetworkError()
            // Retry shows the spinner and reloads from the first page.
            startRefreshing()
            presenter?.loadFollowees(true)
        }
        presenter?.onViewReady()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter?.onDestroy()
    }

    fun setUpView(adapter: FavoriteAdapter) {
        swipe_followee_list.setColorSchemeResources(R.color.schemeColor1, R.color.schemeColor2, R.color.schemeColor3, R.color.schemeColor4)
        swipe_followee_list.setOnRefreshListener {
            hideNetworkError()
            // The swipe layout shows its own spinner, so only the flag is set.
            refreshing = true
            presenter?.loadFollowees(true)
        }
        val manager = LinearLayoutManager(context)
        rlv_followee_list.layoutManager = manager
        rlv_followee_list.adapter = adapter
        rlv_followee_list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // editMode is on while the server has more pages.
                if (!refreshing && newState == RecyclerView.SCROLL_STATE_IDLE && adapter.editMode
                        && manager.findLastCompletelyVisibleItemPosition() == adapter.itemCount - 1) {
                    // Example: with 20 rows, the scroll settled and more pages left, a last fully
                    // visible position of 19 == 20 - 1 starts the next page; a partly visible last
                    // row does not count.
                    refreshing = true
                    presenter?.loadFollowees(false)
                }
            }
        })
    }

    fun startRefreshing() {
        refreshing = true
        // Safe calls, because the presenter may answer after the view is gone, when the synthetic
        // view is null.
        swipe_followee_list?.isRefreshing = true
    }

    fun stopRefreshing() {
        refreshing = false
        swipe_followee_list?.isRefreshing = false
    }

    fun showEmpty() {
        // An empty list also sets this tab's count to 0.
        ll_empty?.visibility = View.VISIBLE
        (activity as? RelationshipListActivity)?.updateLikedCount(1, 0)
    }

    fun hideEmpty() {
        ll_empty?.visibility = View.GONE
    }

    fun showNetworkError() {
        // The empty view is hidden first, so the two states never show together.
        hideEmpty()
        ll_network_error?.visibility = View.VISIBLE
    }

    private fun hideNetworkError() {
        ll_network_error?.visibility = View.GONE
    }

    /** Tab index 1; -1 until the first page has arrived. */
    fun updateTabCount() {
        (activity as? RelationshipListActivity)?.updateLikedCount(1, presenter?.getTotal() ?: -1)
    }

    fun updateTitle() {
        updateTabCount()
    }
}
