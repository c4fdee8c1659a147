/*
 * Hosts a topic-filtered moments feed whose loading and paging run through a TopicFeedPresenter,
 * built with this activity in onCreate. The activity wires the retry and publish views to
 * presenter calls. It exposes public methods that the presenter, which holds the activity, can
 * call to toggle the empty and error panels, the refresh spinner and the scroll position.
 * Pull-to-refresh and load-more only work after setupViews receives the adapter, and the presenter
 * is disposed on every pause and destroyed with the activity.
 */
package me.zennerel.moments.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.imageurl.BaseActivity
import app.call.common.ChannelUtil
import app.moments.LayoutRes
import app.moments.MomentsFeatureFlags
import app.moments.StringRes
import app.moments.ViewId
import app.moments.adapter.MomentsDetailAdapter
import app.moments.messagebox.TopicFeedPresenter
import me.zennerel.common.widget.SwipeRefreshTableView

class MomentsTopicFilterActivity : BaseActivity() {

    /**
     * Null until onCreate; every call site uses a safe call, so callbacks that arrive earlier do
     * nothing.
     */
    var presenter: TopicFeedPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.moments_activity_topic_filter)
        // Both branches set the divider's visibility explicitly, so the layout default never
        // decides it.
        if (ChannelUtil.shouldHideLine()) {
            findViewById<View>(ViewId.line).visibility = View.GONE
        } else {
            findViewById<View>(ViewId.line).visibility = View.VISIBLE
        }

        presenter = TopicFeedPresenter(this@MomentsTopicFilterActivity).apply {
            showContent()
        }
        findViewById<TextView>(ViewId.tv_empty_label).setText(StringRes.moments_empty_hint_topic)
        findViewById<TextView>(ViewId.tv_empty_action).visibility = View.GONE
        // Retry hides the error panel first and then asks for a full refresh (true), the same as
        // the pull-to-refresh path in setupViews.
        findViewById<TextView>(ViewId.tv_network_action).setOnClickListener {
            hideNetworkError()
            presenter?.refreshMoments(true)
        }
        findViewById<TextView>(ViewId.tv_publish).setOnClickListener {
            presenter?.openPostForTopic()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // Only request code 3 is handled; a missing "position" extra yields -1, which is
                // passed unchanged to selectPosition.
                3 -> {
                    if (data != null) {
                        val position = data.getIntExtra("position", -1)
                        presenter?.selectPosition(position)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        presenter?.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        // Voice state is cleared on pause only while the feature flag is off; disposal happens
        // either way.
        if (!MomentsFeatureFlags.enabled) {
            presenter?.clearVoiceState()
        }
        presenter?.dispose()
        super.onPause()
    }

    fun setupViews(adapter: MomentsDetailAdapter) {
        findViewById<SwipeRefreshTableView>(ViewId.table_view_feed).apply {
            setAdapter(adapter)
            // Pull-to-refresh passes true and load-more passes false to the same presenter method.
            setOnRefreshListener { hideNetworkError();presenter?.refreshMoments(true) }
            setOnLoadMoreListener { presenter?.refreshMoments(false) }
        }
    }

    fun showEmptyView() {
        findViewById<LinearLayout>(ViewId.ll_empty).visibility = View.VISIBLE
    }

    fun hideEmptyView() {
        findViewById<LinearLayout>(ViewId.ll_empty).visibility = View.GONE
    }

    fun showNetworkError() {
        // The empty panel is hidden first so the two panels never show together from this call.
        hideEmptyView()
        findViewById<LinearLayout>(ViewId.ll_network_error).visibility = View.VISIBLE
    }

    fun hideNetworkError() {
        findViewById<LinearLayout>(ViewId.ll_network_error).visibility = View.GONE
    }

    fun scrollToTop() {
        findViewById<SwipeRefreshTableView>(ViewId.table_view_feed)
            .recyclerView.layoutManager?.scrollToPosition(0)
    }

    fun showRefreshing() {
        // The flag is set in a posted task, so it changes on a later UI-thread pass rather than
        // during this call.
        findViewById<SwipeRefreshTableView>(ViewId.table_view_feed).post {
            findViewById<SwipeRefreshTableView>(ViewId.table_view_feed).isRefreshing = true
        }
    }

    fun hideRefreshing() {
        findViewById<SwipeRefreshTableView>(ViewId.table_view_feed).isRefreshing = false
    }
}
