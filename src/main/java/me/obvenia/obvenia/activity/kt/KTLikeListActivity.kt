/*
 * Like list screen backed by KTLikeListPresenter, which fills a FocusListAdapter and drives
 * refresh, load-more and the empty view through the methods here. Page analytics are recorded
 * around resume and pause. A returned result can remove one row from the list.
 */
package me.obvenia.obvenia.activity.kt

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_focus_list.*
import me.obvenia.obvenia.R
import me.obvenia.obvenia.adapter.recycler.focus.FocusListAdapter
import me.obvenia.obvenia.presenter.kt.KTLikeListPresenter
import me.obvenia.obvenia.widget.SwipeRefreshTableView

class KTLikeListActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_focus_list)
        // Records one analytics event each time this screen is created.
        MobclickAgent.onEvent(this, "umeFriendList")
        presenter = KTLikeListPresenter(this)
        presenter?.start()
    }

    public override fun onResume() {
        // Paired with onPageEnd in onPause, so each visible stretch of the page is timed.
        MobclickAgent.onPageStart("好友页面") //统计页面
        super.onResume()
    }

    public override fun onPause() {
        MobclickAgent.onPageEnd("好友页面")
        super.onPause()
    }


    /**
     * Nullable and assigned in onCreate. Listeners and result handling use ?., so a null presenter
     * makes them do nothing.
     */
    var presenter: KTLikeListPresenter? = null

    fun setUpView(adapter: FocusListAdapter) {
        table_view_focus_list.setAdapter(adapter)
        table_view_focus_list.setOnLoadMoreListener(object : SwipeRefreshTableView.OnLoadMoreListener {
            override fun onLoadMore() {
                presenter?.loadData(false)
            }
        })
        table_view_focus_list.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                presenter?.loadData(true)
            }
        })
    }

    override fun finish() {
        super.finish()
        presenter?.destroy()
    }

    fun showRefreshing() {
        table_view_focus_list.post { table_view_focus_list.setRefreshing(true) }
    }

    fun hideRefreshing() {
        table_view_focus_list.setRefreshing(false)
    }

    fun showEmptyView() {
        iv_like_list_empty.visibility = View.VISIBLE
    }

    fun hideEmptyView() {
        iv_like_list_empty.visibility = View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for the presenter's REQUEST_CODE is handled. Any other result
        // is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == KTLikeListPresenter.REQUEST_CODE) {
            val isFaved = data?.getBooleanExtra("isFaved", false) ?: false
            if (isFaved) {
                // A row is removed only when isFaved is true and a position is present. A missing
                // position defaults to -1, which the check below skips. A position of 3 is passed
                // to removeAt as 3.
                val position = data?.getIntExtra("position", -1) ?: -1
                if (position >= 0) {
                    presenter?.adapter?.removeAt(position)
                }
            }
        }
    }
}
