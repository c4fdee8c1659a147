/*
 * Lets the user pick friends to start a group chat. A lazily created presenter is started in
 * onCreate, after the layout is set and before the listeners are wired. The presenter then drives
 * the view through setUpView, the empty-view toggles, the selected-names text and the
 * confirm-button visibility. Search edits and confirm clicks go back to the presenter, and the
 * select-group label opens GroupListActivity.
 */
package me.obvenia.obvenia.activity.kt

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import kotlinx.android.synthetic.main.activity_launch_chat_group.*

import me.obvenia.obvenia.R
import me.obvenia.obvenia.adapter.recycler.group.LaunchChatGroupAdapter
import me.obvenia.obvenia.presenter.kt.LaunchChatGroupPresenter

import org.jetbrains.anko.startActivity

class LaunchChatGroupActivity : BaseActivity() {
    /**
     * LazyThreadSafetyMode.NONE skips synchronisation, so the first access must happen on one
     * thread. Here that is the main thread in onCreate.
     */
    val presenter: LaunchChatGroupPresenter by lazy(LazyThreadSafetyMode.NONE) { LaunchChatGroupPresenter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch_chat_group)
        // The layout is already inflated, so presenter callbacks made during start can safely
        // touch the views.
        presenter.start()
        setUpListeners()

    }

    fun setUpListeners() {
        tv_select_group.setOnClickListener {
            startActivity<GroupListActivity>()
        }
        et_search_friend.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every edit passes the whole current text, which may be null, to the presenter;
                // the other two hooks do nothing.
                presenter.onSearchTextChanged(s)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        tv_confirm.setOnClickListener {
            presenter.confirm()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Here the presenter is destroyed after super.onDestroy, the reverse of the order in the
        // other activities.
        presenter.destroy()
    }

    fun setUpView(adapter: LaunchChatGroupAdapter) {
        title = "发起群聊"
        rl_friends_list.layoutManager = LinearLayoutManager(this).apply { orientation = LinearLayoutManager.VERTICAL }
        rl_friends_list.adapter = adapter
    }

    fun hideEmptyView() {
        // The safe call makes this a no-op when the synthetic lookup returns no view.
        iv_friends_empty?.visibility = View.GONE
    }

    fun showEmptyView() {
        iv_friends_empty?.visibility = View.VISIBLE
    }

    fun setFriendNames(text: String) {
        tv_selected_friends.text = text
    }

    fun showConfirmButton() {
        tv_confirm.visibility = View.VISIBLE
    }

    fun hideConfirmButton() {
        tv_confirm.visibility = View.GONE
    }
}
