/*
 * Screen for starting a group chat from the friend list. The user searches friends, picks members
 * who appear in a horizontal avatar strip, and confirms with a menu item whose label shows how
 * many are selected. Setup, search text and confirmation go to CreateGroupPresenter, and the
 * activity exposes helpers for its views. A separate link opens ChatRoomListActivity to browse
 * existing groups. selectedCount is the only local state, and it drives the menu label through
 * invalidateOptionsMenu.
 */
package me.zennerel.im.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import app.util.dip
import app.imageurl.BaseActivity
import app.ui.recording.SpacingItemDecoration2
import app.download.CommonUtils
import app.im.chat.LayoutRes
import app.im.chat.LayoutResources
import app.im.chat.ResId
import app.im.chat.StringResources
import app.im.chat.invite.FriendSelectAdapter
import app.im.chat.invite.InvitedUserAdapter
import app.chat.session.CreateGroupPresenter
import kotlinx.android.synthetic.main.im_activity_chatroom_launch.*

/**
 * 发起群聊的 Activity
 */
class ChatRoomLaunchActivity : BaseActivity() {

    private val presenterHolder: CreateGroupPresenter by lazy(LazyThreadSafetyMode.NONE) { CreateGroupPresenter(this) }
    // Set through setSelectedCount and read only by onCreateOptionsMenu.
    private var selectedCount: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.im_activity_chatroom_launch)
        getPresenter().attachViews()
        setupListeners()
    }

    fun setSelectedCount(count: Int) {
        selectedCount = count
        // Invalidating makes the system call onCreateOptionsMenu again, so the label picks up the
        // new count.
        invalidateOptionsMenu()
    }

    fun scrollInvitedUserTo(target: Int) {
        if (target < 0) return
        rcv_invited_user.layoutManager?.scrollToPosition(target)
    }

    fun getPresenter() = presenterHolder

    // Uses the same rule of 48dp per avatar capped at 192dp, so 2 users give 96dp. Here the value
    // is converted with CommonUtils, and each call also fixes the height at 50dp.
    fun updateInvitedUserLayout(userCount: Int) {
        if (userCount > 0) {
            iv_search_friend.visibility = View.GONE
        } else {
            iv_search_friend.visibility = View.VISIBLE
        }
        val width =
            // 每增加一个头像就增加 48dp；超过 4 个时不再增加
            if (userCount > 4) 192 else userCount * 48
        val layoutParams = rcv_invited_user.layoutParams
        layoutParams.width = CommonUtils.dipToPx(this, width.toFloat())
        layoutParams.height = CommonUtils.dipToPx(this, 50f)
        rcv_invited_user.layoutParams = layoutParams
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(LayoutResources.im_complete, menu)
        if (selectedCount > 0) {
            // Assumes the complete item is the menu's first entry. With 3 selected the label reads
            // 完成(3); with 0 it reads just 完成.
            menu.getItem(0).title = String.format("完成(%d)", selectedCount)
        } else {
            menu.getItem(0).title = "完成"
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        getPresenter().detach()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == ResId.menu_complete) {
            // createRoomIfValid decides whether anything happens, and super runs either way.
            getPresenter().createRoomIfValid()
        }
        return super.onOptionsItemSelected(item)
    }

    fun setInvitedUserRecyclerView(adapter: InvitedUserAdapter) {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayout.HORIZONTAL
        rcv_invited_user.addItemDecoration(SpacingItemDecoration2(dip(4), 0, dip(4), 0))
        rcv_invited_user.layoutManager = layoutManager
        rcv_invited_user.adapter = adapter
    }

    fun setUpView(adapter: FriendSelectAdapter) {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayout.VERTICAL
        rl_friends_list.layoutManager = layoutManager
        rl_friends_list.adapter = adapter
    }


    fun setupListeners() {
        // The title is set here rather than in onCreate, so it depends on setupListeners being
        // called.
        setTitle(StringResources.title_chatroom_create)
        tv_select_group.setOnClickListener {
            // Opens the group list with no extras.
            val intent = Intent(this, ChatRoomListActivity::class.java)
            startActivity(intent)
        }

        et_search_friend.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Unlike the other screens, the presenter gets each change from onTextChanged,
                // before the afterTextChanged stage. It receives the possibly null CharSequence
                // without conversion.
                getPresenter().onSearchTextChanged(s)
            }

            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

        })

    }

    fun hideFriendsEmpty() {
        iv_friends_empty?.visibility = View.GONE
    }

    fun showFriendsEmpty() {
        iv_friends_empty?.visibility = View.VISIBLE
    }

}
