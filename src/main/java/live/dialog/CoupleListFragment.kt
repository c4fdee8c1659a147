/*
 * Shows a two-column grid of live rooms driven by LiveListPresenter, which calls back into the
 * public show/hide, refresh and setUpAdapter methods. The presenter is created in onCreate, starts
 * the first load once the view exists, and is destroyed along with the fragment. Pull-to-refresh
 * and the network-error retry ask for a fresh list, while scrolling to the end asks for the next
 * page. isRefreshing keeps these loads from overlapping until stopRefreshing clears it.
 */
package live.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.call.common.ChannelUtil
import app.imageurl.BaseFragment
import app.live.R
import app.live.index.LiveBriefListAdapter
import app.live.presenter.LiveListPresenter
import app.ui.recording.SpacingItemDecoration
import kotlinx.android.synthetic.main.live_fragment_fresh.*

class CoupleListFragment : BaseFragment() {

    // Set only by newInstance; -1 is the default when no type is given.
    var liveType = -1
    var presenter: LiveListPresenter? = null
    // True while a load is running; the refresh paths and the scroll listener set it, and only
    // stopRefreshing clears it.
    var isRefreshing = false

    companion object {
        fun newInstance(liveType: Int = -1): CoupleListFragment {
            val fragment = CoupleListFragment()
            fragment.liveType = liveType
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = LiveListPresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.live_fragment_fresh, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.destroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The first load is requested before the listeners are attached; both need the synthetic
        // view references, which exist from this point on.
        presenter?.loadInitial()
        initListeners()
    }

    // The empty view is hidden first so the two states never show at the same time.
    fun showNetworkError() {
        hideEmptyView()
        ll_network_error?.visibility = View.VISIBLE
    }

    private fun hideNetworkError() {
        ll_network_error?.visibility = View.GONE
    }

    fun hideEmptyView() {
        ll_empty?.visibility = View.GONE
    }

    fun showEmptyView() {
        ll_empty?.visibility = View.VISIBLE
    }

    fun setUpAdapter(adapter: LiveBriefListAdapter) {
        val layoutManager = GridLayoutManager(context, 2)

        // The load-more item spans the whole row
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // With a span count of 2, a normal cell takes 1 span, half a row, and the
                // load-more cell takes 2, the full row.
                return if (adapter.isLoadMorePosition(position)) layoutManager.spanCount else 1
            }
        }
        live_broadcast_lovely_couple_list.layoutManager = layoutManager
        live_broadcast_lovely_couple_list.addItemDecoration(SpacingItemDecoration())
        live_broadcast_lovely_couple_list.adapter = adapter
        live_broadcast_lovely_couple_list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // Nothing happens while a load is running or the list is still moving, so the
                // check runs once scrolling settles.
                if (isRefreshing || newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return
                }

                // The adapter's loadingMore flag gates paging; when it is false, no further page
                // is asked for.
                if (!adapter.loadingMore) {
                    return
                }

                val manager = recyclerView.layoutManager as GridLayoutManager
                val lastItemPosition = manager.findLastCompletelyVisibleItemPosition()
                // The next page is asked for only when the last item is fully visible; with 21
                // items that means position 20.
                if (lastItemPosition == adapter.itemCount - 1) {
                    isRefreshing = true
                    presenter?.loadLives(false)
                }
            }
        })
    }

    fun stopRefreshing() {
        isRefreshing = false
        swipe_table_layout?.isRefreshing = false
    }

    fun startRefreshing() {
        isRefreshing = true
        swipe_table_layout?.isRefreshing = true
    }

    fun setRefreshEnabled(enabled: Boolean) {
        swipe_table_layout?.isEnabled = enabled
    }

    private fun initListeners() {
        // Outside the main channel, the empty state shows the generic empty_lives text and hides
        // its second line.
        if (!ChannelUtil.isMainChannel()) {
            tv_empty_1.setText(R.string.empty_lives)
            tv_empty_2.visibility = View.GONE
        }
        // A tap on retry, unlike a swipe, does not start the spinner, so startRefreshing shows it
        // here.
        tv_network_action.setOnClickListener {
            hideNetworkError()
            startRefreshing()
            presenter?.loadLives(true)
            presenter?.sendFeedback()
        }

        swipe_table_layout.setColorSchemeResources(R.color.schemeColor1, R.color.schemeColor2, R.color.schemeColor3, R.color.schemeColor4)
        if (ChannelUtil.isMainChannel()) {
            swipe_table_layout.setProgressBackgroundColorSchemeResource(R.color.zennerel_color_c10)
        }
        swipe_table_layout.setOnRefreshListener {
            hideNetworkError()
            // The swipe layout already shows its own spinner, so only the flag is set here.
            isRefreshing = true
            presenter?.loadLives(true)
            presenter?.sendFeedback()
        }
    }

}
