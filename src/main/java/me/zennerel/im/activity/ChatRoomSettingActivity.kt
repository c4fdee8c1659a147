/*
 * Shows and edits a chat room's settings: avatar, name, notice, nickname, two switches, a
 * horizontal row of member avatars, and the quit action. onCreate asks the presenter to bind the
 * room info and then wires each row's click to a presenter call or a local dialog. The presenter
 * gets this activity when it is built, and the setters below fill the views. Back and up both send
 * the current switch states to closeOrConfirm. The save dialog then either finishes without saving
 * or saves those same states. Permission and activity results are forwarded to the presenter, so
 * the camera and photo flows finish there.
 */
package me.zennerel.im.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import app.imageurl.BaseActivity
import app.imageurl.ImageOptionsProvider
import app.im.chat.R
import app.im.chat.invite.ChatRoomSettingMemberAdapter
import app.chat.session.ChatRoomSettingPresenter
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.im_activity_chatroom_setting.*

class ChatRoomSettingActivity : BaseActivity(), ImageOptionsProvider {

    // Created lazily with this activity and first touched by bindRoomInfo in onCreate, always on
    // the main thread.
    val presenter: ChatRoomSettingPresenter by lazy(LazyThreadSafetyMode.NONE) {
        ChatRoomSettingPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.im_activity_chatroom_setting)
        presenter.bindRoomInfo()
        initViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        // The fixed tag is passed with every permission result, and super is not called, so the
        // presenter alone handles the result.
        presenter.onRequestPermissionsResult(this, "group_profile_picture", requestCode, permissions, grantResults)
    }

    override fun onBackPressed() {
        // Reads the switches at the moment back is pressed, so any toggles made on this screen are
        // included.
        presenter.closeOrConfirm(
                switch_show_nickname.isChecked,
                switch_not_notify.isChecked
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.handleActivityResult(requestCode, resultCode, data)
    }

    override fun navigateUp() {
        // Up goes through the same confirm path as back.
        onBackPressed()
    }

    fun onLoadComplete() {

    }

    private fun showAvatarPicker() {
        AlertDialog.Builder(this)
                .setTitle("添加照片")
                .setItems(arrayOf("拍照", "相册", "取消")) { _, i ->
                    when (i) {
                        0 -> {
                            presenter.openCamera()
                        }
                        1 -> {
                            presenter.pickPhoto()
                        }
                    }
                }
                .create()
                .show()
    }

    private fun showQuitDialog() {
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.quit_this_group))
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.ok)) { _, _ ->
                    presenter.quitGroup()
                }
                .create()
                .show()
    }

    fun showSaveChangesDialog() {
        AlertDialog.Builder(this)
                .setMessage("是否保存本次修改")
                .setNegativeButton("取消") { _, _ ->
                    finish()
                }
                .setPositiveButton("确定") { _, _ ->
                    presenter.saveSettings(
                            switch_show_nickname.isChecked,
                            switch_not_notify.isChecked
                    )
                }
                .create()
                .show()
    }

    fun loadAvatar(avatar: String?, fullUrl: Boolean) {
        // Skips Glide when the activity is no longer alive, because loading into a destroyed
        // activity fails.
        if (isAlive(this)) {
            Glide.with(this)
                    .load(if (!fullUrl) avatarUrl(avatar, 60, this) else avatar)
                    .apply(ImageOptionsProvider.placeholderOptions(this))
                    .into(iv_chatroom_avatar)
        }
    }

    fun setNotifyEnabled(enabled: Boolean) {
        switch_not_notify.isChecked = enabled
    }

    fun setMemberAvatarAdapter(adapter: ChatRoomSettingMemberAdapter?) {
        recycler_members.layoutManager = LinearLayoutManager(this).apply {
            // The member avatars scroll horizontally, unlike the vertical member list screen.
            orientation = LinearLayoutManager.HORIZONTAL
        }
        recycler_members.adapter = adapter
    }

    fun setShowNicknameEnabled(enabled: Boolean) {
        switch_show_nickname.isChecked = enabled
    }

    fun initViews() {
        setTitle(R.string.title_chatroom_setting)
        iv_chatroom_avatar.setOnClickListener { showAvatarPicker() }
        // Tapping the member count opens the full member list, and invite opens the room editor.
        tv_member_count.setOnClickListener { presenter.openMemberList() }
        tv_invite.setOnClickListener { presenter.openRoomEditor() }
        ll_chatroom_notice.setOnClickListener { presenter.editNotice() }
        ll_chatroom_nickname.setOnClickListener { presenter.editNickname() }
        ll_chatroom_name.setOnClickListener { presenter.editName() }
        ll_spam.setOnClickListener { presenter.reportRoom() }
        tv_quit_chatroom.setOnClickListener { showQuitDialog() }
    }

    fun setMemberCountText(memberCountText: String?) {
        tv_member_count.text = memberCountText
    }

    fun setChatRoomName(name: String?) {
        tv_chatroom_name.text = name
        // The same name is written to both the name row and the label, so they always match.
        tv_chatroom_name_label.text = name
    }

    fun setChatRoomNotice(notice: String?) {
        tv_chatroom_notice.text = notice
    }

    fun setChatRoomNickname(nickname: String?) {
        tv_chatroom_nickname.text = nickname
    }

    companion object
}
