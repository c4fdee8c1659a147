/*
 * Screen for creating a group chat. The user filters friends with a search field, picks members
 * who appear in a horizontal avatar strip, and sets a group name and avatar. The activity keeps
 * almost no state of its own. It forwards creation with the saved state, search text, the confirm
 * menu item, avatar picker choices, activity results and permission results to
 * GroupCreatePresenter. It also exposes public methods that show, hide or fill its views.
 * setContentView must run before the presenter's setup because the synthetic view properties read
 * the inflated layout.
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
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import app.util.dip
import app.imageurl.BaseActivity
import app.ui.recording.SpacingItemDecoration2
import app.im.chat.LayoutRes
import app.im.chat.LayoutResources
import app.im.chat.ResId
import app.im.chat.StringResources
import app.im.chat.invite.InviteMemberAdapter
import app.im.chat.invite.InvitedUserAdapter
import app.chat.session.GroupCreatePresenter
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.im_activity_chatroom_create.*

/**
 * 创建群组的 Activity
 */
class ChatRoomCreateActivity : BaseActivity(), app.imageurl.ImageOptionsProvider {

    // NONE skips locking. The presenter is built on first access, and in this class that only
    // happens from lifecycle callbacks and UI listeners on the main thread.
    private val presenterHolder: GroupCreatePresenter by lazy(LazyThreadSafetyMode.NONE) { GroupCreatePresenter(this) }
    // Only stored and returned here; this class never copies it into the name field.
    private var defaultGroupName: String? = null

    fun getPresenter() = presenterHolder

    fun showEmptyView() {
        v_empty?.visibility = View.VISIBLE
    }

    fun hideEmptyView() {
        v_empty?.visibility = View.GONE
    }


    fun showAvatarNameLayout() {
        layout_group_avatar_name?.visibility = View.VISIBLE
    }

    fun hideAvatarNameLayout() {
        layout_group_avatar_name?.visibility = View.GONE
    }

    // The search icon is hidden once at least one member is invited. Width grows by 48dp per
    // avatar and is capped at 192dp: 3 users give 144dp, 4 give 192dp, and 7 still give 192dp.
    fun updateInvitedUserLayout(userCount: Int) {
        if (userCount > 0) {
            iv_search_friend.visibility = View.GONE
        } else {
            iv_search_friend.visibility = View.VISIBLE
        }
        val width =
            // 每增加一个头像就增加 48dp；超过 4 个时不再增加
            if (userCount > 4) 192 else userCount * 48
        // Reassigning the params object makes the view lay itself out again with the new width.
        val layoutParams = rcv_invited_user.layoutParams
        layoutParams.width = dip(width)
        rcv_invited_user.layoutParams = layoutParams
    }

    // Returns an empty string when the field or its text is null.
    fun getGroupNameText(): String = et_group_name?.text?.toString() ?: ""

    // The uri, which may be null, goes to Glide unchanged and is loaded with this class's
    // createOptions() into the avatar view.
    fun loadGroupAvatar(uri: String?) {
        Glide.with(this)
            .load(uri)
            .apply(createOptions())
            .into(civ_choose_album)
    }

    // Only cnt is formatted into the title string.
    fun updateTitleWithCount(cnt: Int, totalSize: Int) {
        title = getString(StringResources.create_group_member_with_counts, cnt)
    }

    fun setDefaultGroupName(groupName: String?) {
        defaultGroupName = groupName
    }

    fun setGroupNameText(name: String?) {
        et_group_name?.setText(name)
    }

    fun getDefaultGroupName(): String = defaultGroupName ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.im_activity_chatroom_create)
        // The saved state is handed on, so any restoring is left to the presenter.
        getPresenter().setup(savedInstanceState)
        setupListeners()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(LayoutResources.im_complete, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == ResId.menu_complete) {
            getPresenter().onConfirmClick()
        }
        // After the confirm item is handled, super still runs, and its result is what this method
        // returns.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // detach runs after super.onDestroy, as the last step of teardown.
        getPresenter().detach()
    }

    fun setInvitedUserRecyclerView(adapter: InvitedUserAdapter) {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayout.HORIZONTAL
        // Each call adds another 4dp left and right spacing decoration on top of any that are
        // already present.
        rcv_invited_user.addItemDecoration(SpacingItemDecoration2(dip(4), 0, dip(4), 0))
        rcv_invited_user.layoutManager = layoutManager
        rcv_invited_user.adapter = adapter
    }

    fun setupListeners() {
        et_search_friend.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // s.toString() uses Kotlin's nullable toString, so a null Editable would arrive as
                // the text "null".
                getPresenter().onSearchTextChanged(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        civ_choose_album.setOnClickListener {
            showAvatarPicker()
        }
    }


    // The first item starts the camera path and the second starts the gallery path. The third
    // item, or any other index, does nothing beyond closing the dialog.
    private fun showAvatarPicker() {
        AlertDialog.Builder(this)
            .setTitle("添加照片")
            .setItems(arrayOf("拍照", "相册", "取消")) { _, positions ->
                when (positions) {
                    0 -> getPresenter().takePhoto()
                    1 -> getPresenter().pickGroupAvatar()
                    else -> {
                    }
                }
            }
            .create()
            .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        getPresenter().onActivityResult(requestCode, resultCode, data)
    }

    fun setupChooseFriendsList(inviteMemberAdapter: InviteMemberAdapter?) {
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayout.VERTICAL
        v_choose_friends_list.layoutManager = linearLayoutManager
        v_choose_friends_list.adapter = inviteMemberAdapter
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The result goes only to the presenter, together with this activity and a fixed tag
        // string.
        getPresenter().onRequestPermissionsResult(
            this, "group_profile_picture", requestCode, permissions, grantResults)
    }

    fun scrollInvitedUserTo(target: Int) {
        // Negative targets are ignored. Before a layout manager is set, the safe call skips
        // scrolling.
        if (target < 0) return
        rcv_invited_user.layoutManager?.scrollToPosition(target)
    }
}
