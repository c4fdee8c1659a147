/*
 * Global user search screen. The search action, the Enter key and the search text all run one
 * trimmed-key check, and only a non-empty key goes to the presenter's searchUsers. The presenter
 * is bound before the listeners exist and detached in onDestroy. setUpView and the two empty-text
 * toggles are the calls it has back into the view.
 */
package me.zennerel.user.search.activity

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.recyclerview.widget.LinearLayoutManager
import app.imageurl.BaseActivity
import app.search.friend.adapter.SearchFriendAdapter2
import app.search.presenter.FriendSearchPresenter
import kotlinx.android.synthetic.main.user_activity_search_friend.*
import me.obvenia.obvenia.R

/**
 * Global user search: the typed key is searched on the search action, three results first, then
 * all of them page by page.
 */
class SearchFriendActivity : BaseActivity() {

    private val presenter: FriendSearchPresenter by lazy(LazyThreadSafetyMode.NONE) {
        FriendSearchPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_search_friend)
        setTitle(R.string.search_friend_title)
        presenter.bindView()
        // event is null for IME actions; true consumes the action, false leaves it to default
        // handling.
        et_search_friend.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                search()
                true
            } else {
                false
            }
        }
        tv_search_friend.setOnClickListener { search() }
    }

    private fun search() {
        val key = et_search_friend.text.toString().trim()
        if (key.isNotEmpty()) {
            // An empty or all-space key sends no request, so the previous results stay.
            presenter.searchUsers(true, key)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detach()
    }

    fun setUpView(adapter: SearchFriendAdapter2) {
        rv_search_friend.layoutManager = LinearLayoutManager(this)
        rv_search_friend.adapter = adapter
    }

    /**
     * Only the empty text is shown; the list keeps its visibility, unlike the result screens that
     * hide it.
     */
    fun showEmptyView() {
        tv_search_friend_empty.visibility = View.VISIBLE
    }

    fun hideEmptyView() {
        tv_search_friend_empty.visibility = View.GONE
    }
}
