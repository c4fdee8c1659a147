/*
 * Shows the chat room list with pull-to-refresh, paging and an error view, leaving the data work
 * to ChatRoomListPresenter. The presenter is created in onCreate and set running in onViewCreated,
 * and it calls back into setUpView and the status methods. The isLoading flag is shared between
 * the refresh gesture, the retry button, the scroll listener, startRefreshing and stopRefreshing.
 * Its job is to stop a second page request from starting while one is already in flight.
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
import app.buddy.list.adapter.ChatRoomAdapter
import app.friend.list.ChatRoomListPresenter
import me.zennerel.user.userinfo.activity.RelationshipListActivity

class ClusterListFragment : BaseFragment() {

    companion object

    /**
     * This is set in onCreate, so it exists for the fragment's life, yet every use still goes
     * through a safe call.
     */
    var presenter: ChatRoomListPresenter? = null

    /**
     * True while a load is running. Only stopRefreshing clears it, so the presenter has to call
     * stopRefreshing after every load, failures included, or paging stays blocked.
     */
    var isLoading: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = ChatRoomListPresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.user_fragment_cluster_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tv_empty_label).setText(R.string.empty_relationship)
        view.findViewById<TextView>(R.id.tv_empty_action).setText(R.string.empty_action_relationship)
        view.findViewById<TextView>(R.id.tv_empty_action).setOnClickListener {
            (activity as? RelationshipListActivity)?.exitWithResult()
        }
        // Retry clears the error and shows the spinner, which also sets isLoading. It then reloads
        // from the first page.
        view.findViewById<TextView>(R.id.tv_network_action).setOnClickListener {
            this.hideNetworkErrorView()
            this.startRefreshing()
            presenter?.loadRooms(true)
        }
        // Called only after all the listeners above are attached.
        presenter?.initialize()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter?.detach()
    }

    fun setUpView(adapter: ChatRoomAdapter) {
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_cluster_list).setColorSchemeResources(R.color.schemeColor1, R.color.schemeColor2, R.color.schemeColor3, R.color.schemeColor4)
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_cluster_list).setOnRefreshListener {
            this.hideNetworkErrorView()
            // The swipe gesture shows its own spinner, so only the flag is set here.
            isLoading = true
            presenter?.loadRooms(true)
        }
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = RecyclerView.VERTICAL
        view!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rlv_cluster_list).layoutManager = layoutManager
        view!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rlv_cluster_list).adapter = adapter
        view!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rlv_cluster_list).addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Load the next page once the list settles on its last item
                if (!isLoading && newState == RecyclerView.SCROLL_STATE_IDLE && adapter.hasMore) {
                    // Falls back to 0 if the manager is not linear. For example, with 20 items a
                    // last fully visible index of 19 matches itemCount - 1 and fetches the next
                    // page, while 18 fetches nothing.
                    val lastItem = (recyclerView.layoutManager as? LinearLayoutManager)?.findLastCompletelyVisibleItemPosition() ?: 0
                    if (lastItem == adapter.itemCount - 1) {
                        isLoading = true
                        // Passing false asks the presenter for the next page instead of a fresh
                        // first page.
                        presenter?.loadRooms(false)
                    }
                }
            }
        })
    }

    /* ------------Status Management------------------ */

    private fun hideNetworkErrorView() {
        view?.findViewById<LinearLayout>(R.id.ll_network_error)?.visibility = View.GONE
    }

    /**
     * Reports -1 when there is no presenter.
     */
    fun updateTitle() {
        (activity as? RelationshipListActivity)?.updateGroupCount(3, presenter?.roomTotal ?: -1)
    }

    fun stopRefreshing() {
        isLoading = false
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_cluster_list)?.isRefreshing = false
    }

    fun startRefreshing() {
        isLoading = true
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_cluster_list)?.isRefreshing = true
    }

    fun hideEmptyView() {
        view?.findViewById<LinearLayout>(R.id.ll_empty)?.visibility = View.GONE
    }

    fun showEmptyView() {
        view?.findViewById<LinearLayout>(R.id.ll_empty)?.visibility = View.VISIBLE
        (activity as? RelationshipListActivity)?.updateGroupCount(3, 0)

    }

    fun showNetworkError() {
        // The error view replaces the empty view, and the host count is set through setCount
        // instead of updateGroupCount.
        this.hideEmptyView()
        view?.findViewById<LinearLayout>(R.id.ll_network_error)?.visibility = View.VISIBLE
        (activity as? RelationshipListActivity)?.setCount(3, 0)
    }
}
