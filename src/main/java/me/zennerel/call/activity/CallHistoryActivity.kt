/*
 * Shows the current user's call history as a passive view that CallHistoryPresenter drives.
 * onCreate sets the layout and title, then asks the presenter to load the current user. After
 * that, the presenter calls the public methods to attach the list adapter, set the tip text, show
 * or hide the empty view and toggle the refresh spinner. A pull-to-refresh gesture calls back into
 * presenter.loadHistory(), and activity results and destruction are passed on to the presenter.
 */
package me.zennerel.call.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import call.nav.IdIds
import call.nav.LayoutIds
import call.nav.StringRes
import call.nav.history.CallHistoryAdapter
import call.anonycall.presenter.CallHistoryPresenter
import app.imageurl.BaseActivity
import me.zennerel.common.widget.SwipeRefreshTableView

class CallHistoryActivity : BaseActivity() {

    /**
     * LazyThreadSafetyMode.NONE has no locking, so the presenter must be touched only from the
     * main thread, where all the lifecycle and view callbacks below run.
     */
    private val presenter: CallHistoryPresenter by lazy(LazyThreadSafetyMode.NONE) { CallHistoryPresenter(this) }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.call_activity_call_history)
        setTitle(StringRes.title_call_history)
        presenter.loadSelfUser()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    fun setRecordTip(tip: String?) {
        // A null tip leaves whatever text is already shown; visibility is not changed here, so
        // showRecordTip must be called for the tip to appear.
        tip?.apply {
            findViewById<TextView>(IdIds.tv_new_call_record_tip).text = this
        }
    }

    fun setUpView(adapter: CallHistoryAdapter) {
        findViewById<SwipeRefreshTableView>(IdIds.table_view_new_call_record_list).setAdapter(adapter)
        findViewById<SwipeRefreshTableView>(IdIds.table_view_new_call_record_list).setOnRefreshListener { presenter.loadHistory() }
    }

    fun hideEmptyView() {
        findViewById<TextView>(IdIds.tv_new_call_record_empty).visibility = View.GONE
    }

    fun stopRefreshing() {
        findViewById<SwipeRefreshTableView>(IdIds.table_view_new_call_record_list).setRefreshing(false)
    }

    fun startRefreshing() {
        // Posting queues setRefreshing(true) on the view's message queue, so it runs after the
        // current layout work instead of immediately.
        findViewById<SwipeRefreshTableView>(IdIds.table_view_new_call_record_list).post {
            findViewById<SwipeRefreshTableView>(IdIds.table_view_new_call_record_list).setRefreshing(true)
        }
    }

    fun showEmptyView() {
        findViewById<TextView>(IdIds.tv_new_call_record_empty).visibility = View.VISIBLE
    }

    fun showRecordTip() {
        findViewById<TextView>(IdIds.tv_new_call_record_tip).visibility = View.VISIBLE
    }
}
