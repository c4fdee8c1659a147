/*
 * Runs the screen of a live audio room, while LivePresenter holds the room logic. The activity
 * forwards taps, back presses and lifecycle events to the presenter, and the presenter calls back
 * into the activity's public methods to change views. Several panels (guest input and controls,
 * owner controls, script panel, gifts panel) are inflated from ViewStubs on request and then
 * placed by one-shot layout or pre-draw listeners that read on-screen coordinates. View state
 * doubles as shared flags: the script panel's alpha and tag, the gifts panel's translationY, and
 * tags on the guest list, the like icon and the cover. finish() only asks the presenter to end the
 * room, and finishNow() really closes the activity.
 */
package me.obvenia.obvenia.activity.kt

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.Space
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.jakewharton.rxbinding.view.RxView
import com.umeng.analytics.MobclickAgent
import io.agora.rtc.IRtcEngineEventHandler
import java.util.concurrent.TimeUnit
import me.obvenia.obvenia.R
import me.obvenia.obvenia.adapter.recycler.kt.LiveChatAdapter
import me.obvenia.obvenia.adapter.recycler.kt.LiveGiftPagerAdapter
import me.obvenia.obvenia.adapter.recycler.kt.LiveGuestAdapter
import me.obvenia.obvenia.helper.AppUtils
import me.obvenia.obvenia.model.live.ComboGiftModel
import me.obvenia.obvenia.model.live.GuestModel
import me.obvenia.obvenia.model.live.LiveUserInfoModel
import me.obvenia.obvenia.presenter.kt.AnimatorExtra
import me.obvenia.obvenia.presenter.kt.LivePresenter
import me.obvenia.obvenia.presenter.kt.LiveToUserInfo
import me.obvenia.obvenia.presenter.kt.ScriptWebViewClient
import me.obvenia.obvenia.util.ScreenUtil
import me.obvenia.obvenia.widget.GiftAnimatorLayout
import me.obvenia.obvenia.widget.PeriscopeLayout
import me.obvenia.obvenia.widget.kt.BreathAvatarView
import me.obvenia.obvenia.widget.kt.LiveDetailView
import me.obvenia.obvenia.widget.kt.LiveInputView
import me.obvenia.obvenia.widget.kt.LiveUserInfoView
import org.jetbrains.anko.UI
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.o
import org.jetbrains.anko.onClick
import org.jetbrains.anko.p
import org.jetbrains.anko.textView
import org.jetbrains.anko.u
import org.json.JSONObject
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

/**
 * Activity for a live room that exposes view operations to LivePresenter and passes user actions
 * back to it; it holds no room data apart from the last input text.
 */
class LiveActivity : BaseActivity() {
    /**
     * Script panel from stub_live_script. Its alpha is 0 or 1 when it is at rest, and its tag
     * holds the AnimatorExtra built in initScriptView.
     */
    var v_script_container: View? = null
    /**
     * Gifts panel from stub_live_gifts. It counts as open only when its translationY is exactly 0.
     */
    var v_gifts_panel: View? = null
    var tv_balance: TextView? = null
    /**
     * Assigned only after the script panel and its button have both been laid out, so
     * loadScriptUrl does nothing before then.
     */
    var web_view_script: WebView? = null
    var input_container_stub: View? = null
    /**
     * Last input dialog shown, kept so hideLiveInput can dismiss it.
     */
    var liveInputView: LiveInputView? = null
    var liveUserInfoView: LiveUserInfoView? = null
    /**
     * Text held between calls through setLastText and getLastText.
     */
    private var lastText: CharSequence? = null
    /**
     * Created on first access without synchronisation, which holds because every access here runs
     * on the main thread.
     */
    val presenter: LivePresenter by lazy(LazyThreadSafetyMode.NONE) {
        LivePresenter(this)
    }
    /**
     * Fades the public tips view out. setPublicTipsViewFormatAutoHidden schedules it and onDestroy
     * cancels it.
     */
    private val hideTipsRunnable: Runnable = Runnable {
        val view = findViewById<TextView>(R.id.tv_public_tips)
        view?.animate()?.alpha(0f)?.start()
    }
    /**
     * presenter.start() runs last so the layout, the avatar positioning listener and the click
     * bindings exist before the presenter starts calling back.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.setStatusBarColor(this, R.color.transparent)
        setContentView(R.layout.activity_live)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        MobclickAgent.onEvent(this, "umeLiveRoom")
        setupAvatarLayout()
        bindClickListeners()
        presenter.start()
    }

    /**
     * restoreMovableView here undoes any keyboard shift that was left in place when the activity
     * went to the background.
     */
    override fun onResume() {
        MobclickAgent.onPageStart("直播中页面")
        super.onResume()
        restoreMovableView()
    }

    override fun onPause() {
        MobclickAgent.onPageEnd("直播中页面")
        super.onPause()
    }

    /**
     * The mute subscription is added to the presenter's subscriptions, so its lifetime follows the
     * presenter. onNext toggles mute and errors are dropped.
     */
    private fun bindClickListeners() {
        findViewById<GiftAnimatorLayout>(R.id.giftAnimatorLayout).setGiftAnimItemClickListener(object : GiftAnimatorLayout.OnGiftAnimItemClickListener {
            override fun onItemClick(gid: Int) {
                presenter.onGiftAnimItemClick(gid)
            }

        })
        presenter.getSubscriptions().a(RxView.clicks(findViewById<ImageView>(R.id.iv_mute_control)).e(500L, TimeUnit.MILLISECONDS)
                .a(AndroidSchedulers.mainThread()).b(object : Subscriber<Void>() {
                    override fun onCompleted() {

                    }

                    override fun onNext(v: Void?) {
                        presenter.toggleMute()
                    }
                    override fun onError(e: Throwable?) {

                    }


                }))
    }

