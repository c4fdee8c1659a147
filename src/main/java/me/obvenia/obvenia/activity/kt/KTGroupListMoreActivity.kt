/*
 * Group list screen backed by KTGroupListMorePresenter. Swipe-to-refresh and reaching the list end
 * both call the presenter's loadData, and the presenter toggles the spinner through showRefreshing
 * and hideRefreshing.
 */
package me.obvenia.obvenia.activity.kt

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import kotlinx.android.synthetic.main.activity_group_list_more.*
import me.obvenia.obvenia.R
import me.obvenia.obvenia.adapter.recycler.GroupListAdapter
import me.obvenia.obvenia.statusbar.StatusBarUtil
import me.obvenia.obvenia.presenter.kt.KTGroupListMorePresenter
import me.obvenia.obvenia.widget.SwipeRefreshTableView

class KTGroupListMoreActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        StatusBarUtil.setStatusBarColor(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_list_more)
        // Built only after setContentView. Until this line presenter is null, which is why the
        // listeners call it with ?.
        presenter = KTGroupListMorePresenter(this)
    }

    var presenter: KTGroupListMorePresenter? = null

    fun setupView(adapter: GroupListAdapter) {
        table_view_online.setAdapter(adapter)
        table_view_online.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Refresh passes true and load-more passes false to the same loadData.
                presenter?.loadData(true)
            }
        })
        table_view_online.setOnLoadMoreListener(object : SwipeRefreshTableView.OnLoadMoreListener {
            override fun onLoadMore() {
                presenter?.loadData(false)
            }
        })
    }

    fun showRefreshing() {
        // Posted rather than called directly, so the spinner is set once the view is attached to
        // the window.
        table_view_online.post { table_view_online.setRefreshing(true) }
    }

    override fun finish() {
        super.finish()
        // destroy runs after super.finish(), and only on this finish path.
        presenter?.destroy()
    }

    fun hideRefreshing() {
        table_view_online.setRefreshing(false)
    }
}
