/*
 * Shows nearby live items in a two-column grid with pull-to-refresh, an empty view and a
 * network-error view. LiveListPresenter2 loads the data, and this fragment exposes public show,
 * hide and refreshing methods. The presenter is created in onCreate, asked to setupView once the
 * view exists, and released in onDestroy. isLoading is the shared guard: startRefreshing, the pull
 * listener and the scroll listener set it, and stopRefreshing clears it, so the scroll listener
 * does not start a next-page request while a load is marked as running. The location permission is
 * requested once the page is visible and also has a view.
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
import app.call.common.ChannelUtil
import app.live.core.LayoutIds
import app.live.LiveColors
import app.live.core.LiveIds
import app.live.core.StringIds
import app.live.index.LiveBriefListAdapter2
import app.live.presenter.LiveListPresenter2
import app.imageurl.BaseFragment
import app.ui.recording.SpacingItemDecoration

class NearbyLiveFragment : BaseFragment() {

    var presenter: LiveListPresenter2? = null
    var isLoading = false
    /**
     * Remembers the last visibility hint, so onViewCreated can make the permission request if the
     * page became visible before its view existed.
     */
    private var visible = false
    private var viewCache: HashMap<Int, View?>? = null
    companion object Factory {
        fun create(): NearbyLiveFragment {
            return NearbyLiveFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = LiveListPresenter2(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutIds.live_fragment_nearby, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results go to the presenter together with the activity and a fixed key string.
        presenter?.onRequestPermissionsResult(activity, "live_nearby", requestCode, permissions, grantResults)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter?.setupView()
        if (visible) {
            presenter?.requestLocationPermission()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.visible = isVisibleToUser
        // In a pager the hint can arrive before onCreate, while presenter is still null. The call
        // is then skipped, and the saved flag lets onViewCreated make it later.
        if (isVisibleToUser) {
            presenter?.requestLocationPermission()
        }
    }

    fun setSwipeEnabled(isEnabled: Boolean) {
        findCachedView(LiveIds.swipe_table_layout)?.let {
            (it as SwipeRefreshLayout).isEnabled = isEnabled
        }
    }

    fun setUpView(adapter: LiveBriefListAdapter2) {
        (findCachedView(LiveIds.tv_empty_1) as TextView).setText(if (ChannelUtil.isMainChannel()) StringIds.live_nearby_empty_hint_1 else StringIds.empty_lives)
        (findCachedView(LiveIds.tv_empty_2) as TextView).visibility = View.GONE
        (findCachedView(LiveIds.tv_network_action) as TextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Retry hides the error, then startRefreshing shows the spinner and sets
                // isLoading. After that it asks for the first page (true) and posts a feedback
                // event.
                hideNetworkError()
                startRefreshing()
                presenter?.loadLives(true)
                presenter?.postFeedbackEvent()
            }
        })
        (findCachedView(LiveIds.swipe_table_layout) as SwipeRefreshLayout).setColorSchemeResources(LiveColors.schemeColor1, LiveColors.schemeColor2, LiveColors.schemeColor3, LiveColors.schemeColor4)
        if (ChannelUtil.isMainChannel()) {
            (findCachedView(LiveIds.swipe_table_layout) as SwipeRefreshLayout).setProgressBackgroundColorSchemeResource(LiveColors.zennerel_color_c10)
        }
        (findCachedView(LiveIds.swipe_table_layout) as SwipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                hideNetworkError()
                // The user's pull already shows the spinner, so only the flag is set before the
                // first-page load.
                isLoading = true
                presenter?.loadLives(true)
                presenter?.postFeedbackEvent()
            }
        })
        val recyclerView = findCachedView(LiveIds.live_broadcast_backfence_list) as RecyclerView
        recyclerView.adapter = adapter
        val layoutManager = GridLayoutManager(context, 2)
        layoutManager.setSpanSizeLookup(NearbySpanSizeLookup(adapter, layoutManager))
        (findCachedView(LiveIds.live_broadcast_backfence_list) as RecyclerView).layoutManager = layoutManager
        val spacingItemDecoration = SpacingItemDecoration()
        (findCachedView(LiveIds.live_broadcast_backfence_list) as RecyclerView).addItemDecoration(spacingItemDecoration)
        (findCachedView(LiveIds.live_broadcast_backfence_list) as RecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // A next page is requested only when no load is marked as running, scrolling has
                // stopped, and the adapter's loading flag is set. The check runs again at every
                // scroll stop.
                if (!isLoading && newState == RecyclerView.SCROLL_STATE_IDLE && adapter.loading) {
                    val recyclerView: GridLayoutManager = recyclerView.layoutManager as GridLayoutManager
                    // Example: with itemCount 21, the request fires only once position 20, the
                    // last item, is fully visible. isLoading then stays true until stopRefreshing
                    // clears it.
                    if (recyclerView.findLastCompletelyVisibleItemPosition() == adapter.itemCount - 1) {
                        isLoading = true
                        presenter?.loadLives(false)
                    }
                }
            }
        })

    }

    /**
     * These do nothing if the view is gone, like hideNetworkError.
     */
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
        // The empty view is hidden first, so showing the error does not leave the empty view on
        // screen beside it.
        hideEmptyView()
        (findCachedView(LiveIds.ll_network_error) as LinearLayout?)?.visibility = View.VISIBLE
    }

    fun startRefreshing() {
        // isLoading changes even when the view is gone; only the spinner update is skipped.
        isLoading = true
        findCachedView(LiveIds.swipe_table_layout)?.let {
            (it as SwipeRefreshLayout).isRefreshing = true
        }
    }

    fun stopRefreshing() {
        // Clearing isLoading here is what lets the scroll listener request the next page again.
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
        // A stored null counts as a miss, so an id that was not found is looked up again on each
        // call.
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

    // Footer items take the whole row, live items one column
    class NearbySpanSizeLookup(private val adapter: LiveBriefListAdapter2, private val layoutManager: GridLayoutManager) : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // With the 2-span grid set up in setUpView, a footer position returns 2 and any other
            // position returns 1.
            return if (adapter.isFootPosition(position)) layoutManager.spanCount else 1
        }
    }

}
