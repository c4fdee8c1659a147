/*
 * Shows the chat settings screen for one contact and hands every user action to a
 * ChatSettingPresenter that is given the activity itself. Clicks and switch changes arrive through
 * onClick and onCheckedChanged, and destructive actions first pass through a confirmation dialog
 * built here. The presenter updates the screen through the public setters such as setBlockChecked,
 * loadAvatar and updateByRelationship. Switch states set from code are tagged so that
 * onCheckedChanged ignores them, which keeps these updates from calling the presenter again or
 * opening dialogs.
 */
package me.zennerel.im.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.app.AlertDialog
import app.main.common.dialog.DissTypeDialog
import app.imageurl.BaseActivity
import app.imageurl.ImageOptionsProvider
import app.util.disableAssistAndAutoFill
import app.call.common.AppState
import app.modules.im.R
import app.modules.im.presenter.ChatSettingPresenter
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.im_activity_chat_setting.*
import me.zennerel.model.data.user.UserRelationship

class ChatSettingActivity: BaseActivity(), CompoundButton.OnCheckedChangeListener, ImageOptionsProvider,
    View.OnClickListener {

    /**
     * Created without synchronisation, so it must only be used from the main thread; the first use
     * is initialize() in onCreate.
     */
    val presenter by lazy(LazyThreadSafetyMode.NONE) { ChatSettingPresenter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.im_activity_chat_setting)
        // The presenter is initialised before any listener is attached, so no click or switch
        // event can reach it earlier.
        presenter.initialize()
        initViews()
    }

    fun initViews() {
        setTitle(R.string.title_chat_setting)
        iv_avatar.setOnClickListener(this)
        tv_note.setOnClickListener(this)
        fl_modify_note.setOnClickListener(this)
        switch_answer_free.setOnCheckedChangeListener(this)
        fl_create_chatroom.setOnClickListener(this)
        fl_clear_message.setOnClickListener(this)
        switch_block.setOnCheckedChangeListener(this)
        fl_spam.setOnClickListener(this)
        tv_delete_friend.setOnClickListener(this)
        // When the app state is locked, the answer-free row is hidden whatever the relationship.
        if (AppState.locked) fl_answer_free.visibility = View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    /**
     * Does not call super, so the default finish is skipped and closing the screen is left to the
     * presenter.
     */
    override fun onBackPressed() {
        presenter.onBackPressed()
    }

    override fun navigateUp() {
        onBackPressed()
    }

    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        // A non-null tag marks a change made by one of the setters below; the tag is cleared and
        // the event is dropped, so the presenter only sees toggles made by the user.
        if (button.tag != null) {
            button.tag = null
            return
        }
        val id = button.id
        if (id == switch_block.id) {
            // Turning blocking on only opens a confirmation, while the switch already shows as
            // checked.
            if (isChecked) {
                showBlockDialog()
            } else {
                presenter.unblockFriend()
            }
        } else if (id == switch_answer_free.id) {
            presenter.setAnswerFree(isChecked)
        }
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.iv_avatar -> presenter.onAvatarClick()
            R.id.tv_note,
            R.id.fl_modify_note -> presenter.modifyNote()
            R.id.fl_create_chatroom -> presenter.createChatroom()
            R.id.fl_clear_message -> showClearHistoryDialog()
            R.id.fl_spam -> presenter.reportSpam()
            R.id.tv_delete_friend -> showDeleteFriendDialog()
        }
    }

    /**
     * 切换屏蔽开关
     * 通过tag标志位区分代码修改与用户点击。
     */
    fun toggleBlockSwitch() {
        // The tag has to be set before isChecked changes because the listener runs inside that
        // assignment.
        switch_block.tag = "onlyChangeView"
        switch_block.isChecked = !switch_block.isChecked
        switch_block.tag = null
    }

    /**
     * 切换 switch_answer_free 开关
     * 通过tag标志位区分代码修改与用户点击。
     */
    fun toggleAnswerFreeSwitch() {
        switch_answer_free.tag = "onlyChangeView"
        switch_answer_free.isChecked = !switch_answer_free.isChecked
        switch_answer_free.tag = null
    }

    /**
     * 设置屏蔽开关开关
     * 通过tag标志位区分代码修改与用户点击。
     */
    fun setBlockChecked(checked: Boolean) {
        /*
        * 单独监听onCheckedChanged会错误弹窗，需要统一添加setTag判断。
        */
        switch_block.tag = "onlyChangeView"
        // If checked equals the current state, no event fires, so clearing the tag on the next
        // line stops a leftover marker from swallowing the user's next toggle.
        switch_block.isChecked = checked
        switch_block.tag = null
    }

    /**
     * 设置 switch_answer_free 开关
     * 通过tag标志位区分代码修改与用户点击。
     */
    fun setAnswerFreeChecked(checked: Boolean) {
        switch_answer_free.tag = "onlyChangeView"
        switch_answer_free.isChecked = checked
        switch_answer_free.tag = null
    }

    /**
     * 加载头像
     *
     * @param s 头像地址
     */
    fun loadAvatar(s: String) {
        // Passes s, 60 and this to avatarUrl and loads the result into iv_avatar with the
        // provider's placeholder options.
        Glide.with(this)
            .load(avatarUrl(s, 60, this))
            .apply(ImageOptionsProvider.placeholderOptions(this))
            .into(iv_avatar)
    }

    /**
     * 设置显示名称
     *
     * @param s 字符串
     */
    fun setName(s: String?) {
        tv_name.text = s
    }

    /**
     * 设置描述
     *
     * @param s 字符串
     */
    fun setNote(s: String?) {
        tv_note.text = s
    }

    /**
     * 显示屏蔽好友对话框
     */
    fun showBlockDialog() {
        // Confirming blocks the friend; declining or cancelling flips the switch back through
        // toggleBlockSwitch, and its tag keeps that revert from calling unblockFriend.
        AlertDialog.Builder(this)
            .setMessage("确认将对方拉黑吗？")
            .setPositiveButton("确定") { dialog, i -> presenter.blockFriend() }
            .setNegativeButton("取消") { dialog, i -> toggleBlockSwitch() }
            .setOnCancelListener { toggleBlockSwitch() }
            .create().also { it.disableAssistAndAutoFill() }.show()
    }

    fun showClearHistoryDialog() {
        // Messages are cleared only on confirmation; the negative button just closes the dialog.
        AlertDialog.Builder(this)
            .setMessage("确定要清空聊天记录吗")
            .setPositiveButton("确定") { dialog, i -> presenter.clearMessages() }
            .setNegativeButton("取消", null)
            .create().also { it.disableAssistAndAutoFill() }.show()
    }

    fun showDeleteFriendDialog() {
        val reasons = AppState.friendDelReasons
        // When reasons are configured, the user picks one in a DissTypeDialog and the chosen type
        // goes to deleteFriend; when the list is empty, deletion runs at once with type 3 and no
        // confirmation.
        if (reasons.isNotEmpty()) {
            DissTypeDialog.newInstance(reasons).also {
                it.setOnDissTypeChangedListener { type, _ ->
                    /*
                    * 执行删除
                    */
                    presenter.deleteFriend(type)
                }
                addFragment(it, "delFriendDialog")
            }
        } else {
            presenter.deleteFriend(3)
        }
    }

    /**
     * 根据关系设置界面
     */
    fun updateByRelationship(relationship: Int) {
        // The FRIEND branch changes nothing, so rows hidden by an earlier call stay hidden;
        // tv_note is shown again only for FRIEND_BE_BLOCKED.
        when (relationship) {
            UserRelationship.FRIEND.value -> {
            }
            UserRelationship.FRIEND_BLOCK.value,
            UserRelationship.FRIEND_BLOCK_INTER.value -> {
                fl_create_chatroom.visibility = View.GONE
                tv_note.visibility = View.GONE
            }
            UserRelationship.FRIEND_BE_BLOCKED.value -> {
                fl_create_chatroom.visibility = View.GONE
                tv_note.visibility = View.VISIBLE
            }
            else -> {
                // Any value not listed above also hides the delete-friend button and the
                // answer-free row.
                fl_create_chatroom.visibility = View.GONE
                tv_note.visibility = View.GONE
                tv_delete_friend.visibility = View.GONE
                fl_answer_free.visibility = View.GONE
            }
        }
    }

}
