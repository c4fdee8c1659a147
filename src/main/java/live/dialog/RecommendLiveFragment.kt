/*
 * Shows recommended live items in a two-column grid with pull-to-refresh, an empty view and a
 * network-error view. LiveIndexPresenter loads the data, and this fragment has public methods for
 * the adapter, the views and the spinner. The presenter is created in onCreate and starts the
 * first page in onViewCreated, before the listeners are attached. It is released in onDestroy
 * before the superclass runs. onPause calls refreshList on it, and onResume calls releaseList.
 * isLoading guards next-page requests: the pull listener, the scroll listener and startRefreshing
 * set it, and stopRefreshing clears it.
 */
package live.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.live.core.LayoutIds
import app.live.LiveColors
import app.live.core.LiveIds
import app.live.core.StringIds
import app.live.index.LiveIndexAdapter
import app.live.presenter.LiveIndexPresenter
import app.imageurl.BaseFragment
import app.ui.recording.SpacingItemDecoration

class RecommendLiveFragment : BaseFragment() {

    var presenter: LiveIndexPresenter? = null
    var isLoading = false
    private var viewCache: HashMap<Int, View?>? = null

    companion object Factory {
        fun create(): RecommendLiveFragment {
            return RecommendLiveFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = LiveIndexPresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutIds.live_fragment_recommend, container, false)
    }

    override fun onDestroy() {
        presenter?.onDestroy()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        presenter?.refreshList()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results go to the presenter together with the activity and a fixed key string.
        presenter?.onRequestPermissionsResult(activity, "wildcall", requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        presenter?.releaseList()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loading starts before setUpListeners runs, so the empty and error views get their text
        // and handlers after the request is already under way.
        presenter?.loadFirstPage()
        setUpListeners()
    }

    fun setUpAdapter(adapter: LiveIndexAdapter) {
        val layoutManager = GridLayoutManager(context, 2)
        layoutManager.setSpanSizeLookup(RecommendSpanSizeLookup(adapter, layoutManager))
        (findCachedView(LiveIds.live_broadcast_recommended_list) as RecyclerView).layoutManager = layoutManager
        val spacingItemDecoration = SpacingItemDecoration()
        (findCachedView(LiveIds.live_broadcast_recommended_list) as RecyclerView).addItemDecoration(spacingItemDecoration)
        (findCachedView(LiveIds.live_broadcast_recommended_list) as RecyclerView).adapter = adapter
        (findCachedView(LiveIds.live_broadcast_recommended_list) as RecyclerView).isNestedScrollingEnabled = true
        // Passes the fragment's current isLoading value into the adapter once, at setup. Later
        // changes to isLoading are not passed on from this class.
        adapter.onLoadingStateChanged(isLoading)
        (findCachedView(LiveIds.live_broadcast_recommended_list) as RecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // A next page is requested only when no load is marked as running, scrolling has
                // stopped, and the adapter's isLoadingMore is set.
                if (!isLoading && newState == RecyclerView.SCROLL_STATE_IDLE && adapter.isLoadingMore) {
                    val recyclerView: GridLayoutManager = recyclerView.layoutManager as GridLayoutManager
                    // Example: with itemCount 11, the request fires once position 10 is fully
                    // visible. isLoading then blocks repeats until stopRefreshing clears it.
                    if (recyclerView.findLastCompletelyVisibleItemPosition() == adapter.itemCount - 1) {
                        isLoading = true
                        presenter?.loadLiveList(false)
                    }
                }
            }
        })
    }

    fun setSwipeEnabled(isEnabled: Boolean) {
        findCachedView(LiveIds.swipe_table_layout)?.let {
            (it as SwipeRefreshLayout).isEnabled = isEnabled
        }
    }

    fun setUpListeners() {
        (findCachedView(LiveIds.tv_empty_1) as TextView).setText(StringIds.empty_lives)
        (findCachedView(LiveIds.tv_empty_2) as TextView).visibility = View.GONE
        (findCachedView(LiveIds.tv_network_action) as TextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                hideNetworkError()
                // isLoading and the spinner are left unchanged here. Only the error view is hidden
                // before the first-page load (true) and the feedback call.
                presenter?.loadLiveList(true)
                presenter?.sendFeedback()
            }
        })
        (findCachedView(LiveIds.swipe_table_layout) as SwipeRefreshLayout).setColorSchemeResources(LiveColors.schemeColor1, LiveColors.schemeColor2, LiveColors.schemeColor3, LiveColors.schemeColor4)
        (findCachedView(LiveIds.swipe_table_layout) as SwipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                hideNetworkError()
                // The user's pull already shows the spinner, so only the flag is set.
                isLoading = true
                presenter?.loadLiveList(true)
                presenter?.sendFeedback()
            }
        })
    }

    fun hideEmptyView() {
        (findCachedView(LiveIds.ll_empty) as LinearLayout?)?.visibility = View.GONE
    }

    fun showEmptyView() {
        (findCachedView(LiveIds.ll_empty) as LinearLayout?)?.visibility = View.VISIBLE
    }

    fun hideNetworkError() {
        (findCachedView(LiveIds.ll_network_error) as LinearLayout?)?.visibility = View.GONE
    }

    fun showNetworkError() {
        // The empty view is hidden first, so the error view is not shown together with it.
        hideEmptyView()
        (findCachedView(LiveIds.ll_network_error) as LinearLayout?)?.visibility = View.VISIBLE
    }

    fun startRefreshing() {
        // The flag changes even when there is no view; only the spinner update is skipped.
        isLoading = true
        findCachedView(LiveIds.swipe_table_layout)?.let {
            (it as SwipeRefreshLayout).isRefreshing = true
        }
    }

    fun stopRefreshing() {
        isLoading = false
        findCachedView(LiveIds.swipe_table_layout)?.let {
            (it as SwipeRefreshLayout).isRefreshing = false
        }
    }

    // Looks a view up once and keeps it until the fragment's view is destroyed
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // A stored null counts as a miss, and a missing root returns null without caching
        // anything. onDestroyView empties the map so views from an old hierarchy are not reused.
        var cached = viewCache!![id]
        if (cached == null) {
            val root = view ?: return null
            cached = root.findViewById(id)
            viewCache!![id] = cached
        }
        return cached
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    // Live items take one column, every other item the whole row
    class RecommendSpanSizeLookup(private val adapter: LiveIndexAdapter, private val layoutManager: GridLayoutManager) : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // With the 2-span grid from setUpAdapter, a live position returns 1 and any other
            // position returns 2.
            return if (adapter.isLiveItem(position)) 1 else layoutManager.spanCount
        }
    }

}
