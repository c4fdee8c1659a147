/*
 * Shows the outgoing anonymous-call screen and hands the call logic to an AnonyCallPresenter,
 * which lives in the nullable presenter field created in onCreate. Each lifecycle, back,
 * activity-result and state-saving callback is forwarded to that presenter through safe calls. The
 * public methods switch the screen between the dialing layout (showCallingUi) and the in-call
 * layout (showSpeakingUi) and set the status, duration, nickname, tag and avatar views. The dialog
 * field holds the single low-balance prompt so that a second one is not stacked on top.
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
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import app.imageurl.ImageOptionsProvider
import app.util.setClickInterval
import call.nav.DrawableIds
import call.nav.LayoutIds
import call.nav.StringRes
import call.nav.base.CallBaseActivity
import me.zennerel.call.presenter.AnonyCallPresenter
import me.zennerel.call.widget.SmoothDragLayout
import app.network.NetworkUtils
import timber.log.Timber
import java.util.concurrent.TimeUnit

class CallOutActivity : CallBaseActivity() {
    private var presenter: AnonyCallPresenter? = null
    private var dialog: AlertDialog? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.call_activity_call_out)
        // A background launch or a recreation from saved state skips the dialing setup and passes
        // false to the presenter. Only a fresh foreground launch resets the views and passes true.
        if (intent.getBooleanExtra("is_background_call", false) || savedInstanceState != null) {
            presenter = AnonyCallPresenter(this, false)
        } else {
            // This runs before the presenter is assigned, so nothing it does may depend on the
            // presenter.
            showCallingUi()
            presenter = AnonyCallPresenter(this, true)
        }
        // Every listener reads presenter at click time through ?., so it must be registered after
        // the assignment above to reach it.
        initListeners()
    }


    public override fun onResume() {
        super.onResume()
        presenter?.onResume()
    }

    public override fun onPause() {
        super.onPause()
        presenter?.onPause()
    }

    /**
     * When the user leaves the call screen, the presenter shows the call in a notification.
     */
    override fun onUserLeaveCall() {
        presenter?.showCallInNotification()
    }


    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Timber.d("restore view on new intent")
        presenter?.onNewIntent()
    }

    /**
     * android平台，屏幕横竖屏切换的时候，其activity的生命周期也被销毁和重新创建
     * 在此期间，可以调用该回调函数来封存activity中的数据。
     *
     *
     * 在activity被系统回收之前，这个函数会被调用，以便其能够恢复其UI的状态。
     * 将要存储的数据写入到Bundle变量中（使用键-值对（key-value）的方式），
     * 它会作为参数传递给onCreate()函数（只可以在应用在同一次安装期间使用，并只可以在同一个Bundle变量中恢复这些数据）。
     *
     *
     * Android系统自带的控件，特别是UI，支持存储用户的UI数据。
     * 例如,用户在EditText控件中输入的文本，当在不影响该Activity启动的过程中，特殊情况导致了该Activity对应用户的对象被回收。
     * 当被调用的时候，它会恢复EditText控件的状态。还需要考虑的是，需要重写该函数来保存额外的状态信息。
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // call superclass to save any view hierarchy
        super.onSaveInstanceState(outState)
        // The presenter adds its own state to the same Bundle after the view hierarchy has been
        // saved.
        presenter?.saveState(outState)
    }

    /**
     * 1.常用手机等移动设备在屏幕横竖屏切换时，系统会销毁当前的Activity对应用户的实例化对象并调用onStop()，
     * 重新创建新的Activity对应用户的实例化对象并调用onCreat()等回调方法。所以在Activity的生命周期中屏幕横竖屏切换时，会多调用不必要的方法和资源初始化。
     * 2.在用下面回调方法通过setContentView()方法重新设置加载的布局文件时，也会出现屏幕横竖屏切换时，系统会销毁当前的Activity对应用户的实例化对象并调用onStop()，
     * 重新创建新的Activity对应用户的实例化对象并调用onCreate()等回调方法。也就是说，该回调方法不一定只有在被系统回收的恢复过程中才被调用。
     * 3.如果不重写该回调函数，则Activity不能完全恢复拷贝，它只能按照被回收前的ViewHierarchy结构布局来恢复原来的布局状态。会导致很多无用的资源调用。
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // This runs on the presenter built in onCreate with the false flag, because
        // savedInstanceState was non-null there.
        presenter?.restoreState(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is released after the superclass teardown, as the last step of the
        // activity.
        presenter?.release()
    }

    fun showCallingUi() {
        // Dragging stays disabled while dialing; showSpeakingUi turns it back on.
        setCallingVisible(false)
        findViewById<ImageView>(call.nav.IdIds.iv_push_top).visibility = View.GONE
        refreshCallBg()
        findViewById<LinearLayout>(call.nav.IdIds.ll_action_container).visibility = View.GONE
        val statusDotString = getString(StringRes.is_calling)
        setCallStatus(statusDotString)
        // The guide text depends on whether the current connection is Wi-Fi or mobile.
        if (NetworkUtils.isWifi()) {
            findViewById<TextView>(call.nav.IdIds.tv_charge_free_guide).text = getString(StringRes.calling_outgoing_wifi)
        } else {
            findViewById<TextView>(call.nav.IdIds.tv_charge_free_guide).text = getString(StringRes.calling_outgoing_mobile_network)
        }
        findViewById<TextView>(call.nav.IdIds.tv_voice_mode).isSelected = true
    }

    override fun setCallingVisible(b: Boolean) {
        // The change is posted to the view's queue, so it takes effect after any pending layout.
        // resetDragLayout defers its reset in the same way.
        findViewById<View>(call.nav.IdIds.smooth_drag_layout).post { findViewById<SmoothDragLayout>(call.nav.IdIds.smooth_drag_layout).setDraggable(b) }
    }

    fun resetDragLayout() {
        findViewById<View>(call.nav.IdIds.smooth_drag_layout).post { findViewById<SmoothDragLayout>(call.nav.IdIds.smooth_drag_layout).reset() }
    }

    override fun allowInviteNotify(): Boolean {
        return false
    }

    override fun setCallingBg(url: String?) {
        // Image loads are skipped once the activity is no longer alive, both here and in
        // refreshCallBg and loadAvatar.
        if (isActivityAlive(this)) {
            Glide.with(this)
                    .load(url)
                    .apply(placeholderOptions)
                    .into(findViewById<ImageView>(call.nav.IdIds.iv_call_bg))
        }
    }

    fun refreshCallBg() {
        if (isActivityAlive(this)) {
            Glide.with(this)
                    .load(DrawableIds.call_bg_default)
                    .apply(placeholderOptions)
                    .into(findViewById<ImageView>(call.nav.IdIds.iv_call_bg))
        }
    }

    /**
     * This reverses showCallingUi: it enables dragging, shows the top button and the action row,
     * and tells the presenter that speaking has begun.
     */
    fun showSpeakingUi(freeChargeGuide: Boolean) {
        setCallingVisible(true)
        findViewById<ImageView>(call.nav.IdIds.iv_push_top).visibility = View.VISIBLE
        presenter?.onSpeakingStarted()
        findViewById<LinearLayout>(call.nav.IdIds.ll_action_container).visibility = View.VISIBLE
        val statusDotString = resources.getString(StringRes.is_speaking)
        setCallStatus(statusDotString)
        if (freeChargeGuide) {
            // When freeChargeGuide is true, the guide fades to alpha 0 after 5 seconds on the main
            // thread but stays VISIBLE. The subscription is handed to the presenter's disposables.
            val disposable = Observable.timer(5, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        findViewById<TextView>(call.nav.IdIds.tv_charge_free_guide).animate().alpha(0f).start()
                    }
            presenter?.addDisposable(disposable)
        } else {
            findViewById<TextView>(call.nav.IdIds.tv_charge_free_guide).visibility = View.GONE
        }
    }

    fun initListeners() {
        // Each drag state reported by SmoothDragLayout is passed to the presenter's onResultCode.
        findViewById<SmoothDragLayout>(call.nav.IdIds.smooth_drag_layout).setOnDragListener { state -> presenter?.onResultCode(state) }
        findViewById<LinearLayout>(call.nav.IdIds.ll_enter_userinfo).setClickInterval { presenter?.showUserInfo() }
        findViewById<TextView>(call.nav.IdIds.tv_voice_mode).setClickInterval { presenter?.switchVoiceMode() }
        findViewById<ImageView>(call.nav.IdIds.iv_hangup).setClickInterval { presenter?.hangup() }
        // This button and onBackPressed make the same exitCallIfAllowed(true, true) request.
        findViewById<ImageView>(call.nav.IdIds.iv_push_top).setClickInterval { presenter?.exitCallIfAllowed(true,true) }
        findViewById<TextView>(call.nav.IdIds.tv_mute_control).setClickInterval { presenter?.toggleMute() }
    }

    fun setVoiceModeSelected(selected: Boolean) {
        findViewById<TextView>(call.nav.IdIds.tv_voice_mode).isSelected = selected
    }

    fun setMuteSelected(selected: Boolean) {
        findViewById<TextView>(call.nav.IdIds.tv_mute_control).isSelected = selected
    }

    fun hideTag() {
        findViewById<View>(call.nav.IdIds.tv_tag).visibility = View.GONE
    }

    fun setCallStatus(status: String?) {
        // The status and the duration share this view: a status is shown at 17sp, while
        // setDuration switches it to 22sp.
        findViewById<TextView>(call.nav.IdIds.tv_call_duration).text = status
        findViewById<TextView>(call.nav.IdIds.tv_call_duration).setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
    }

    fun loadAvatar(url: String?) {
        // A null or empty URL leaves the current avatar unchanged.
        if (TextUtils.isEmpty(url) || !isActivityAlive(this)) {
            return
        }
        Glide.with(this)
                .load(resolveAvatar(url, 35, this))
                .apply(ImageOptionsProvider.placeholderOptions(this))
                .into(findViewById<CircleImageView>(call.nav.IdIds.iv_start_userinfo))
    }

    fun showTag(tag: String?) {
        findViewById<TextView>(call.nav.IdIds.tv_tag).text = tag
        findViewById<TextView>(call.nav.IdIds.tv_tag).visibility = View.VISIBLE
    }

    fun setNickname(nickname: String?) {
        findViewById<TextView>(call.nav.IdIds.tv_nickname).text = nickname
    }

    fun setDuration(duration: String) {
        findViewById<TextView>(call.nav.IdIds.tv_call_duration).text = duration
        findViewById<TextView>(call.nav.IdIds.tv_call_duration).setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
    }

    fun hangup() {
        presenter?.endCall()
    }

    fun showBalanceNotEnoughDialog() {
        // If a dialog is already showing, the method returns; a dismissed dialog is replaced by a
        // new one.
        if (dialog != null && dialog!!.isShowing) {
            return
        }
        dialog = AlertDialog.Builder(this)
                .setMessage(StringRes.balance_not_enough_will_hungup)
                .setPositiveButton("充值") { dialog, which ->
                    presenter?.openWallet()
                    // The positive button opens the wallet and then records the choice as true;
                    // the negative button records false.
                    presenter?.setRechargeChoice(true)
                }
                .setNegativeButton("取消") { dialog, which -> presenter?.setRechargeChoice(false) }
                .create()
        dialog?.show()
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the request code is forwarded, tagged "call"; resultCode and data are not passed
        // on.
        presenter?.handleActivityResult("call", requestCode)
    }

    /**
     * super is not called, so Back never finishes the activity directly; leaving goes through the
     * presenter.
     */
    override fun onBackPressed() {
        presenter?.exitCallIfAllowed(true,true)
    }

    companion object
}
