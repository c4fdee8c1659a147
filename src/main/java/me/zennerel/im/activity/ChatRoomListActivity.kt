/*
 * Lists group chats with a search filter. The activity inflates its layout, has
 * ChatRoomListPresenter initialise the view, then sets the title and attaches the search watcher.
 * setUpView fills the vertical list with a ChatRoomAdapter, and showEmptyView and hideEmptyView
 * toggle the placeholder; this class calls none of these itself. The presenter is detached on
 * destroy.
 */
package me.zennerel.im.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import app.imageurl.BaseActivity
import app.im.chat.LayoutRes
import app.im.chat.StringResources
import app.im.chat.invite.ChatRoomAdapter
import app.chat.session.ChatRoomListPresenter
import kotlinx.android.synthetic.main.im_activity_chatroom_list.*

class ChatRoomListActivity : BaseActivity() {

    private val presenterHolder: ChatRoomListPresenter by lazy(LazyThreadSafetyMode.NONE) { ChatRoomListPresenter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.im_activity_chatroom_list)
        // initView runs after setContentView, so the layout's views exist, and before the search
        // watcher is attached.
        getPresenter().initView()
        setupListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        getPresenter().detach()
    }

    fun getPresenter() = presenterHolder

    fun setUpView(adapter: ChatRoomAdapter) {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayout.VERTICAL
        rl_group_list.layoutManager = layoutManager
        rl_group_list.adapter = adapter
    }

    fun setupListeners() {
        setTitle(StringResources.title_chatroom_list)
        et_search_friend.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The Editable goes to the presenter unconverted, possibly null, after each
                // change.
                getPresenter().onSearchTextChanged(s)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }

    fun hideEmptyView() {
        iv_group_list_empty?.visibility = View.GONE
    }

    fun showEmptyView() {
        // The safe call means nothing happens if the placeholder view is not found.
        iv_group_list_empty?.visibility = View.VISIBLE
    }

}
