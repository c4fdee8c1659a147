/*
 * Shows a live category screen: a horizontal strip of category titles, a two-column grid of live
 * entries, and a collapsing app bar whose offset decides when the toolbar title appears. A
 * LiveLabelPresenter created in onCreate drives the screen by calling the public methods here to
 * set adapters, titles and the visibility of the error, empty and sub-label views, and it is
 * destroyed in onDestroy. The refreshing flag is shared by the swipe-to-refresh handler, the retry
 * button and the grid's scroll listener, so the scroll listener starts no further load while a
 * refresh is in flight.
 */
package me.zennerel.live.activity

import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.imageurl.BaseActivity
import app.live.core.LayoutIds
import app.live.core.LiveRes
import app.live.index.CategoryTitleAdapter
import app.live.index.LiveBriefAdapter2
import app.live.presenter.LiveLabelPresenter
import app.ui.recording.SpaceItemDecoration
import app.ui.recording.SpacingItemDecoration
import app.util.dip
import app.util.setClickInterval
import com.google.android.material.appbar.AppBarLayout
import kotlinx.android.synthetic.main.live_activity_label_list.*
import me.zennerel.core.device.DeviceHelper
import me.zennerel.live.widget.StreamLayout
import kotlin.math.abs

/**
 * 直播-分类列表界面
 */
class LiveLabelActivity : BaseActivity(), AppBarLayout.OnOffsetChangedListener {

    /**
     * Set once in onCreate; every use is a safe call, so nothing runs before it exists.
     */
    private var presenter: LiveLabelPresenter? = null

    /**
     * Pixels the app bar must collapse before tv_title shows; it stays 0 until the layout pass in
     * setUpListeners measures tv_title_nickname, so until then any nonzero offset shows the title.
     */
    private var scrollThreshold = 0
    /**
     * True while a load started by swipe, retry or end-of-list scroll is in flight; only
     * stopRefreshing clears it here.
     */
    var refreshing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.live_activity_label_list)
        presenter = LiveLabelPresenter(this)
        appbar.addOnOffsetChangedListener(this)
        // Clears the window label; the visible title text is set on the title views through
        // setTitle.
        title = ""
        // Must run after the presenter exists, because it calls presenter.initView and its
        // listeners call the presenter.
        setUpListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.destroy()
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        // The offset is 0 when fully expanded and grows negative as the bar collapses; with a
        // threshold of 46, an offset of -60 shows the title and -30 hides it.
        if (abs(verticalOffset) > scrollThreshold) {
            tv_title.visibility = View.VISIBLE
        } else {
            tv_title.visibility = View.GONE
        }
    }

    /**
     * Writes the same text to the collapsed toolbar title and the large title under it.
     */
    fun setTitle(title: String) {
        tv_title.text = title
        tv_title_nickname.text = title
    }

    fun scrollTitlesToPosition(position: Int) {
        rlv_live_category_titles.smoothScrollToPosition(position)
    }

    /**
     * Horizontal list with an 8dp offset on the left and right of each title.
     */
    fun setUpCategoryTitle(liveLabelTitleAdapter: CategoryTitleAdapter) {
        val manager = LinearLayoutManager(this)
        val decoration = SpaceItemDecoration()
        decoration.setOffsets(dip(8), 0, dip(8), 0)
        manager.orientation = LinearLayoutManager.HORIZONTAL
        rlv_live_category_titles.layoutManager = manager
        rlv_live_category_titles.adapter = liveLabelTitleAdapter
        rlv_live_category_titles.addItemDecoration(decoration)
    }

    fun getCategoryTitleLayout(): StreamLayout? {
        return sl_live_category_title
    }

    fun setDividerVisible(visible: Boolean) {
        if (visible) {
            view.visibility = View.VISIBLE
        } else {
            view.visibility = View.GONE
        }
    }

    fun setUpSubLabelAdapter(liveLabelListAdapter: LiveBriefAdapter2) {
        rlv_live_sub_label.adapter = liveLabelListAdapter
        val manager = androidx.recyclerview.widget.GridLayoutManager(this, 2)
        // The lookup gives the footer all 2 spans, so it takes a whole row.
        manager.spanSizeLookup = SubLabelSpanSizeLookup(liveLabelListAdapter, manager)
        rlv_live_sub_label.layoutManager = manager
        val decoration = app.ui.recording.SpacingItemDecoration()
        decoration.setOffsets(dip(4), dip(3), dip(4), dip(3))
        rlv_live_sub_label.addItemDecoration(decoration)
        rlv_live_sub_label.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Loads more only when no refresh is in flight, scrolling has stopped and the
                // adapter's loading flag is set.
                if (!refreshing && newState == RecyclerView.SCROLL_STATE_IDLE && liveLabelListAdapter.loading) {
                    val layoutManager = recyclerView.layoutManager as androidx.recyclerview.widget.GridLayoutManager
                    val lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()
                    // With 20 items this needs position 19 fully visible; setting refreshing first
                    // stops later idle events from asking again before stopRefreshing.
                    if (lastCompletelyVisibleItemPosition == liveLabelListAdapter.itemCount - 1) {
                        refreshing = true
                        presenter?.loadLives(false)
                    }
                }
            }
        })
    }

    fun showSubLabels() {
        fl_sub_labels.visibility = View.VISIBLE
    }

    fun hideSubLabels() {
        fl_sub_labels.visibility = View.GONE
    }

    fun showNetworkError() {
        // Hides the empty view so only the error shows.
        hideEmptyView()
        ll_network_error?.visibility = View.VISIBLE
    }

    fun showEmptyView() {
        ll_empty.visibility = View.VISIBLE
    }

    fun hideEmptyView() {
        ll_empty.visibility = View.GONE
    }

    fun hideNetworkError() {
        ll_network_error?.visibility = View.GONE
    }

    fun startRefreshing() {
        refreshing = true
        swipe_table_layout.isRefreshing = true
    }

    fun stopRefreshing() {
        refreshing = false
        swipe_table_layout.isRefreshing = false
    }

    private fun setUpListeners() {
        // Retry hides the error, shows the spinner and reloads with true, as a pull-to-refresh
        // does.
        tv_network_action.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                hideNetworkError()
                startRefreshing()
                presenter?.loadLives(true)
            }
        })

        swipe_table_layout.setColorSchemeResources(LiveRes.schemeColor1, LiveRes.schemeColor2, LiveRes.schemeColor3, LiveRes.schemeColor4)
        swipe_table_layout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The swipe gesture already shows the spinner, so only the flag is set.
                refreshing = true
                hideNetworkError()
                presenter?.loadLives(true)
            }
        })

        iv_unfold_titles.setClickInterval { presenter?.updateTextColors() }
        fl_sub_labels.setClickInterval { hideSubLabels() }
        fl_toggle.setClickInterval { hideSubLabels() }
        // Runs after the click listeners are in place.
        presenter?.initView()

        tv_title_nickname.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed at once so the threshold is set from the first layout only; with a
                // height of 60px and dip(7) = 14px, the threshold is 46.
                tv_title_nickname.viewTreeObserver.removeOnGlobalLayoutListener(this)
                scrollThreshold = tv_title_nickname.height - this@LiveLabelActivity.dip(7)
            }
        })

        if (DeviceHelper.isPad(this)) {
            toolbar.layoutParams.height = dip(45)
        }
    }

    companion object
}