    /**
     * Places the owner avatar over avatar_space, and the close/mute row just below that space's
     * top, once the first layout pass gives real coordinates. The listener removes itself first so
     * it runs only once.
     */
    private fun setupAvatarLayout() {
        findViewById<Space>(R.id.avatar_space).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                findViewById<Space>(R.id.avatar_space).viewTreeObserver.removeOnGlobalLayoutListener(this)
                val location = IntArray(2)
                findViewById<Space>(R.id.avatar_space).getLocationInWindow(location)
                // Below API 21 the window coordinates include the status bar, so its height is
                // subtracted to match the transparent status bar layout.
                if (Build.VERSION.SDK_INT < 21) {
                    location[1] -= ScreenUtil.getStatusBarHeight(this@LiveActivity)
                }
                // Centres the larger BreathAvatarView on the space. Example: space x=40 and width
                // 60, extraWidth 20 gives left margin 40 - (10 - 30) = 60.
                val avatarParams = (findViewById<BreathAvatarView>(R.id.iv_owner_avatar_container).layoutParams as FrameLayout.LayoutParams).apply {
                    setMargins(location[0] - (findViewById<BreathAvatarView>(R.id.iv_owner_avatar_container).extraWidth / 2 - findViewById<Space>(R.id.avatar_space).width / 2), location[1] - (findViewById<BreathAvatarView>(R.id.iv_owner_avatar_container).extraHeight / 2 - findViewById<Space>(R.id.avatar_space).height / 2), 0, 0)
                }
                findViewById<BreathAvatarView>(R.id.iv_owner_avatar_container).layoutParams = avatarParams
                // The icon row sits 3dp below the space's top edge.
                val iconParams = (findViewById<LinearLayout>(R.id.ll_close_and_mute).layoutParams as FrameLayout.LayoutParams).apply {
                    topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, resources.displayMetrics).toInt() + location[1]
                }
                findViewById<LinearLayout>(R.id.ll_close_and_mute).layoutParams = iconParams
            }
        })
    }

    override fun useDefaultStyle(): Boolean {
        return false
    }
    /**
     * Chat list width is 4/5 of the screen and its height 2/3 of that width. Example: a 1080px
     * screen gives 864 x 576, and the tips view takes the same 864 width.
     */
    fun resizeChatTable() {
        val params = (findViewById<RecyclerView>(R.id.table_view_chat).layoutParams).apply {
            width = resources.displayMetrics.widthPixels * 4 / 5
            height = this.width * 2 / 3
        }
        findViewById<RecyclerView>(R.id.table_view_chat).layoutParams = params

        val tipsParams = (findViewById<TextView>(R.id.tv_public_tips).layoutParams).apply {
            this.width = params.width
        }
        findViewById<TextView>(R.id.tv_public_tips).layoutParams = tipsParams
    }
    /**
     * Each call makes the tips fully visible again and restarts the 2000 ms timer. Calls in quick
     * succession keep the tips shown until 2 s after the last one.
     */
    fun setPublicTipsViewFormatAutoHidden(format: String) {
        with(findViewById<TextView>(R.id.tv_public_tips)) {
            if (alpha != 1f) {
                alpha = 1f
            }
            text = format
            handler?.removeCallbacks(hideTipsRunnable)
            postDelayed(hideTipsRunnable, 2000)
        }
    }

    /**
     * Ending the room goes through the presenter. Only finishNow() calls the real
     * Activity.finish().
     */
    override fun finish() {
        presenter.requestFinish()
    }

    /**
     * Central click dispatcher. Two branches compare against literal integer ids rather than R
     * constants.
     */
    override fun click(v: View?) {
        when (v?.id) {
            R.id.v_input_message,R.id.input_container_stub -> showInputDialog()
            R.id.v_quit_room -> finish()
            R.id.v_live_share -> presenter.share()
            2131755453 -> presenter.onControlClick()
            R.id.v_replace_bg -> presenter.replaceBackground()
            R.id.v_send_gesture -> presenter.showGiftsPanel()
            R.id.v_live_script -> toggleScript()
            R.id.v_send_gift ->presenter.sendGift()
            R.id.v_charge -> presenter.charge()
            R.id.v_choice_drama -> presenter.choiceDrama()
            R.id.v_close_drama -> toggleScript()
            R.id.iv_billboard -> handleBillboardClick()
            2131755456 -> presenter.onOptionClick()
        }
    }
    fun showGiftsPanel() {
        presenter.showGiftsPanel()
    }
    private fun handleBillboardClick() {
        presenter.showBillboard()
    }
    fun setGainText(format: String) {
        findViewById<TextView>(R.id.tv_gain).text = format
    }

    /**
     * Opens the panel only from alpha 0 and closes it only from alpha 1. A click during an
     * animation matches neither branch and is ignored.
     */
    private fun toggleScript() {
        if (v_script_container?.alpha == 0f) {
            // The panel must be visible before it fades in, because animateScriptOut leaves it
            // INVISIBLE.
            v_script_container?.visibility = View.VISIBLE
            animateScriptIn()
        } else if (v_script_container?.alpha == 1f) {
            animateScriptOut()
        }
    }

    fun hideScript() {
        if (v_script_container?.alpha == 1f) {
            animateScriptOut()
        }
    }

    /**
     * Grows the panel from the script button's size and position, as stored in its tag, to full
     * size in place. It returns without animating while the tag is still unset.
     */
    private fun animateScriptIn() {
        val holder = v_script_container?.tag ?: return
        val img: AnimatorExtra = holder as AnimatorExtra

        val scaleXHolder = PropertyValuesHolder.ofFloat(View.SCALE_X, img.scaleX, 1f)
        val scaleYHolder = PropertyValuesHolder.ofFloat(View.SCALE_Y, img.scaleY, 1f)
        val translationXHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, img.translationX, 0f)
        val translationYHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, img.translationY, 0f)
        val animScaler = ObjectAnimator.ofPropertyValuesHolder(v_script_container, scaleXHolder, scaleYHolder)
        val animTranslater = ObjectAnimator.ofPropertyValuesHolder(v_script_container, translationXHolder, translationYHolder)
        val animAlpha = ObjectAnimator.ofFloat(v_script_container, View.ALPHA, 0f, 1f)
        val animSet = AnimatorSet()
        animSet.interpolator = DecelerateInterpolator()
        animSet.playTogether(animTranslater,animScaler, animAlpha)
        animSet.start()
    }

    /**
     * Reverse of animateScriptIn: it shrinks and fades the panel onto the script button.
     */
    private fun animateScriptOut() {
        val holder = v_script_container?.tag ?: return
        val img: AnimatorExtra = holder as AnimatorExtra

        val scaleXHolder = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, img.scaleX)
        val scaleYHolder = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, img.scaleY)
        val translationXHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, img.translationX)
        val translationYHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, img.translationY)
        val animScaler = ObjectAnimator.ofPropertyValuesHolder(v_script_container, scaleXHolder, scaleYHolder)
        val animTranslater = ObjectAnimator.ofPropertyValuesHolder(v_script_container, translationXHolder, translationYHolder)
        val animAlpha = ObjectAnimator.ofFloat(v_script_container, View.ALPHA, 1f, 0f)
        val animSet = AnimatorSet()
        animSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}

            // INVISIBLE rather than alpha 0 alone, so the hidden panel stops taking touches.
            // toggleScript sets it VISIBLE again.
            override fun onAnimationEnd(animation: Animator?) {
                v_script_container?.visibility = View.INVISIBLE
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }
        })
        animSet.interpolator = DecelerateInterpolator()
        animSet.playTogether( animAlpha,animScaler, animTranslater)
        animSet.start()
    }

    /**
     * A visible script panel is scaled to 0 while typing. Its alpha stays 1, and
     * restoreMovableView uses that alpha-1, scale-0 state to bring it back.
     */
    private fun showInputDialog() {
        if (v_script_container?.alpha == 1f) {
            v_script_container?.animate()?.scaleX(0f)?.scaleY(0f)?.start()
        }
        liveInputView = LiveInputView.newInstance()
        showDialogFragment(liveInputView!!)
    }

    fun hideLiveInput() {
        liveInputView?.dismiss()
    }
    fun hideLiveUserInfo() {
        liveUserInfoView?.dismiss()
    }
    fun showLiveDetail(liveId: String) {
        showDialogFragment(LiveDetailView.newInstance(liveId))
    }
    /**
     * Lifts the movable area above the keyboard by rawY plus the absolute sum of movableHeight and
     * footer. Example: rawY 400, movableHeight 100, footer 50 gives translationY -550.
     */
    fun updateMovableTranslation(rawY: Int, movableHeight: Int, footer: Int) {
        val offsetY = rawY + Math.abs(movableHeight + footer)
        presenter.onKeyboardShown()
        if (findViewById<FrameLayout>(R.id.view_movable).translationY != offsetY.toFloat()) {
            findViewById<FrameLayout>(R.id.view_movable).animate().translationY(-offsetY.toFloat()).start()
        }
    }
    /**
     * Slides the movable area back to 0 when it is shifted. When that settles, it scrolls chat to
     * the presenter's last position, reports the keyboard hidden and regrows a script panel shrunk
     * by showInputDialog.
     */
    fun restoreMovableView() {
        if (findViewById<FrameLayout>(R.id.view_movable).translationY != 0f) {
            findViewById<FrameLayout>(R.id.view_movable).animate().translationY(0f).setListener(object : Animator.AnimatorListener{
                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    // Checked again because another animation may have moved the view before this
                    // end callback ran.
                    if (findViewById<FrameLayout>(R.id.view_movable).translationY == 0f) {
                        scrollChatTo(presenter.getLastChatPosition())
                        presenter.onKeyboardHidden()
                        if (v_script_container?.alpha == 1f && v_script_container?.scaleX == 0f) {
                            v_script_container?.animate()?.scaleX(1f)?.scaleY(1f)?.start()
                        }
                    }
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }

            }).start()
        }
    }

    /**
     * Sets up the chat list and attaches LiveChatScrollListener. The adapter comes from the
     * caller.
     */
    fun setupTableViewChat(adapter: LiveChatAdapter) {
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.b(1)
        linearLayoutManager.a(true)
        findViewById<RecyclerView>(R.id.table_view_chat).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.table_view_chat).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.table_view_chat).adapter = adapter
        findViewById<RecyclerView>(R.id.table_view_chat).a(LiveChatScrollListener())
    }

    /**
     * Input is cleared before the message is sent.
     */
    fun sendChatMessage(content: String) {
        presenter.clearInput()
        presenter.sendMessage(content)
    }

    fun addUserInfo(liveToUserInfo: LiveUserInfoModel?) {
        presenter.addUserInfo(liveToUserInfo)
    }
    fun removeUserInfo(liveToUserInfo: LiveUserInfoModel?) {
        presenter.removeUserInfo(liveToUserInfo)
    }

    /**
     * The only path that actually closes the activity, bypassing the overridden finish().
     */
    fun finishNow() {
        super.finish()
    }

    /**
     * Inflates the guest input bar. After it is first drawn, it inflates the guest controls and
     * aligns them in two nested one-shot pre-draw passes.
     */
    fun inflateGuestInputStub() {
        val inputContainer = findViewById<ViewStub>(R.id.stub_guest_input)
        inputContainer.inflate()
        input_container_stub = findViewById(R.id.input_container_stub)
        input_container_stub?.viewTreeObserver?.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                input_container_stub?.viewTreeObserver?.removeOnPreDrawListener(this)

                val controlStub = findViewById<ViewStub>(R.id.stub_guest_control)
                // The guest controls are inflated only after the input bar has a size, because the
                // padding below uses the input bar's position.
                controlStub.inflate()

                val bottomControl = findViewById<LinearLayout>(R.id.v_bottom_control)
                val shareButton = findViewById<View>(R.id.v_live_share)
                val screenHeight = resources.displayMetrics.heightPixels
                shareButton.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        shareButton.viewTreeObserver.removeOnPreDrawListener(this)
                        val location = IntArray(2)
                        input_container_stub?.getLocationInWindow(location)
                        // Bottom padding puts the share button's centre level with the input bar's
                        // centre. Example: screen 1920, input y 1800 and height 80 (centre 1840),
                        // share height 60 gives padding 1920 - 1840 - 30 = 50.
                        bottomControl.setPadding(0, 0, p.a(this@LiveActivity, 12), screenHeight - ((input_container_stub?.height?.div(2) ?: 0) + location[1]) - shareButton.height / 2)
                        // Returning false cancels this draw, so the frame is redrawn with the new
                        // padding.
                        return false
                    }
                })

                val giftButton = findViewById<View>(R.id.v_send_gift)
                giftButton.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        giftButton.viewTreeObserver.removeOnPreDrawListener(this)
                        val location = IntArray(2)
                        giftButton.getLocationInWindow(location)
                        // offset is the distance from the gift button's top to the screen bottom.
                        // The covers view gets half the screen height and ends at that top.
                        // Example: screen 1920 and button y 1700 give a bottom margin of 220.
                        val offset = screenHeight - location[1]
                        findViewById<View>(R.id.v_covers).apply {
                            layoutParams = layoutParams.apply {
                                height = screenHeight / 2
                                if (this is FrameLayout.LayoutParams) {
                                    setMargins(0,0,0, offset)
                                }
                            }
                        }
                        return false
                    }
                })
                return false
            }
        })
    }

    /**
     * Inflates the owner controls, then sizes the covers view once against the v_live_script
     * button's position.
     */
    fun inflateOwnerControl() {
        val ownerContainer = findViewById<ViewStub>(R.id.stub_owner_control)
        ownerContainer.inflate()

        val shareButton: View = findViewById(R.id.v_live_script)
        shareButton.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                shareButton.viewTreeObserver.removeOnPreDrawListener(this)
                val location = IntArray(2)
                shareButton.getLocationInWindow(location)
                val screenHeight: Int
                // Below API 21 the status bar height is removed, matching the window coordinates
                // used before API 21 in setupAvatarLayout.
                screenHeight = if (Build.VERSION.SDK_INT < 21) {
                    resources.displayMetrics.heightPixels - ScreenUtil.getStatusBarHeight(this@LiveActivity)
                } else {
                    resources.displayMetrics.heightPixels
                }
                val offset = screenHeight - location[1]
                findViewById<View>(R.id.v_covers).apply {
                    layoutParams = layoutParams.apply {
                        // screenHeight - offset equals the button's y, so the height is the
                        // button's y minus p.a(this, 150). The bottom margin puts the covers
                        // view's bottom at the button's top.
                        height = screenHeight - offset - p.a(this@LiveActivity, 150)
                        if (this is FrameLayout.LayoutParams) {
                            setMargins(0, 0, 0, offset)
                        }
                    }
                }
                return false
            }
        })
    }

    /**
     * Opens LiveEndedActivity with the summary as one JSON string in the "json" extra. This
     * activity is not finished here.
     */
    fun openLiveEnded(total: Int, ownerUid: Int, ownerName: String?, bg: String?) {
        val json = JSONObject()
        json.put("total", total)
        json.put("owner_uid", ownerUid)
        json.put("owner_name", ownerName)
        json.put("background", bg)
        val intent = Intent(this, LiveEndedActivity::class.java)
        intent.putExtra("json", json.toString())
        startActivity(intent)
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        presenter.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * A null url leaves the current avatar untouched.
     */
    fun loadOwnerAvatar(url: String?) {
        url?.let {
            val target = Glide.with(this@LiveActivity).load(it).into(findViewById<BreathAvatarView>(R.id.iv_owner_avatar_container).ciecleImageView)
        }
    }

    fun setOwnerName(name: String?) {
        findViewById<TextView>(R.id.tv_owner_name).text = name
    }

    fun setGuestNumber(numberFormat: String) {
        findViewById<TextView>(R.id.tv_guest_number).text = numberFormat
    }

    /**
     * Guest avatars list. Change animations are turned off so the frequent notifyItemChanged calls
     * from updateSpeakerVolume redraw items in place.
     */
    fun setupGuestAvatarListView(guestAdapter: LiveGuestAdapter?) {
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.b(0)
        findViewById<RecyclerView>(R.id.table_view_guest_list).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.table_view_guest_list).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.table_view_guest_list).adapter = guestAdapter
        val itemAnimator = findViewById<RecyclerView>(R.id.table_view_guest_list).itemAnimator
        if (itemAnimator is SimpleItemAnimator) {
            itemAnimator.supportsChangeAnimations = false
        }
        // The list tag flags a load in progress. It is set true only when the adapter reports
        // more, and it is cleared here, in resetGuestListTag, and read by isGuestListFlagged.
        findViewById<RecyclerView>(R.id.table_view_guest_list).a(LoadMoreScrollListener {
            if (guestAdapter?.hasMore() ?: false) {
                findViewById<RecyclerView>(R.id.table_view_guest_list).setTag(true)
                presenter.loadMoreGuests()
            } else {
                findViewById<RecyclerView>(R.id.table_view_guest_list).setTag(false)
            }
        })
    }

    fun resetGuestListTag() {
        findViewById<RecyclerView>(R.id.table_view_guest_list).setTag(false)
    }

    /**
     * Posted so the scroll runs after any pending layout of newly added chat items.
     */
    fun scrollChatTo(position: Int) {
        findViewById<RecyclerView>(R.id.table_view_chat).post {
            findViewById<RecyclerView>(R.id.table_view_chat).c(position)
        }

    }

    /**
     * Null or empty urls are skipped, so the current background stays.
     */
    fun setLiveBackground(url: String?) {
        if (!TextUtils.isEmpty(url)) {
            Glide.with(this@LiveActivity).load(url).c().into(findViewById<ImageView>(R.id.iv_live_background))
        }
    }

    fun setLiveBackground(bitmap: Bitmap) {
        findViewById<ImageView>(R.id.iv_live_background).setImageBitmap(bitmap)
    }

    fun clearPauseNotice() {
        findViewById<TextView>(R.id.tv_live_puse_notice).text = null
    }

    fun showPauseNotice() {
        findViewById<TextView>(R.id.tv_live_puse_notice).text = "声优离开一下,一会回来~"
    }

    fun showNetworkPoorNotice() {
        findViewById<TextView>(R.id.tv_live_puse_notice).text = "当前网络不太好,请检查网络~"
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode,resultCode,data)
    }
    /**
     * Adds a heart only while the layout has at most 100 children and has been measured (width not
     * 0).
     */
    fun emitPeriscope() {
        if (findViewById<PeriscopeLayout>(R.id.v_periscope).childCount <= 100 && findViewById<PeriscopeLayout>(R.id.v_periscope).width != 0) {
            findViewById<PeriscopeLayout>(R.id.v_periscope).addHeart()
        }
    }
    fun showComboGift(comboGiftModel: ComboGiftModel?) {
        findViewById<GiftAnimatorLayout>(R.id.giftAnimatorLayout).addComboGift(comboGiftModel)
    }

    fun updateComboGift(comboGiftModel: ComboGiftModel?) {
        findViewById<GiftAnimatorLayout>(R.id.giftAnimatorLayout).updateComboGift(comboGiftModel)
    }
    fun clearGiftAnimations() {
        findViewById<GiftAnimatorLayout>(R.id.giftAnimatorLayout).clearGifts()
    }

    fun hideLikeOwner() {
        findViewById<ImageView>(R.id.iv_like_owner).visibility = View.GONE
    }

    fun showLikeOwner() {
        findViewById<ImageView>(R.id.iv_like_owner).visibility = View.VISIBLE
    }

    fun setLikeOwnerTagged() {
        findViewById<ImageView>(R.id.iv_like_owner).tag = true
    }

    /**
     * An untagged icon counts as not tagged. setLikeOwnerTagged only ever stores true.
     */
    fun isLikeOwnerTagged(): Boolean {
        findViewById<ImageView>(R.id.iv_like_owner).tag ?: return false
        return findViewById<ImageView>(R.id.iv_like_owner).tag as Boolean
    }

    /**
     * Inflates the script panel as a square that is the screen width minus 20dp per side. After
     * layout it computes the collapsed transform and sets up the WebView, then loads the script.
     */
    fun initScriptView() {
        val scriptContainerStub = findViewById<ViewStub>(R.id.stub_live_script)
        scriptContainerStub.inflate()
        v_script_container = findViewById<View>(R.id.v_script_container)
        val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics)
        val size = resources.displayMetrics.widthPixels - (2 * margin).toInt()
        (v_script_container?.layoutParams)?.apply {
            width = size
            height = size
        }
        // Setting the layout params again applies the new width and height, which were changed in
        // place above.
        v_script_container?.layoutParams = v_script_container?.layoutParams
        // Nested listeners wait for the panel and then the script button to be laid out, because
        // both positions feed the transform.
        v_script_container?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                v_script_container?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                val pausePlayControl = findViewById<View>(R.id.v_live_script)
                pausePlayControl.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        pausePlayControl.viewTreeObserver.removeOnGlobalLayoutListener(this)

                        val location = IntArray(2)
                        pausePlayControl.getLocationInWindow(location)

                        // scale and offset that shrink the script panel onto the script button
                        val transX = location[0] + pausePlayControl.width / 2 - (size / 2 + margin)
                        val centerY = pausePlayControl.height / 2 + location[1]
                        val transY = (centerY - ((v_script_container?.top ?: 0) + size / 2)).toFloat()
                        val scaleX = pausePlayControl.width.toFloat() / size
                        val scaleY = pausePlayControl.height.toFloat() / size
                        // Example: width 1080 and 60px margin give size 960. A button at x 900
                        // with width 96 has its centre at 948, so transX = 948 - 540 = 408 and
                        // scaleX = 96/960 = 0.1.
                        v_script_container?.tag = AnimatorExtra(scaleX, scaleY, transX, transY)

                        web_view_script = v_script_container?.findViewById<WebView>(R.id.web_view_script)
                        val settings = web_view_script?.settings
                        // Caching is off, so each loadScriptUrl fetches the page again. JavaScript
                        // and DOM storage are on for the loaded page.
                        settings?.cacheMode = WebSettings.LOAD_NO_CACHE
                        settings?.useWideViewPort = true
                        settings?.loadWithOverviewMode = true
                        settings?.javaScriptEnabled = true
                        settings?.domStorageEnabled = true
                        web_view_script?.webViewClient = ScriptWebViewClient()

                        loadScriptUrl()
                    }
                })
            }
        })

    }
    /**
     * The tips callback is removed before teardown so it cannot run on a destroyed activity.
     */
    override fun onDestroy() {
        val view = findViewById<TextView>(R.id.tv_public_tips)
        val handler = view?.handler
        handler?.removeCallbacks(hideTipsRunnable)
        super.onDestroy()
        Glide.clear(findViewById<ImageView>(R.id.iv_live_background))
        presenter.destroy()
    }
    /**
     * Cover clicks close an open gifts panel first. Otherwise they go to the presenter. The
     * subscription is owned by the presenter's subscriptions.
     */
    fun bindCoverClick() {
        presenter.getSubscriptions().a(RxView.clicks(findViewById<View>(R.id.v_cover))
                .e(500L, TimeUnit.MILLISECONDS)
                .a(AndroidSchedulers.mainThread())
                .a(Action1<Void> {
                    // A null panel falls back to -1f, which never equals 0, so the click goes to
                    // the presenter.
                    if (v_gifts_panel?.translationY ?: -1f == 0f) {
                        slideGiftsPanelOut()
                    } else {
                        presenter.onCoverClick()
                    }
                }))
    }
    /**
     * Returns an empty string when the cover has no tag.
     */
    fun getCoverTag(): String {
        return findViewById<View>(R.id.v_cover).tag?.toString() ?: ""
    }

    fun setBackgroundTag(tag: String?) {
        findViewById<View>(R.id.v_cover).tag = tag
    }

    /**
     * The panel starts pushed down by its own height dimension, so it is off screen until
     * slideGiftsPanelIn.
     */
    fun inflateGiftsPanel() {
        val giftsStub = findViewById<ViewStub>(R.id.stub_live_gifts)
        giftsStub.inflate()
        v_gifts_panel = findViewById<View>(R.id.v_gifts_panel)
        v_gifts_panel?.translationY = resources.getDimensionPixelSize(R.dimen.live_gifts_panel_height).toFloat()
    }

    /**
     * Tabs are filled from the pager adapter through setupWithViewPager. Must run after
     * inflateGiftsPanel, because until then every lookup here is null.
     */
    fun setupGiftsPager(adapter: LiveGiftPagerAdapter) {
        val pager = v_gifts_panel?.findViewById<ViewPager>(R.id.vp_gifts)
        tv_balance = v_gifts_panel?.findViewById<TextView>(R.id.tv_balance)
        pager?.offscreenPageLimit = 1
        pager?.adapter = adapter
        val tabLayout = v_gifts_panel?.findViewById<TabLayout>(R.id.tab_layout)
        tabLayout?.setupWithViewPager(pager)
    }

    fun scrollGuestList(position: Int) {
        presenter.scrollGuestList(position)
    }

    /**
     * False while the panel is not inflated or has no adapter.
     */
    fun hasGiftsPager(): Boolean {
        val pager = v_gifts_panel?.findViewById<ViewPager>(R.id.vp_gifts)
        return pager?.adapter != null
    }

    /**
     * Animates to the panel's measured height only when it is not already there.
     */
    fun slideGiftsPanelOut() {
        if (v_gifts_panel?.translationY != v_gifts_panel?.height?.toFloat()) {
            v_gifts_panel?.animate()?.translationY(v_gifts_panel?.height?.toFloat() ?: 0f)?.start()
        }
    }
    /**
     * Back closes an open gifts panel first. Otherwise it asks the presenter to end the room, the
     * same as finish().
     */
    override fun onBackPressed() {
        if (v_gifts_panel?.translationY ?: -1f == 0f) {
            slideGiftsPanelOut()
        } else {
            presenter.requestFinish()
        }
    }

    fun slideGiftsPanelIn() {
        v_gifts_panel?.animate()?.translationY(0f)?.start()
    }

    fun setBalanceText(format: String) {
        tv_balance?.text = format
    }

    fun loadScriptUrl() {
        val url = presenter.getScriptUrl()
        web_view_script?.loadUrl(url)
    }

    /**
     * Stored so later getIntent() calls see the newest intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    fun isGuestListFlagged(): Boolean {
        findViewById<RecyclerView>(R.id.table_view_guest_list).tag ?: return false
        return findViewById<RecyclerView>(R.id.table_view_guest_list).tag as Boolean
    }

    fun scrollGuestListWithOffset(position: Int, offset: Int) {
        (findViewById<RecyclerView>(R.id.table_view_guest_list).layoutManager as? LinearLayoutManager)?.b(position, offset)
    }

    /**
     * Horizontal distance of the c(position) view from the list's left edge in window coordinates.
     * Example: item x 250 and list x 30 give 220. Returns 0 when there is no linear layout manager
     * or no view.
     */
    fun getGuestViewOffset(position: Int): Int {
        return ((findViewById<RecyclerView>(R.id.table_view_guest_list).layoutManager as? LinearLayoutManager)?.c(position)?.let {
            val location = IntArray(2)
            it.getLocationInWindow(location)
            val listLocation = IntArray(2)
            findViewById<RecyclerView>(R.id.table_view_guest_list).getLocationInWindow(listLocation)
            return location[0] - listLocation[0]
        }) ?: 0
    }

    fun getGuestFirstCompletelyVisible(): Int {
        return (findViewById<RecyclerView>(R.id.table_view_guest_list).layoutManager as? LinearLayoutManager)?.n() ?: 0
    }

    /**
     * Closes an open gifts panel before showing the user info dialog, and keeps the dialog so
     * hideLiveUserInfo can dismiss it.
     */
    fun addUserInfoOrIgnore(liveToUserInfo: LiveToUserInfo) {
        if (v_gifts_panel?.translationY ?: -1f== 0f) {
            slideGiftsPanelOut()
        }
        liveUserInfoView = LiveUserInfoView.newInstance(liveToUserInfo)
        showDialogFragment(liveUserInfoView!!)
    }

    /**
     * A fixed message is logged only when AppUtils.isLogDisabled() is false. Then the invite goes
     * to the presenter.
     */
    fun sendMicInvite(liveUserInfoModel: LiveUserInfoModel) {
        if (!AppUtils.isLogDisabled()) {
            val str = "owner sentMicInviteCommandMessage"
            val maxLogSize = 4000
            for (start in 0 until str.length step maxLogSize) {
                Log.i("live", str.substring(start))
            }
        }
        presenter.sendMicInvite(liveUserInfoModel)
    }

    /**
     * Builds a full frame with Anko that starts transparent at 1.5x scale and grows into place. A
     * tap dismisses it.
     */
    fun showMicAnsweredView() {
        val view = UI {
            frameLayout {
                alpha = 0f
                scaleX = 1.5f
                scaleY = 1.5f
                onClick { dismissMicAnsweredView() }
            }
        }.view
        // The fixed id lets dismissMicAnsweredView and hasMicAnsweredView find this view.
        view.id = R.id.mic_answed_view_id
        frameLayoutOrNull()?.addView(view)
        view.animate().alpha(1f).scaleX(1f).scaleY(1f).start()
    }
    /**
     * Shows at most one quick exchange card at a time, because an existing card is found by its
     * id. The gifts panel is closed first.
     */
    fun showQuickExchange() {
        if (frameLayoutOrNull()?.findViewById<View>(R.id.id_live_quick_exchange) == null) {
            slideGiftsPanelOut()
            val ret = UI {
                frameLayout {
                    id = R.id.id_live_quick_exchange
                    // The card is 80% of the screen width and centred.
                    layoutParams = FrameLayout.LayoutParams((resources.displayMetrics.widthPixels * 0.8f).toInt(), p.a(context, 160)).apply {
                        gravity = Gravity.CENTER
                    }
                    u.a(this, -1)
                    o.b(this, p.a(context, 14))
                    alpha = 0f
                    scaleX = 1.5f
                    scaleY = 1.5f
                    textView {
                        textSize = 16f
                        u.a(this, ContextCompat.getColor(context, R.color.colorPrimary))
                        gravity = Gravity.CENTER
                        u.b(this, R.drawable.item_default_selector)
                        text = "是"
                        // The left button buys through the presenter and leaves the card open.
                        onClick { presenter.buyWithTickets() }
                    }.lparams(p.a(context, 80), p.a(context, 40)) {
                        gravity = Gravity.BOTTOM or Gravity.START
                    }
                    textView {
                        textSize = 16f
                        u.a(this, ContextCompat.getColor(context, R.color.colorPrimary))
                        gravity = Gravity.CENTER
                        u.b(this, R.drawable.item_default_selector)
                        text = "去充值"
                        // The right button closes the card and then opens charging.
                        onClick {
                            dismissQuickExchange()
                            presenter.charge()
                        }
                    }.lparams(p.a(context, 80), p.a(context, 40)) {
                        gravity = Gravity.BOTTOM or Gravity.END
                    }
                    textView {
                        textSize = 16f
                        text = "口粮不足,是否用粮票进行购买?"
                        u.a(this, ContextCompat.getColor(context, R.color.text_normal_color))
                    }
                    imageView {
                        u.a(this, R.drawable.ic_close_white_24dp)
                        setColorFilter(Color.BLACK)
                        onClick { dismissQuickExchange() }
                    }.lparams {
                        gravity = Gravity.TOP or Gravity.END
                    }
                }
            }.view
            addSubView(ret)
            ret.animate().alpha(1f).scaleX(1f).scaleY(1f).start()
        }
    }

    /**
     * Fades and shrinks the card, then removes it on end or on cancel, so an interrupted animation
     * still removes it. Does nothing when no card is shown.
     */
    fun dismissQuickExchange() {
        val view = findViewById<View>(R.id.id_live_quick_exchange)
        view?.animate()?.alpha(0f)?.scaleX(0f)?.scaleY(0f)?.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                frameLayoutOrNull()?.removeView(view)
            }
            override fun onAnimationCancel(animation: Animator) {
                frameLayoutOrNull()?.removeView(view)
            }
        })?.start()

    }
    /**
     * Same fade-and-remove pattern as dismissQuickExchange, for the mic answered view.
     */
    fun dismissMicAnsweredView() {
        val view = findViewById<View>(R.id.mic_answed_view_id)
        view?.animate()?.alpha(0f)?.scaleX(0f)?.scaleY(0f)?.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                frameLayoutOrNull()?.removeView(view)
            }
            override fun onAnimationCancel(animation: Animator) {
                frameLayoutOrNull()?.removeView(view)
            }
        })?.start()
    }

    fun hasMicAnsweredView(): Boolean {
        return findViewById<View>(R.id.mic_answed_view_id) != null
    }

    fun updateUserInfo(model: LiveUserInfoModel?) {
        presenter.updateUserInfo(model)
    }

    fun endMicLink() {
        presenter.endMicLink()
    }

    fun updateGuest(model: LiveUserInfoModel?) {
        presenter.updateGuest(model)
    }

    fun removeGuest(model: LiveUserInfoModel?) {
        presenter.removeGuest(model)
    }

    fun getGuestFirstVisible(): Int {
        return (findViewById<RecyclerView>(R.id.table_view_guest_list).layoutManager as LinearLayoutManager).m()
    }

    /**
     * Walks the visible guest rows from m() to o() and sets each matching guest's alpha to 0 when
     * silent and 1 otherwise. Each changed row is redrawn.
     */
    fun updateSpeakerVolume(speaker: IRtcEngineEventHandler.AudioVolumeInfo) {
        val guestAdapter = findViewById<RecyclerView>(R.id.table_view_guest_list).adapter as LiveGuestAdapter
        val layoutManager = findViewById<RecyclerView>(R.id.table_view_guest_list).layoutManager as LinearLayoutManager
        var startPosition = layoutManager.m()
        val lastPosition = layoutManager.o()
        val guestCount = guestAdapter.itemCount
        // A negative start, or a start past the adapter's item count, ends the loop before any
        // item is read.
        while (startPosition in 0..lastPosition) {
            if (startPosition < 0 || startPosition >= guestCount) {
                break
            }
            val item = guestAdapter.getList()[startPosition] as GuestModel
            // uid 0 stands for the local user, who only counts while linked
            if (item.uid == speaker.uid || (speaker.uid == 0 && item.uid == presenter.getCurrentUser()?.uid && item.link == 1)) {
                if (speaker.volume == 0) {
                    item.alpha = 0f
                    guestAdapter.notifyItemChanged(startPosition)
                } else {
                    item.alpha = 1f
                    guestAdapter.notifyItemChanged(startPosition)
                }
            }

            // Stops at lastPosition even when more items exist further on.
            if (startPosition == lastPosition) {
                break
            }
            startPosition += 1
        }
    }

    fun showMuteControl() {
        findViewById<ImageView>(R.id.iv_mute_control).visibility = View.VISIBLE

    }

    /**
     * Deselected before hiding, so the control does not show as selected when it reappears.
     */
    fun hideMuteControl() {
        deselectMuteControl()
        findViewById<ImageView>(R.id.iv_mute_control).visibility = View.GONE
    }

    fun selectMuteControl() {
        findViewById<ImageView>(R.id.iv_mute_control).isSelected = true
    }

    fun deselectMuteControl() {
        findViewById<ImageView>(R.id.iv_mute_control).isSelected = false
    }

    fun isMuteControlSelected(): Boolean {
        return findViewById<ImageView>(R.id.iv_mute_control).isSelected
    }

    fun showCommentLabel() {
        findViewById<TextView>(R.id.tv_comment_label).visibility = View.VISIBLE
    }

    fun hideCommentLabel() {
        findViewById<TextView>(R.id.tv_comment_label).visibility = View.GONE
    }

    fun startAvatarBreath() {
        findViewById<BreathAvatarView>(R.id.iv_owner_avatar_container).startPulse()
    }

    fun stopAvatarBreath() {
        findViewById<BreathAvatarView>(R.id.iv_owner_avatar_container).stopPulse()
    }

    fun hideInputContainer() {
        input_container_stub?.visibility = View.GONE
    }

    fun showInputContainer() {
        input_container_stub?.visibility = View.VISIBLE
    }
    fun setLastText(text: CharSequence) {
        lastText = text
    }

    fun getLastText(): CharSequence? {
        return lastText
    }
}
