/*
 * Runs a friend search screen. The text field's search or enter action sends the trimmed query to
 * SearchFriendPresenter. setUpView wires a vertical list whose scroll listener asks the presenter
 * for the next page once the last item shows. The presenter is created lazily, started in onCreate
 * before the search field is set up, and destroyed in onDestroy.
 */
package me.obvenia.obvenia.activity.kt

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import kotlinx.android.synthetic.main.activity_search_friend.*
import me.obvenia.obvenia.R
import me.obvenia.obvenia.activity.BaseActivity3
import me.obvenia.obvenia.adapter.recycler.kt.SearchFriendAdapter
import me.obvenia.obvenia.presenter.kt.SearchFriendPresenter

class SearchFriendActivity : BaseActivity3() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_friend)
        presenter.start()
        initSearchView()
    }


    /**
     * Holds the last submitted query after trimming, or null before any search.
     */
    var search_content: String? = null
    var inputMethodManager: InputMethodManager? = null

    fun initSearchView() {
        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        et_search_friend.requestFocus()
        et_search_friend.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // A null event comes from a soft keyboard action. For key events, only ACTION_UP
                // passes, so a hardware key press searches once rather than on both down and up.
                if (event == null || event.action == KeyEvent.ACTION_UP) {
                    // IME_NULL is the action id reported for the enter key.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                        inputMethodManager?.hideSoftInputFromWindow(et_search_friend.windowToken, 0)
                        // Trimming makes a whitespace-only entry count as empty, which shows the
                        // toast instead of searching.
                        search_content = et_search_friend.text.toString().trim()
                        if (search_content.isNullOrEmpty()) {
                            showToast("您输入的内容为空")
                        } else {
                            presenter.search(true, search_content!!)
                        }
                    }
                }
                // Every editor action is consumed, including ones that trigger no search.
                return true
            }
        })


    }


    fun setUpView(adapter: SearchFriendAdapter) {
        val linearLayoutManager = LinearLayoutManager(this@SearchFriendActivity)
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL)
        rlv_search_friends.setLayoutManager(linearLayoutManager)
        rlv_search_friends.setAdapter(adapter)
        rlv_search_friends.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Paging is skipped while a load is running or once the adapter reports no more
                // data, so an idle scroll at the bottom cannot start duplicate requests.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !(adapter.isLoading()) && !(adapter.isNoMoreData())) {
                    val layoutManager = recyclerView?.getLayoutManager() as LinearLayoutManager
                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    val totalItemCount = adapter.itemCount
                    // 滑到最后一项时加载下一页
                    if (lastVisibleItem == totalItemCount - 1) {
                        presenter.loadMore()
                    }
                }
            }
        })
    }

    fun showEmptyView() {
        tv_empty.visibility = View.VISIBLE
    }

    fun hideEmptyView() {
        tv_empty.visibility = View.GONE
    }


    /**
     * First accessed by presenter.start() in onCreate; NONE mode does no locking, which holds
     * because every access is on the UI thread.
     */
    val presenter by lazy(LazyThreadSafetyMode.NONE) {
        SearchFriendPresenter(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }
}
