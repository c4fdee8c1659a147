/*
 * Wraps a swipe-to-refresh RecyclerView and a loading-state layout in one FrameLayout. Refresh,
 * scroll-direction and reach-bottom events all funnel into a single optional PullListener, and
 * nothing is reported while it is null. The adapter is fixed, while the layout manager and loading
 * binder can be replaced later through their setters.
 */
package me.zennerel.common.view.recyclerview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.call.common.ChannelUtil
import app.call.common.ColorRes
import app.call.common.LayoutRes
import app.call.common.databinding.RecyclerviewCommonBinding
import app.config.recycler.base.CommonAdapter
import app.config.recycler.base.PullListener
import app.scroll.LoadMoreListener
import app.ui.loading.LoadingStateBinder
import app.ui.loading.StatusLayoutManager

class CommonRecyclerView : FrameLayout {

    private val binding: RecyclerviewCommonBinding

    private val layoutId = LayoutRes.recyclerview_common

    private lateinit var loadingHelper: StatusLayoutManager

    val adapter = CommonAdapter()

    // The initial manager is attached in the constructor; later ones through the setter.
    var layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(context)
        set(value) {
            binding.rvMain.layoutManager = value
            field = value
        }

    /**
     * Replacing the binder builds a new StatusLayoutManager and wraps this view again, so the old
     * loadingHelper is dropped.
     */
    var gLoadingAdapter: LoadingStateBinder = LoadingStateBinder()
        set(value) {
            loadingHelper = StatusLayoutManager.create(value)
            loadingHelper.wrap(this)
            field = value
        }

    var pullListener: PullListener? = null

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * The listener properties declared below are initialized before this body runs, because Kotlin
     * runs all property initializers ahead of a secondary constructor's body, so they are non-null
     * here.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val from = LayoutInflater.from(context)
        binding = DataBindingUtil.inflate(from, layoutId, this, true)
        binding.swipeRefresh.setColorSchemeResources(
                ColorRes.schemeColor1,
                ColorRes.schemeColor2,
                ColorRes.schemeColor3,
                ColorRes.schemeColor4
        )
        binding.swipeRefresh.setOnRefreshListener(refreshListener)
        binding.rvMain.addOnScrollListener(loadMoreListener)
        binding.rvMain.adapter = adapter
        binding.rvMain.layoutManager = layoutManager
        // The progress circle background color changes only when the channel config enables it;
        // otherwise the SwipeRefreshLayout default stays.
        if (ChannelUtil.AppConfig.isProgressBackgroundEnabled()) {
            binding.swipeRefresh.setProgressBackgroundColorSchemeResource(ColorRes.zennerel_color_c10)
        }
        // The property initializer does not trigger the gLoadingAdapter setter, so the first wrap
        // has to happen here.
        loadingHelper = StatusLayoutManager.create(gLoadingAdapter)
        loadingHelper.wrap(this)
    }

    private val refreshListener = object : androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener {
        override fun onRefresh() {
            pullListener?.onRefresh()
        }
    }

    /**
     * Scroll deltas pass through unchanged; reaching the bottom becomes onLoadMore.
     */
    private val loadMoreListener = object : LoadMoreListener() {
        override fun onScrolledUp(dx: Int) {
            pullListener?.onScrolledUp(dx)
        }

        override fun onReachBottom() {
            pullListener?.onLoadMore()
        }

        override fun onScrolledDown(dx: Int) {
            pullListener?.onScrolledDown(dx)
        }

    }
}
