/*
 * Runs the incoming and ongoing call screen as a view for CallInPresenter. onCreate picks between
 * a fresh incoming call, which shows the answer and reject buttons and builds the presenter with
 * true, and a background or recreated launch, which builds it with false. Lifecycle callbacks,
 * permission results, saved state and back presses go to the presenter. The presenter then calls
 * the show* methods to move between the waiting, connecting and speaking layouts, and the setters
 * to fill in the avatar, nickname, tag and duration. User input reaches the presenter through
 * bindListeners and the drag layout's result codes.
 */
package me.zennerel.call.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import call.nav.ArrayRes
import call.nav.DrawableIds
import call.nav.IdIds
import call.nav.LayoutIds
import call.nav.StringRes
import call.nav.base.CallBaseActivity
import app.module.call.dialog.CustomRejectFragment
import call.anonycall.presenter.CallInPresenter
import app.imageurl.ImageOptionsProvider
import app.util.setClickInterval
import app.network.NetworkUtils
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import me.zennerel.call.widget.SmoothDragLayout
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import timber.log.Timber
import java.util.concurrent.TimeUnit

class CallInActivity : CallBaseActivity() {

    /**
     * Assigned only in onCreate, and every use goes through ?., so a callback that arrives while
     * it is null does nothing.
     */
    var presenter: CallInPresenter? = null

    override fun allowInviteNotify(): Boolean {
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only requestCode is passed on, under the "call" tag; resultCode and data are not used.
        presenter?.requestPermission("call", requestCode)
    }

    override fun onBackPressed() {
        // super is not called, so back does not finish the activity directly; exitCallIfAllowed
        // decides what happens.
        presenter?.exitCallIfAllowed(true, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.call_activity_call_in)
        //incoming call in show the waiting response view
        if (intent.getBooleanExtra("is_background_call", false).not() && savedInstanceState == null) {
            showWaitingResponse()
            presenter = CallInPresenter(this, true)
        } else {
            presenter = CallInPresenter(this, false)
        }
        bindListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.unbindService()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Timber.d("restore view on new intent")
        // When an existing instance is brought back, the views are rebuilt from the presenter's
        // current state.
        presenter?.restoreCallView()
    }

