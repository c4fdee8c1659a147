/*
 * Shows a list of likers whose data comes from MomentsLikeListPresenter, created in onCreate.
 * setupView attaches the adapter and routes pull-to-refresh to loadLikers(true) and load-more to
 * loadLikers(false). The remaining methods only toggle the refresh indicator and the empty view.
 */
package me.zennerel.moments.activity

import android.os.Bundle
import android.view.View
import app.core.moments.R
import app.moments.delivery.MomentsLikersAdapter
import app.moments.messagebox.MomentsLikeListPresenter
import app.imageurl.BaseActivity
import kotlinx.android.synthetic.main.moments_activity_like_list.*

/**
 * 情绪点赞列表页
 */
class MomentsLikeListActivity : BaseActivity() {
    // Nullable, so the listeners and onDestroy use ?. and do nothing when it is absent.
    private var presenter: MomentsLikeListPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.moments_activity_like_list)
        setTitle(R.string.moments_like_list_title)
        presenter = MomentsLikeListPresenter(this)
    }

    fun setupView(adapter: MomentsLikersAdapter) {
        rcv_moments_like.setAdapter(adapter)
        rcv_moments_like.setOnRefreshListener { presenter?.loadLikers(true) }
        rcv_moments_like.setOnLoadMoreListener { presenter?.loadLikers(false) }
    }

    fun hideRefreshing() = rcv_moments_like.setRefreshing(false)

    fun showRefreshing() = rcv_moments_like.setRefreshing(true)

    fun showEmptyView() {
        v_empty.visibility = View.VISIBLE
    }

    fun hideEmptyView() {
        v_empty.visibility = View.GONE
    }

    override fun onDestroy() {
        // The presenter is cleaned up before super.onDestroy runs.
        presenter?.onDestroy()
        super.onDestroy()
    }
}
