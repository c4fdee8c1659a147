/*
 * Lets the user pick a group from a searchable list. GroupListPresenter loads the data and
 * supplies the adapter through setUpView. Every edit in the search box is passed to the presenter,
 * which toggles the empty-state image through showEmptyView and hideEmptyView. The presenter is
 * released after the base onDestroy.
 */
package me.obvenia.obvenia.activity.kt

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import kotlinx.android.synthetic.main.activity_group_list.*
import me.obvenia.obvenia.R
import me.obvenia.obvenia.adapter.recycler.group.GroupListAdapter
import me.obvenia.obvenia.presenter.kt.GroupListPresenter

class GroupListActivity : BaseActivity() {

    /**
     * Created on first use in onCreate. With thread safety off, it must only be used on the main
     * thread.
     */
    val presenter by lazy(LazyThreadSafetyMode.NONE) {
        GroupListPresenter(this)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_group_list)
        presenter.load()
        bindSearch()
    }

    fun bindSearch() {
        et_search_friend.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            // Fires after every edit with the whole current text, so each keystroke starts a new
            // search.
            override fun afterTextChanged(editable: Editable?) {
                presenter.search(editable)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.release()
    }

    fun setUpView(adapter: GroupListAdapter) {
        setTitle("选择一个群组")
        val layoutManager = LinearLayoutManager(this)
        // The list scrolls vertically in a single column.
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL)
        rl_group_list.layoutManager = layoutManager
        rl_group_list.adapter = adapter
    }

    fun showEmptyView() {
        // The safe call makes this a no-op if the layout has no empty-state view.
        iv_group_list_empty?.visibility = View.VISIBLE
    }

    fun hideEmptyView() {
        iv_group_list_empty?.visibility = View.GONE
    }
}