    override fun onPause() {
        super.onPause()
        // presenter.onDestroy() runs on every pause, not only when the activity is destroyed;
        // onResume calls presenter.onCancel().
        presenter?.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // super is not called; permission results go only to the presenter under the "call" tag.
        presenter?.onRequestPermissionsResult(this, "call", requestCode, permissions, grantResults)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // onRestoreInstanceState runs after onCreate, so the presenter already exists here (the
        // false variant, because savedInstanceState was non-null).
        presenter?.restoreState(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        presenter?.onCancel()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter?.saveState(outState)
    }

    override fun onUserLeaveCall() {
        presenter?.showCallInNotification()
    }

    fun hideTag() {
        findViewById<TextView>(IdIds.tv_tag).visibility = View.GONE
    }

    fun loadCallBackground() {
        // Images are loaded only while isActivityAlive(this) holds, so Glide is never started for a
        // finishing activity.
        if (isActivityAlive(this)) {
            Glide.with(this).load(DrawableIds.call_bg_default).apply(placeholderOptions).into(findViewById<ImageView>(IdIds.iv_call_bg))
        }
    }

    fun resetDragPosition() {
        // The reset is posted so it runs after pending layout instead of acting on an unmeasured
        // drag layout.
        findViewById<SmoothDragLayout>(IdIds.smooth_drag_layout).post {
            findViewById<SmoothDragLayout>(IdIds.smooth_drag_layout).resetPosition()
        }
    }

    fun setAvatar(avatar: String?) {
        // A null or empty avatar skips loading and leaves the previous image in place.
        if (!TextUtils.isEmpty(avatar) && isActivityAlive(this)) {
            Glide.with(this).load(avatarUrl(avatar, 35, this)).apply(createOptions()).into(findViewById<CircleImageView>(IdIds.iv_start_userinfo))
        }
    }

    fun setCallStatusText(text: String?) {
        // tv_call_duration is shared with setDuration; status text uses 17sp and a running
        // duration uses 22sp, and whichever setter ran last decides both the text and the size.
        findViewById<TextView>(IdIds.tv_call_duration).text = text
        findViewById<TextView>(IdIds.tv_call_duration).setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
    }

    fun setNickname(nickname: String?) {
        findViewById<TextView>(IdIds.tv_nickname).text = nickname

    }

    fun setTagText(tagText: String?) {
        findViewById<TextView>(IdIds.tv_tag).text = tagText
        findViewById<TextView>(IdIds.tv_tag).visibility = View.VISIBLE
    }

    override fun setCallingBg(url: String?) {
        if (isActivityAlive(this)) {
            Glide.with(this).load(url).apply(placeholderOptions).into(findViewById<ImageView>(IdIds.iv_call_bg))
        }
    }

    override fun setCallingVisible(visible: Boolean) {
        // Because this is posted, a call at the start of a show* method takes effect after that
        // method's other visibility changes.
        findViewById<SmoothDragLayout>(IdIds.smooth_drag_layout).post {
            findViewById<SmoothDragLayout>(IdIds.smooth_drag_layout).showOrHide(visible)
        }
    }

    fun setDuration(time: String) {
        findViewById<TextView>(IdIds.tv_call_duration).text = time
        findViewById<TextView>(IdIds.tv_call_duration).setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
    }

    fun setMuteSelected(selected: Boolean) {
        findViewById<TextView>(IdIds.tv_mute_control).isSelected = selected
    }

    fun setVoiceModeSelected(selected: Boolean) {
        findViewById<TextView>(IdIds.tv_voice_mode).isSelected = selected
    }

    /**
     * 连接电话，隐藏接听和拒绝按钮
     */
    fun showConnecting() {
        findViewById<LinearLayout>(IdIds.ll_answer_call).visibility = View.GONE
        findViewById<LinearLayout>(IdIds.ll_reject_call).visibility = View.GONE
        setCallStatusText("网络初始化中...")
    }

    fun showCustomRejectInput() {
        if (isActivityAlive(this)) {
            val customRejectFragment = CustomRejectFragment.newInstance()
            // commitAllowingStateLoss lets the fragment be added even after state was saved. The
            // commit is scheduled rather than run at once, so the listener set just below is
            // attached before the fragment starts.
            supportFragmentManager.beginTransaction()
                    .apply {
                        add(customRejectFragment, "custom_reject")
                        commitAllowingStateLoss()
                    }
            // A confirmed custom message is sent as the rejection text.
            customRejectFragment.setOnInputConfirmListener { msg ->
                presenter?.rejectCall(msg)
            }

        }
    }

    fun showIncomingCallView() {
        // Unlike showWaitingResponse, both the answer and reject rows are hidden here.
        setCallingVisible(false)
        findViewById<ImageView>(IdIds.iv_push_top).visibility = View.GONE
        loadCallBackground()
        findViewById<LinearLayout>(IdIds.ll_action_container).visibility = View.GONE
        findViewById<LinearLayout>(IdIds.ll_answer_call).visibility = View.GONE
        findViewById<LinearLayout>(IdIds.ll_reject_call).visibility = View.GONE
        setCallStatusText("网络初始化中...")

        // The guide text depends on the network type at the moment of the call and is not updated
        // if the network later changes.
        if (NetworkUtils.isWifi()) {
            findViewById<TextView>(IdIds.tv_charge_free_guide).setText(getString(StringRes.calling_incoming_wifi))
        } else {
            findViewById<TextView>(IdIds.tv_charge_free_guide).setText(getString(StringRes.calling_outgoing_mobile_network))
        }
        findViewById<TextView>(IdIds.tv_voice_mode).isSelected = true

    }

    private fun bindListeners() {
        // Each lambda reads presenter when it fires, not when it is bound, so binding after
        // presenter assignment is not order-sensitive for the click handlers.
        findViewById<SmoothDragLayout>(IdIds.smooth_drag_layout).setOnDragListener { code -> presenter?.onResultCode(code) }
        findViewById<LinearLayout>(IdIds.ll_enter_userinfo).setClickInterval { presenter?.startMatching() }
        findViewById<TextView>(IdIds.tv_voice_mode).setClickInterval { presenter?.switchVoiceMode() }
        findViewById<ImageView>(IdIds.iv_hangup).setClickInterval { presenter?.hangUp() }
        // Answering goes through the presenter's permission check path rather than a direct answer
        // call.
        findViewById<ImageView>(IdIds.iv_answer_call).setClickInterval { presenter?.onPermissionChecked() }
        findViewById<ImageView>(IdIds.iv_push_top).setClickInterval { presenter?.exitCallIfAllowed(true, true) }
        findViewById<TextView>(IdIds.tv_mute_control).setClickInterval { presenter?.toggleMute() }
    }

    /**
     * 等待接听的界面，显示接听和拒绝按钮
     */
    fun showWaitingResponse() {
        setCallingVisible(false)
        findViewById<ImageView>(IdIds.iv_push_top).visibility = View.GONE
        loadCallBackground()
        findViewById<LinearLayout>(IdIds.ll_action_container).visibility = View.GONE
        findViewById<LinearLayout>(IdIds.ll_reject_call).visibility = View.VISIBLE
        findViewById<LinearLayout>(IdIds.ll_answer_call).visibility = View.VISIBLE
        var msg: String = getString(StringRes.waiting_response)
        setCallStatusText(msg)

        if (NetworkUtils.isWifi()) {
            findViewById<TextView>(IdIds.tv_charge_free_guide).setText(getString(StringRes.calling_incoming_wifi))
        } else {
            findViewById<TextView>(IdIds.tv_charge_free_guide).setText(getString(StringRes.calling_outgoing_mobile_network))
        }
        findViewById<TextView>(IdIds.tv_voice_mode).isSelected = true
    }

    /**
     * 选择拒绝来电选项（弹框）
     */
    fun showRejectOptions() {
        // The dialog index is mapped through options, so the order of entries in the array decides
        // each reply.
        val options = resources.getStringArray(ArrayRes.call_reject_arrays)
        AlertDialog.Builder(this)
                .setTitle("挂断来电并信息回复")
                .setItems(options) { _, which ->
                    when (which) {
                        // Example: tapping the third entry (which = 2) sends options[2] as the
                        // rejection text; index 5 opens the custom input, and any other index does
                        // nothing.
                        0, 1, 2, 3, 4 -> {
                            presenter?.rejectCall(options[which])
                        }
                        5 -> {
                            showCustomRejectInput()
                        }
                    }
                }
                .create().show()
    }


    /**
     * 正在通话的界面
     */
    fun showSpeakingState(hideTip: Boolean) {
        setCallingVisible(true)
        findViewById<ImageView>(IdIds.iv_push_top).visibility = View.VISIBLE
        presenter?.updateCallingBackground()
        findViewById<LinearLayout>(IdIds.ll_answer_call).visibility = View.GONE
        findViewById<LinearLayout>(IdIds.ll_reject_call).visibility = View.VISIBLE
        findViewById<LinearLayout>(IdIds.ll_action_container).visibility = View.VISIBLE
        val msg: String = resources.getString(StringRes.is_speaking)
        setCallStatusText(msg)

        if (hideTip) {
            // With hideTip, the guide fades to alpha 0 after 5 seconds but stays VISIBLE. The
            // subscription goes to the presenter's disposables so it can be disposed with the
            // presenter; without hideTip, the guide is removed at once with GONE.
            val disposable = Observable.timer(5, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<Long> {
                        findViewById<TextView>(IdIds.tv_charge_free_guide).animate().apply {
                            alpha(0f)
                            start()
                        }
                    })
            presenter?.addDisposable(disposable)
        } else {
            findViewById<TextView>(IdIds.tv_charge_free_guide).visibility = View.GONE
        }
    }
}
