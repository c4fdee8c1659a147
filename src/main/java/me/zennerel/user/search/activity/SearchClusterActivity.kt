/*
 * Group search screen with two paths. Every edit that leaves a non-empty trimmed key runs a search
 * through the presenter, and the search action hands the key to the presenter to open the result
 * page. Both listeners are attached before the lazily built presenter is initialized, so text
 * placed by setEditText during initialization already triggers a search. The public setters for
 * the hint, the text, the adapter and the empty/content swap are the presenter's way back into the
 * view, and it is detached in onDestroy.
 */
package me.zennerel.user.search.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.recyclerview.widget.LinearLayoutManager
import app.imageurl.BaseActivity
import app.search.friend.adapter.SearchClusterAdapter
import app.search.presenter.SearchClusterPresenter
import kotlinx.android.synthetic.main.user_activity_search_cluster.*
import me.obvenia.obvenia.R

/**
 * Searches the user's own groups in the local cache as the key is typed ("search_content" is the
 * starting key); the search action opens the server's group results for the key.
 */
class SearchClusterActivity : BaseActivity() {

    private val presenter: SearchClusterPresenter by lazy(LazyThreadSafetyMode.NONE) {
        SearchClusterPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_search_cluster)
        setTitle(R.string.search_cluster)
        et_search_cluster.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Clearing the field runs no search, so the last results stay on screen; typing
                // "ab" runs search("a") and then search("ab").
                val key = s?.toString()?.trim().orEmpty()
                if (key.isNotEmpty()) presenter.search(key)
            }
        })
        // The key is read before the action check, so the IME action and Enter use the same
        // trimmed key; an empty key returns false and opens nothing.
        et_search_cluster.setOnEditorActionListener { _, actionId, event ->
            val key = et_search_cluster.text.toString().trim()
            if ((actionId == EditorInfo.IME_ACTION_SEARCH || event?.keyCode == KeyEvent.KEYCODE_ENTER) && key.isNotEmpty()) {
                presenter.openResultPage(key)
                true
            } else {
                false
            }
        }
        presenter.initialize()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detach()
    }

    fun setUpView(adapter: SearchClusterAdapter) {
        rv_search_cluster.layoutManager = LinearLayoutManager(this)
        rv_search_cluster.adapter = adapter
    }

    fun setEditHint(hint: String) {
        et_search_cluster.hint = hint
    }

    fun setEditText(text: String) {
        et_search_cluster.setText(text)
        // setText fires the watcher, so a non-empty text is also searched; the cursor is then
        // placed after the last character.
        et_search_cluster.setSelection(text.length)
    }

    fun showNoResultView() {
        tv_search_cluster_empty.visibility = View.VISIBLE
        rv_search_cluster.visibility = View.GONE
    }

    fun showContentView() {
        tv_search_cluster_empty.visibility = View.GONE
        rv_search_cluster.visibility = View.VISIBLE
    }
}
