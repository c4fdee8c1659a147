/*
 * Hosts the live category list, creating and starting LiveCategoryPresenter in onCreate and
 * destroying it in onDestroy. setUpView attaches a CategoryAdapter to the SwipeRefreshTableView
 * and routes pull-to-refresh to loadData(true) and load-more to loadData(false). The other public
 * methods toggle the refresh spinner and the empty-state image. Each of these view methods looks
 * its view up by id on every call.
 */
package me.obvenia.obvenia.activity.kt

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.ImageView

import com.umeng.analytics.MobclickAgent

import me.obvenia.obvenia.R
import me.obvenia.obvenia.adapter.recycler.live.CategoryAdapter
import me.obvenia.obvenia.presenter.kt.LiveCategoryPresenter
import me.obvenia.obvenia.widget.SwipeRefreshTableView

class LiveCategoryActivity : BaseActivity() {
    /**
     * Null until onCreate, so the safe calls on it do nothing before then.
     */
    var presenter: LiveCategoryPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_live_category)
        MobclickAgent.onEvent(this, "umeLiveCategory")

        presenter = LiveCategoryPresenter(this)
        presenter?.start()

    }

    override fun onResume() {
        MobclickAgent.onPageStart("直播分类页")
        super.onResume()
    }

    override fun onPause() {
        MobclickAgent.onPageEnd("直播分类页")
        super.onPause()
    }

    fun showRefreshing() {
        val tableView = findViewById(R.id.table_view_live_category) as SwipeRefreshTableView
        // Posted so the spinner is set after the view's pending layout; hideRefreshing applies
        // immediately.
        tableView.post { tableView.setRefreshing(true) }
    }

    fun hideRefreshing() {
        val tableView = findViewById(R.id.table_view_live_category) as SwipeRefreshTableView
        tableView.setRefreshing(false)
    }


    fun showEmptyView() {
        val iv_live_category_empty = findViewById(R.id.iv_live_category_empty) as ImageView
        iv_live_category_empty.visibility = View.VISIBLE
    }

    fun hideEmptyView() {
        val iv_live_category_empty = findViewById(R.id.iv_live_category_empty) as ImageView
        iv_live_category_empty.visibility = View.GONE
    }


    override fun onDestroy() {
        super.onDestroy()
        presenter?.destroy()
    }

    fun setUpView(adapter: CategoryAdapter) {
        val tableView = findViewById(R.id.table_view_live_category) as SwipeRefreshTableView
        tableView.setAdapter(adapter)

        tableView.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            presenter?.loadData(true)
        })

        tableView.setOnLoadMoreListener(SwipeRefreshTableView.OnLoadMoreListener {
            presenter?.loadData(false)
        })
    }
}
