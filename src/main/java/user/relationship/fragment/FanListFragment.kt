/*
 * Shows a swipe-to-refresh list of followers and reports follower counts to the hosting
 * RelationshipListActivity. The FanListPresenter is created in onCreate and receives the lifecycle
 * events (view ready, view destroyed, activity results); it drives the screen back through
 * setUpView, showEmpty, showNetworkError and the refreshing methods. The refreshing flag is the
 * shared guard: pull-to-refresh, the retry button and scrolling to the end set it before calling
 * loadFollowers, and the scroll listener requests no further page while it is true. Counts load
 * only while the tab is visible, as tracked by setUserVisibleHint and checked again in onResume.
 */
package user.relationship.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.BaseFragment
import app.client.user.R
import app.buddy.list.adapter.FansAdapter
import app.friend.list.FanListPresenter
import kotlinx.android.synthetic.main.user_fragment_fan_list.*
import me.zennerel.user.userinfo.activity.RelationshipListActivity

/// fragment holding fan list view
class FanListFragment : BaseFragment() {

    /**
     * Null until onCreate, and replaceable through setPresenter, so every use goes through a
     * null-safe call.
     */
    private var presenter: FanListPresenter? = null
    /**
     * Holds the last user-visible hint so onResume reloads counts only for the tab that is
     * showing.
     */
    private var visible: Boolean = false

    /**
     * setRefreshing changes only this flag, while startRefreshing and stopRefreshing also move the
     * swipe spinner.
     */
    private var refreshing: Boolean = false

    fun updateTabCount() {
        val activity = activity as? RelationshipListActivity ?: return
        // Falls back to -1 when there is no presenter.
        val total = presenter?.getTotal() ?: -1
        activity.updateFansCount(2, total)
    }

    fun getPresenter(): FanListPresenter? = presenter

    fun hideEmpty() {
        ll_empty?.visibility = View.GONE
    }

    fun hideNetworkError() {
        ll_network_error?.visibility = View.GONE
    }

    fun isRefreshing(): Boolean {
        return refreshing
    }

    fun stopRefreshing() {
        refreshing = false
        // Synthetic views are read with ?. because they are null before onViewCreated and after
        // the view is destroyed, so the call then only updates the flag.
        swipe_fan_list?.isRefreshing = false
    }

    fun startRefreshing() {
        refreshing = true
        swipe_fan_list?.isRefreshing = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter?.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        presenter = FanListPresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.user_fragment_fan_list, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        presenter?.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        if (visible) {
            presenter?.loadCounts()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The listeners need the inflated views; onViewReady comes last so the presenter can call
        // setUpView on views that already exist.
        tv_empty_label.setText(R.string.empty_relationship)
        tv_empty_action.setText(R.string.empty_action_relationship)
        tv_empty_action.setOnClickListener {
            val activity = activity as? RelationshipListActivity ?: return@setOnClickListener
            activity.exitWithResult()
        }

        tv_network_action.setOnClickListener {
            hideNetworkError()

            startRefreshing()
            // Retry and pull-to-refresh pass true, while paging at the list end passes false.
            presenter?.loadFollowers(true)
        }

        presenter?.onViewReady()
    }

    fun showEmpty() {
        ll_empty?.visibility = View.VISIBLE

        val activity = activity as? RelationshipListActivity ?: return
        // An empty list also reports a count of 0 to the activity.
        activity.updateFansCount(2, 0)
    }

    fun showNetworkError() {
        // Hides the empty panel first so only the error panel is visible.
        hideEmpty()

        ll_network_error?.visibility = View.VISIBLE

        val activity = activity as? RelationshipListActivity ?: return
        activity.updateFansCount(2, 0)
    }

    fun setPresenter(presenter: FanListPresenter) {

        this.presenter = presenter
    }

    fun setUpView(adapter: FansAdapter) {

        swipe_fan_list.setColorSchemeResources(R.color.schemeColor1, R.color.schemeColor2, R.color.schemeColor3, R.color.schemeColor4)
        swipe_fan_list.setOnRefreshListener {

            hideNetworkError()

            // Only the flag is set here, because the pull gesture has already shown the spinner.
            setRefreshing(true)
            presenter?.loadFollowers(true)
        }

        val manager = LinearLayoutManager(context)
        manager.orientation = LinearLayoutManager.VERTICAL
        rlv_fan_list.layoutManager = manager
        rlv_fan_list.adapter = adapter
        rlv_fan_list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // Paging needs three things: no load in progress, scrolling has settled, and
                // adapter.editMode is true.
                if (!isRefreshing() &&
                        newState == RecyclerView.SCROLL_STATE_IDLE &&
                        adapter.editMode) {

                    val layoutManager = recyclerView.layoutManager
                    // Uses 0 when the layout manager is not linear, so a one-item list would still
                    // match the last index.
                    val lastVisibleItemPosition = (layoutManager as? LinearLayoutManager)
                            ?.findLastCompletelyVisibleItemPosition() ?: 0

                    // With 20 items, a last completely visible index of 19 matches 20 - 1 and
                    // loads the next page.
                    if (lastVisibleItemPosition == adapter.itemCount - 1) {
                        // The flag is set before the request so later idle events send no
                        // duplicate request until it is cleared.
                        setRefreshing(true)

                        presenter?.loadFollowers(false)
                    }
                }
            }
        })
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // Saved for onResume, which only reloads counts while this is true.
        visible = isVisibleToUser
        if (isVisibleToUser) {
            presenter?.loadCounts()
        }
    }

    fun setRefreshing(refreshing: Boolean) {
        this.refreshing = refreshing
    }

    companion object
}
