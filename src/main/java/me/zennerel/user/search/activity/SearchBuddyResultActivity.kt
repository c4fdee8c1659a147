/*
 * Thin view for one relation search section. It builds its presenter lazily, starts it once the
 * layout is set and detaches it on destroy. It offers the presenter three calls: one fills the
 * list, and two swap between the list and the empty text.
 */
package me.zennerel.user.search.activity

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.BaseActivity
import app.search.presenter.SearchBuddyResultPresenter
import kotlinx.android.synthetic.main.user_activity_search_result.*
import me.obvenia.obvenia.R

/**
 * All results of one relation search section (friends, followees or followers by
 * "search_type"), for the key in "search_content".
 */
class SearchBuddyResultActivity : BaseActivity() {

    /**
     * NONE skips locking; the presenter is first touched in onCreate on the main thread.
     */
    private val presenter: SearchBuddyResultPresenter by lazy(LazyThreadSafetyMode.NONE) {
        SearchBuddyResultPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_search_result)
        setTitle(R.string.search_result)
        presenter.initialize()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detach()
    }

    /**
     * Also installs a fresh linear layout manager, so each call replaces the previous adapter and
     * manager; a null adapter leaves the list blank.
     */
    fun setUpView(adapter: RecyclerView.Adapter<*>?) {
        rv_search_result.layoutManager = LinearLayoutManager(this)
        rv_search_result.adapter = adapter
    }

    fun showEmptyResultView() {
        tv_search_result_empty.visibility = View.VISIBLE
        rv_search_result.visibility = View.GONE
    }

    fun showContentView() {
        tv_search_result_empty.visibility = View.GONE
        rv_search_result.visibility = View.VISIBLE
    }
}
