/*
 * Shows relation search results in a vertical list. The presenter is created lazily on first use
 * in onCreate, and is told when the screen is destroyed. It drives the screen by handing its
 * adapter to setUpView and by toggling the empty view.
 */
package me.zennerel.user.search.activity

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import app.imageurl.BaseActivity
import app.modules.user.R
import app.search.friend.adapter.SearchRelationAdapter
import app.search.presenter.RelationSearchPresenter
import kotlinx.android.synthetic.main.user_activity_search_relation.*

class SearchRelationActivity : BaseActivity() {

    // LazyThreadSafetyMode.NONE skips synchronization, so the presenter must only be read from the
    // main thread.
    private val presenter: RelationSearchPresenter by lazy(LazyThreadSafetyMode.NONE) {
        RelationSearchPresenter(this@SearchRelationActivity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_search_relation)
        setTitle(R.string.search_result)
        // Runs after setContentView, so the views used by setUpView and the empty-view toggles
        // already exist.
        presenter.loadInitialSearch()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    fun setUpView(adapter: SearchRelationAdapter) {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        rlv_search_relation.layoutManager = layoutManager
        rlv_search_relation.adapter = adapter
    }

    fun hideEmptyView() {
        tv_empty.visibility = View.GONE
    }

    fun showEmptyView() {
        tv_empty.visibility = View.VISIBLE
    }
}
