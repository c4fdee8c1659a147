/*
 * Lists followed live broadcasts in a two-column grid, with pull-to-refresh, loading of more items
 * on scroll, and empty and network-error views. The refreshing flag keeps the scroll listener from
 * starting another load while one is pending; startRefreshing, stopRefreshing and the refresh and
 * retry handlers keep it in step. A collapsing app bar reveals the title once its offset passes
 * titleThreshold, which is measured once after the nickname view's first layout.
 */
package me.zennerel.live.activity

import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.BaseActivity
import app.live.R
import app.live.index.LiveBriefAdapter
import app.live.presenter.LiveFocusPresenter
import app.ui.recording.SpacingItemDecoration
import app.util.dip
import com.google.android.material.appbar.AppBarLayout
import kotlinx.android.synthetic.main.live_activity_focus_list.*

/**
 * 关注的直播列表
 */
class LiveFocusActivity : BaseActivity(), AppBarLayout.OnOffsetChangedListener {

    private val presenter by lazy(LazyThreadSafetyMode.NONE) { LiveFocusPresenter(this) }

    // Set true before every loadLives call and cleared only in stopRefreshing, so a second load
    // cannot start from scrolling until the presenter stops the refresh.
    private var refreshing = false

    // Stays 0 until the first global layout, so before that any nonzero offset shows the title.
    private var titleThreshold = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_activity_focus_list)
        setTitle("")
        appbar.addOnOffsetChangedListener(this)
        initListeners()
        presenter.initList()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.dispose()
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, i: Int) {
        // The offset grows negative as the bar collapses. With a threshold of 30px, an offset of
        // -31 shows the title and -30 hides it.
        if (Math.abs(i) > titleThreshold) {
            tv_title.visibility = View.VISIBLE
        } else {
            tv_title.visibility = View.GONE
        }
    }

    fun setUpAdapter(liveFocusListAdapter: LiveBriefAdapter) {
        rlv_live_focus.adapter = liveFocusListAdapter
        val layoutManager = GridLayoutManager(this, 2)
        // The load-more row takes the full span count, so it spans both columns while other items
        // take one each.
        layoutManager.spanSizeLookup = SpanSizeLookup(liveFocusListAdapter, layoutManager)
        rlv_live_focus.layoutManager = layoutManager
        val itemDecoration = SpacingItemDecoration()
        itemDecoration.setSpacing(dip(4), dip(3), dip(4), dip(3))
        rlv_live_focus.addItemDecoration(itemDecoration)
        rlv_live_focus.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // State 0 is the idle state, so a load starts only after scrolling settles, no
                // load is pending and the adapter reports more to load.
                if (!refreshing && newState == 0 && liveFocusListAdapter.loadingMore) {
                    val visibleItemPosition = (recyclerView.layoutManager as GridLayoutManager).findLastCompletelyVisibleItemPosition()
                    // 加载直播列表
                    if (visibleItemPosition == liveFocusListAdapter.itemCount - 1) {
                        refreshing = true
                        presenter.loadLives(false)
                    }
                }
            }
        })
    }

    internal fun startRefreshing() {
        refreshing = true
        swipe_table_layout.isRefreshing = true
    }

    internal fun stopRefreshing() {
        refreshing = false
        swipe_table_layout.isRefreshing = false
    }

    internal fun showEmptyView() {
        ll_empty.visibility = View.VISIBLE
    }

    internal fun hideEmptyView() {
        ll_empty.visibility = View.GONE
    }

    internal fun showNetworkError() {
        // Clears the empty view first so it and the error view never show together.
        hideEmptyView()
        ll_network_error?.visibility = View.VISIBLE
    }

    internal fun hideNetworkError() {
        ll_network_error?.visibility = View.GONE
    }

    private fun initListeners() {
        tv_network_action.setOnClickListener {
            hideNetworkError()
            // Retry turns on the spinner itself; the swipe handler below sets only the flag
            // because the gesture already shows the indicator.
            startRefreshing()
            presenter.loadLives(true)
        }
        swipe_table_layout.setColorSchemeResources(R.color.schemeColor1, R.color.schemeColor2, R.color.schemeColor3, R.color.schemeColor4)
        swipe_table_layout.setOnRefreshListener{
            hideNetworkError()
            refreshing = true
            presenter.loadLives(true)
        }
        tv_title_nickname.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed before reading the height so the threshold is computed once, from the
                // first layout.
                tv_title_nickname.viewTreeObserver.removeOnGlobalLayoutListener(this)
                titleThreshold = tv_title_nickname.height - dip(10)
            }
        })
    }

    private class SpanSizeLookup(private val adapter: LiveBriefAdapter, private val layoutManager: GridLayoutManager) : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int = when {
            // Positions not reported as the load-more row take a single column.
            adapter.isLoadMorePosition(position) -> layoutManager.spanCount
            else -> 1
        }
    }

}
