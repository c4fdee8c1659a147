/*
 * Holds a RecyclerView with a LinearLayoutManager inside a SwipeRefreshLayout and adds a load-more
 * trigger. Every scroll calls checkLoadMore, which fires the listener when the last item is
 * visible. loadMoreAsked then blocks further calls until the adapter reports a change, an insert
 * or a remove. setRefreshing is posted, and when it turns refreshing on it also runs the stored
 * refresh listener.
 */
package me.zennerel.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.imageurl.BaseRecyclerAdapter

/**
 * A pull-to-refresh list: a vertical RecyclerView inside a SwipeRefreshLayout. When the list is
 * scrolled to its last row (the adapter's load-more footer) while the adapter still has more to
 * load, the load-more listener runs, once per change of the adapter's data.
 */
class SwipeRefreshTableView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        SwipeRefreshLayout(context, attrs) {

    val recyclerView: RecyclerView = RecyclerView(context)
    private var onLoadMore: (() -> Unit)? = null
    /**
     * Stops repeated load-more calls while one is pending; any event on the data observer clears
     * it.
     */
    private var loadMoreAsked = false

    private val dataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            loadMoreAsked = false
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            loadMoreAsked = false
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            loadMoreAsked = false
        }
    }

    init {
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.overScrollMode = OVER_SCROLL_NEVER
        addView(recyclerView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                checkLoadMore()
            }
        })
    }

    fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        // The observer moves with the adapter, so an old adapter no longer resets the flag.
        recyclerView.adapter?.unregisterAdapterDataObserver(dataObserver)
        recyclerView.adapter = adapter
        adapter?.registerAdapterDataObserver(dataObserver)
        loadMoreAsked = false
    }

    fun getAdapter(): RecyclerView.Adapter<*>? = recyclerView.adapter

    private var refreshListener: OnRefreshListener? = null

    override fun setOnRefreshListener(listener: OnRefreshListener?) {
        super.setOnRefreshListener(listener)
        // Kept here because applyRefreshing calls the listener itself.
        refreshListener = listener
    }

    /**
     * Posted, so it runs after the current message. Unlike the base class, turning refreshing on
     * also runs the refresh listener: the screens start their first load this way.
     */
    override fun setRefreshing(refreshing: Boolean) {
        post { applyRefreshing(refreshing) }
    }

    private fun applyRefreshing(refreshing: Boolean) {
        // Read before super changes isRefreshing. Setting true twice runs the listener once;
        // setting false never runs it.
        val starting = refreshing && !isRefreshing
        super.setRefreshing(refreshing)
        if (starting) {
            refreshListener?.onRefresh()
        }
    }

    fun setOnLoadMoreListener(listener: (() -> Unit)?) {
        onLoadMore = listener
    }

    private fun checkLoadMore() {
        val listener = onLoadMore ?: return
        val adapter = recyclerView.adapter ?: return
        val manager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        // No load-more while refreshing, while a request is pending, or for an empty list.
        if (isRefreshing || loadMoreAsked || adapter.itemCount == 0) {
            return
        }
        // For a BaseRecyclerAdapter, isLoadingMore == false stops here; other adapters skip this
        // check.
        if ((adapter as? BaseRecyclerAdapter<*, *>)?.isLoadingMore == false) {
            return
        }
        // With 20 items, the listener runs once position 19 is visible.
        if (manager.findLastVisibleItemPosition() >= adapter.itemCount - 1) {
            loadMoreAsked = true
            listener()
        }
    }
}
