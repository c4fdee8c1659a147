/*
 * Shared base for activities: it keeps at most one loading dialog, sets up the toolbar whenever
 * content is set, reports touches and pause/resume to Bugtags, and reacts to invite and call
 * state. On create it subscribes to LarkInviteNotify events on the bus and reposts them, wrapped
 * with itself, when its hooks allow; the subscription is disposed on destroy. On resume it may
 * post a token-invite event, launch a pending call screen once, and bind the download manager.
 * Subclasses steer all of this by overriding the open boolean hooks rather than the lifecycle
 * methods.
 */
package app.imageurl

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import app.call.common.AppState
import app.call.common.CallState
import app.call.common.ChannelUtil
import app.call.common.R
import app.call.common.UserSession
import app.rx.RxBus
import app.download.AutofillBlocker
import app.download.DownloadManager
import app.log.Logger
import app.service.ServiceRegistry
import app.ui.recording.LoadingDialog
import app.ui.recording.ToastUtils
import com.bugtags.library.Bugtags
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import me.zennerel.model.event.call.CallNotify
import me.zennerel.model.event.lark.LarkInviteNotify
import me.zennerel.model.event.lark.LarkInviteNotifyHolder
import me.zennerel.model.event.lark.LarkTokenInviteEvevt

@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity(), BaseView, ImageOptionsProvider {

    /**
     * Non-null while a loading dialog is up; showLoading refuses to add a second one, and
     * dismissLoading clears it so the next call can show again.
     */
    private var loadingDialog: LoadingDialog? = null

    /**
     * Invite subscription, set only when ChannelUtil.AppConfig is enabled at create time; disposed
     * in onDestroy.
     */
    private var subscription: Disposable? = null

    open fun click(view: View?) {

    }

    fun showToast(msg: String?) {
        // Null or empty messages are dropped, so no blank toast appears.
        if (!TextUtils.isEmpty(msg)) {
            ToastUtils.show(this, msg, Toast.LENGTH_SHORT)
        }
    }

    fun showToast(msgRes: Int) {
        ToastUtils.showRes(this, msgRes, Toast.LENGTH_SHORT)
    }



    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Each touch is reported to Bugtags before normal dispatch; the return value is the
        // framework's.
        Bugtags.onDispatchTouchEvent(this, ev)
        return super.dispatchTouchEvent(ev)
    }

    fun dismissLoading() {
        loadingDialog?.dismissAllowingStateLoss()
        loadingDialog = null
    }

    fun showLoading(isCancelable: Boolean, @StringRes resId: Int = 0) {
        if (loadingDialog != null) {
            return
        }

        loadingDialog = LoadingDialog.create(resId)
        loadingDialog?.let {
            val ft = supportFragmentManager.beginTransaction()
            ft.add(it, localClassName)
            // Allowing state loss, as dismissLoading does: a screen behind another may reload.
            ft.commitAllowingStateLoss()
            // The transaction is queued, not run yet, so the flag is stored on the fragment and
            // applies to the dialog it builds.
            it.isCancelable = isCancelable
        }
    }

    fun isActivityAlive(activity: AppCompatActivity): Boolean {
        // Only destruction counts: an activity that is finishing but not yet destroyed still
        // reports alive.
        return !activity.isDestroyed
    }

    fun isAlive(activity: AppCompatActivity): Boolean = isActivityAlive(activity)

    fun hideLoading() = dismissLoading()

    fun showToastRes(@StringRes msgRes: Int) = showToast(msgRes)

    /** The soft keyboard is up: the window's visible frame ends more than a quarter of the screen above its bottom. */
    fun isKeyboardShown(activity: android.app.Activity): Boolean {
        val root = activity.window.decorView
        val frame = android.graphics.Rect()
        root.getWindowVisibleDisplayFrame(frame)
        // Example: root height 2000 and visible bottom 1200 give 800 > 500, so shown; bottom 1900
        // gives 100, not shown.
        return root.height - frame.bottom > root.height / 4
    }

    /**
     * Goes through addFragment, which uses plain commit, so unlike showLoading it must run before
     * the activity saves its state.
     */
    fun showDialogFragment(fragment: DialogFragment?, tag: String) = addFragment(fragment, tag)

    /**
     * Returning false stops this screen from reposting LarkInviteNotify events.
     */
    open fun allowInviteNotify(): Boolean {
        return true
    }

    /**
     * Returning true keeps onResume from launching a pending call screen.
     */
    open fun isInCallScreen(): Boolean {
        return false
    }

    /**
     * When true, invites are reposted only if CallState.isLiveOwner() is false, and onResume skips
     * binding DownloadManager.
     */
    open fun shouldSkipFlow(): Boolean {
        return false
    }

    /**
     * 是否展示toolbar的返回键
     */
    open fun showsHomeButton(): Boolean {
        return true
    }

    /**
     * 是否在onResume时发送口令邀请事件
     */
    open fun needsInviteCheck(): Boolean {
        return true
    }

    /**
     * 是否有toolbar
     */
    open fun hasToolbar(): Boolean {
        return true
    }

    /**
     * 点击toolbar返回键时调用，默认关闭界面
     */
    open fun navigateUp() {
        finish()
    }

    fun launchCallScreen() {
        // The pending notify is taken and cleared before starting, so it is launched at most once;
        // if no call service is registered it is still cleared and nothing starts.
        val notify = CallState.pendingCallNotify
        if (notify != null) {
            CallState.pendingCallNotify = null
            val bundle = Bundle().apply {
                // The class loader is set so the CallNotify parcelable can be read back from the
                // bundle.
                classLoader = CallNotify::class.java.classLoader
                putParcelable(CallNotify.KEY_CALL_EVENT, notify)
            }
            val callService = ServiceRegistry.callService
            callService?.startCallActivity(this, bundle, 268697600)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AutofillBlocker.disableAutofill(window.decorView)
        if (ChannelUtil.AppConfig.isEnabled()) {
            // Each BaseActivity instance subscribes, so several live screens may all receive one
            // event; the checks below, run on the main thread, decide which one reposts it.
            subscription = RxBus.getDefault()
                .toObservable(LarkInviteNotify::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Example: with shouldSkipFlow() true and this user the live owner, the invite
                    // is ignored; if either is false it passes on to the activity check.
                    if (allowInviteNotify() && (!shouldSkipFlow() || !CallState.isLiveOwner())) {
                        if (AppState.isSameActivity(this)) {
                            // Reposted on the same bus as a holder pairing this activity with the
                            // event.
                            RxBus.getDefault().post(LarkInviteNotifyHolder(this, it))
                        }
                    }
                }, ErrorLogConsumer)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Null when the channel was disabled at create, so nothing is disposed then.
        subscription?.dispose()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (showsHomeButton() && item.itemId == android.R.id.home) {
            // navigateUp runs, but the result still comes from super, so this method does not
            // report the home press as consumed.
            navigateUp()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        Bugtags.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        Bugtags.onResume(this)
        val uid = UserSession.userId
        // Invite and call checks run only for a nonzero user id while AppState reports the app in
        // the foreground.
        if (uid != 0 && AppState.isForeground()) {
            if (ChannelUtil.AppConfig.isEnabled() && needsInviteCheck())
                RxBus.getDefault().post(LarkTokenInviteEvevt(this))

            // No pending call screen is opened from a call screen itself or during an active call.
            if (!isInCallScreen() && !CallState.isInCall()) {
                launchCallScreen()
            }
        }
        if (!shouldSkipFlow()) {
            DownloadManager.instance.bind(this)
        }
    }

    /**
     * 对toolbar进行初始化
     */
    fun setupToolbar() {
        // Needs a view with id toolbar in the layout; it is looked up only after setContentView,
        // which calls this.
        if (hasToolbar()) {
            val toolbar = findViewById<Toolbar>(R.id.toolbar)
            setSupportActionBar(toolbar)
            val actionBar = supportActionBar
            if (showsHomeButton()) {
                actionBar?.setDisplayHomeAsUpEnabled(true)
                toolbar?.setNavigationIcon(R.drawable.toolbar_navigation_default)
            }
        }
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        // Toolbar setup runs right after the layout is set, so subclasses need not call
        // setupToolbar themselves.
        setupToolbar()
    }

    override fun setContentView(view: View) {
        super.setContentView(view)
        setupToolbar()
    }

    override fun setTitle(titleId: Int) {
        // The framework title is blanked and the text goes into the toolbar_title view; without
        // that view the title is not shown.
        super.setTitle("")
        findViewById<TextView>(R.id.toolbar_title)?.setText(titleId)
    }


    override fun setTitle(title: CharSequence?) {
        super.setTitle("")
        findViewById<TextView>(R.id.toolbar_title)?.text = title
    }

    fun addFragment(fragment: DialogFragment?, tag: String) {
        if (fragment != null) {
            val ft = supportFragmentManager.beginTransaction()
            ft.add(fragment, tag)
            // Plain commit: throws if called after the activity has saved its state; a null
            // fragment is ignored.
            ft.commit()
        }
    }

    open fun addFragment(fragment: DialogFragment?) {
        if (fragment != null) {
            val ft = supportFragmentManager.beginTransaction()
            // Uses the same localClassName tag as the loading dialog.
            ft.add(fragment, localClassName)
            ft.commit()
        }
    }

    open fun makeFragmentTag(viewId: Int, index: Int): String {
        // Same tag pattern FragmentPagerAdapter gives its pages, so a page fragment can be found
        // by tag; view id 5 and index 2 give android:switcher:5:2.
        return "android:switcher:$viewId:$index"
    }

    object ErrorLogConsumer : Consumer<Throwable> {
        /**
         * Errors are only logged; under RxJava rules an error also ends the invite subscription
         * for this activity.
         */
        override fun accept(t: Throwable?) {
            Logger.d("LarkInviteNotify error = $t")
        }
    }
}
