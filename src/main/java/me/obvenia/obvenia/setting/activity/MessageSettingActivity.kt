/*
 * Wires each row and switch to MessageSettingPresenter, which fills the screen through the public
 * setters. The listeners are bound before the presenter is assigned and read it only when tapped.
 * The notification state is checked again on every resume, because the permission row leads away
 * to the system settings. The notification settings are saved on every stop.
 */
package me.obvenia.obvenia.setting.activity

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import app.imageurl.BaseActivity
import app.setting.presenter.MessageSettingPresenter
import kotlinx.android.synthetic.main.activity_message_setting.*
import me.obvenia.obvenia.R

/**
 * 隐私与通知: cache sizes and clearing, the call/live/emotion notification switches, the level
 * privacy switches, the system notification state and the block list. The presenter loads
 * everything when it is made and pushes it back through the setters below.
 */
class MessageSettingActivity : BaseActivity() {

    lateinit var presenter: MessageSettingPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_setting)
        setTitle("隐私与通知")
        bindClickListeners()
        presenter = MessageSettingPresenter(this)
    }

    override fun onResume() {
        super.onResume()
        presenter.checkNotificationEnabled()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    fun bindClickListeners() {
        fl_clear_cache.setOnClickListener { presenter.clearCache() }
        fl_clear_image_cache.setOnClickListener { presenter.clearImageCache() }
        fl_notification_state.setOnClickListener { presenter.openPermissionSettings() }
        fl_block_list.setOnClickListener { presenter.openBlockList() }
        // Click listeners rather than checked-change listeners, so setting isChecked from the
        // setters below never calls the presenter back.
        switch_call.setOnClickListener { presenter.setCallSwitch(switch_call.isChecked) }
        switch_live.setOnClickListener { presenter.setLiveSwitch(switch_live.isChecked) }
        switch_emotion.setOnClickListener { presenter.setEmotionSwitch(switch_emotion.isChecked) }
        // A level switch that is on shows that level; turning it off hides it.
        switch_voice_level.setOnClickListener { presenter.updateLevelHidden(!switch_voice_level.isChecked, 1) }
        switch_krypton_level.setOnClickListener { presenter.updateLevelHidden(!switch_krypton_level.isChecked, 2) }
        // The ban-gift switch passes its checked state as is, under type 3, so on means the flag
        // is set, while types 1 and 2 pass the inverse.
        switch_ban_gift.setOnClickListener { presenter.updateLevelHidden(switch_ban_gift.isChecked, 3) }
    }

    override fun onStop() {
        super.onStop()
        // Saved on every stop, not only on finish, so leaving for the system settings or the
        // background also saves.
        presenter.saveNotificationSettings()
    }

    fun showCacheSize(size: String) {
        tv_cache_size.text = size
    }

    fun showImageCacheSize(size: String) {
        tv_image_cache_size.text = size
    }

    fun updateCallSwitch(opened: Boolean) {
        switch_call.isChecked = opened
    }

    fun updateLiveSwitch(opened: Boolean) {
        switch_live.isChecked = opened
    }

    fun updateEmotionSwitch(opened: Boolean) {
        switch_emotion.isChecked = opened
    }

    fun showNotificationEnabled() {
        tv_notification_state.text = "已开启"
    }

    fun showNotificationDisabled() {
        tv_notification_state.text = "未开启"
    }

    fun showLevelLimit() {
        ll_level_limit.visibility = View.VISIBLE
    }

    fun hideLevelLimit() {
        ll_level_limit.visibility = View.GONE
    }

    fun setLevelLimitText(text: String?) {
        tv_level_limit.text = text
    }

    /**
     * opened: the switch is offered at all; shown: the level is visible to others.
     */
    fun setVoiceSwitch(opened: Boolean, shown: Boolean) {
        // A switch that is not offered is removed from the layout with its row, yet its checked
        // state is still set.
        fl_voice_level.visibility = if (opened) View.VISIBLE else View.GONE
        switch_voice_level.isChecked = shown
    }

    fun setKryptonSwitch(opened: Boolean, shown: Boolean) {
        fl_krypton_level.visibility = if (opened) View.VISIBLE else View.GONE
        switch_krypton_level.isChecked = shown
    }

    fun showBanGift() {
        fl_ban_gift.visibility = View.VISIBLE
    }

    fun hideBanGift() {
        fl_ban_gift.visibility = View.GONE
    }

    fun setBanGiftOpened(opened: Boolean) {
        switch_ban_gift.isChecked = opened
    }

    fun setBanGiftInfo(title: String?, desc: String?) {
        tv_ban_gift_title.text = title
        tv_ban_gift_desc.text = desc
    }

    // A failed update puts the switch back where it was.
    fun onVoiceHideFailed() {
        revert(switch_voice_level)
    }

    fun onKryptonHideFailed() {
        revert(switch_krypton_level)
    }

    fun onBanGiftHideFailed() {
        revert(switch_ban_gift)
    }

    private fun revert(button: CompoundButton) {
        // Flips the switch back, relying on the click having already toggled it: e.g. voice level
        // turned off, the update fails, and the switch is on again.
        button.isChecked = !button.isChecked
    }
}
