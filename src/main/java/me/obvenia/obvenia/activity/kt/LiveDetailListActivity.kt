/*
 * Shows a two-column grid of live items with pull-to-refresh and load-more paging, all driven by a
 * presenter. The presenter is started in onCreate and stopped in finish. While it runs, it calls
 * back into setUpView with its adapter and toggles the refresh spinner and the empty image. A pull
 * calls loadData(true), and idling at the last item while the adapter reports more calls
 * loadData(false). Analytics page start and end are paired in onResume and onPause.
 */
package me.obvenia.obvenia.activity.kt

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_live_detail_list.*
import me.obvenia.obvenia.R
import me.obvenia.obvenia.adapter.recycler.live.LiveDetailListAdapter
import me.obvenia.obvenia.presenter.kt.LiveDetailListPresenter

class LiveDetailListActivity : BaseActivity() {

	/**
	 * Built on first access, which is presenter.start() in onCreate; NONE skips locking, so the
	 * lazy value is not guarded against concurrent first reads.
	 */
	val presenter: LiveDetailListPresenter by lazy(LazyThreadSafetyMode.NONE) {
		LiveDetailListPresenter(this)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_live_detail_list)
		MobclickAgent.onEvent(this, "umeLiveDetailList")
		presenter.start()
	}

	override fun onResume() {
		MobclickAgent.onPageStart("直播各分类详情页")
		super.onResume()
	}

	override fun onPause() {
		MobclickAgent.onPageEnd("直播各分类详情页")
		super.onPause()
	}


	fun setUpView(listAdapter: LiveDetailListAdapter) {
		swipe_table_layout.setColorSchemeResources(
				R.color.schemeColor1,
				R.color.schemeColor2, R.color.schemeColor3, R.color.schemeColor4)
		swipe_table_layout.setOnRefreshListener { presenter.loadData(true) }
		recycler_live_list.adapter = listAdapter
		val manager = GridLayoutManager(this, 2)
		manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
			override fun getSpanSize(position: Int): Int {
				// Items the adapter marks full span take every column (2 here), so a header fills
				// a row while two ordinary items share one.
				return if (listAdapter.isFullSpan(position)) manager.spanCount else 1
			}
		}
		recycler_live_list.layoutManager = manager
		recycler_live_list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
			override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
				super.onScrolled(recyclerView, dx, dy)
			}

			override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
				super.onScrollStateChanged(recyclerView, newState)
				// Paging is checked only once scrolling stops, and only while the adapter says
				// more data exists, so one stop triggers at most one request.
				if (newState == RecyclerView.SCROLL_STATE_IDLE && listAdapter.hasMore()) {
					val layoutManager: GridLayoutManager = recyclerView?.layoutManager as GridLayoutManager
					// With 20 items, the next page loads when position 19 is visible.
					if(layoutManager.findLastVisibleItemPosition() == listAdapter.itemCount -1){
						presenter.loadData(false)
					}
				}
			}
		})
	}

	fun hideRefreshing() {
		swipe_table_layout.isRefreshing = false
	}

	fun showRefreshing() {
		// Posting delays the change until the view's queue runs, so it also works when called
		// before the layout is ready.
		swipe_table_layout.post(Runnable { swipe_table_layout?.isRefreshing = true })
	}

	fun showEmptyView() {
		iv_empty.visibility = View.VISIBLE
	}

	fun hideEmptyView(){
		iv_empty.visibility = View.GONE
	}

	override fun finish() {
		super.finish()
		// Cleanup is tied to finish rather than onDestroy.
		presenter.stop()
	}
}
