package me.zennerel.live.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.viewpager.widget.ViewPager
import com.airbnb.lottie.LottieCompositionFactory
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.tabs.TabLayout
import io.agora.rtc.IRtcEngineEventHandler
import java.io.FileInputStream
import java.util.LinkedList
import jp.wasabeef.glide.transformations.BlurTransformation
import kotlin.math.max
import kotlinx.android.synthetic.main.live_activity.*
import kotlinx.android.synthetic.main.live_layout_countdown.*
import kotlinx.android.synthetic.main.live_layout_gift_broadcast.*
import kotlinx.android.synthetic.main.live_layout_gifts_panel.*
import kotlinx.android.synthetic.main.live_layout_guest_control.iv_upper_wheat
import kotlinx.android.synthetic.main.live_layout_owner_control.iv_unfold
import app.call.common.ChannelUtil
import me.zennerel.common.activity.WebViewActivity
import app.agora.AgoraEngineHolder
import app.download.CommonUtils
import me.zennerel.common.util.LevelResources
import app.download.PreferenceStore
import app.net.api.WebUrlConfig
import me.zennerel.common.widget.GiftAnimatorItemView
import app.imageurl.BaseActivity
import app.imageurl.ImageOptionsProvider
import app.util.setClickInterval
import app.util.dip
import app.util.orDefault
import app.util.layoutFullScreen
import androidx.fragment.app.DialogFragment
import app.live.core.scroll.ChatScrollListener
import app.live.core.scroll.LoadMoreScrollListener
import app.live.core.LiveCache
import app.live.core.MaterialEventSubscriber
import me.zennerel.live.R
import app.live.index.ChatMessageAdapter
import app.live.index.GiftGuestAdapter
import app.live.index.GiftPagerAdapter
import app.live.index.GuestAdapter
import app.live.index.LiveGuestAdapter
import live.dialog.BanwordInputDialog
import live.dialog.BillboardDialog
import live.dialog.ChatFragment
import live.dialog.ChatInputDialog
import me.zennerel.live.dialog.GiftInfoDialog
import live.dialog.LiveGuestDialog
import live.dialog.LiveLabelDialog
import live.dialog.LiveQuitDialog
import live.dialog.KickDurationDialog
import live.dialog.RecordDialog
import live.dialog.ShareDialog
import me.zennerel.live.model.LiveAirBorne
import me.zennerel.live.model.LiveGiftBroadcast
import app.live.widget.GamePopupMenu
import app.live.presenter.LiveRoomPresenter
import app.live.lottie.LottieFileImageProvider
import me.zennerel.live.widget.GiftAnimatorLayout
import me.zennerel.model.data.gift.GiftCombo
import me.zennerel.model.data.gift.GiftMode
import me.zennerel.model.data.gift.GiftStyle
import me.zennerel.model.data.live.LiveGuest
import me.zennerel.model.data.live.LivePKStart
import me.zennerel.model.data.live.LiveRedEnvelope

/**
 * Live room screen. It renders what LiveRoomPresenter decides and forwards user actions back to
 * it.
 */
class LiveActivity : BaseActivity(), ImageOptionsProvider {

    private var inputText: CharSequence? = null
    private var giftsPanel: View? = null
    private var balanceView: TextView? = null
    private var publicTipsBackground: GradientDrawable? = null
    private var levelBackground: GradientDrawable? = null
    private var isPaused = false
    private var ownerDialog: ChatInputDialog? = null
    private var guestDialog: LiveGuestDialog? = null
    private var billboardDialog: BillboardDialog? = null
    private var lightAvatarLevel = 0
    private var airborneLevel = 0
    private var ownerMenu: PopupWindow? = null
    /**
     * Cached popup position. It stays zero until calculateMenuLocation fills it.
     */
    private val menuLocation = IntArray(2)
    private var muteControl: View? = null
    private var dynamicGiftListener: AnimatorListenerAdapter? = null
    private var fullScreenListener: AnimatorListenerAdapter? = null
    private var comboFlashListener: AnimatorListenerAdapter? = null
    private var isBalanceDialogShowing = false
    private var touchStartX = 0
    lateinit var presenter: LiveRoomPresenter

    /**
     * The same drawable serves as placeholder, error and fallback. The fallback is used when the
     * URL is null.
     */
    private val backgroundOptions: RequestOptions = RequestOptions().placeholder(R.drawable.live_create_bg_dark)
            .error(R.drawable.live_create_bg_dark)
            .fallback(R.drawable.live_create_bg_dark)
    private val giftOptions: RequestOptions = RequestOptions().placeholder(R.drawable.gift_place_holder)
            .error(R.drawable.gift_place_holder)
            .fallback(R.drawable.gift_place_holder)
            .skipMemoryCache(true)

    /**
     * The lazy property is not synchronized, so it must only be read on the main thread.
     */
    val gameMenu: GamePopupMenu by lazy(LazyThreadSafetyMode.NONE) {
        GamePopupMenu.create(this)
                .setDiceClick { presenter.playDice() }
                .setFingerGuessClick { presenter.playGuess() }
                .setLanternClick { presenter.playDraw() }
                .setDiceThreeClick { presenter.playSpin() }
    }
    /**
     * Pending airborne tips shown one at a time.
     */
    private val airborneQueue = LinkedList<LiveAirBorne>()
    /**
     * Starting value of the on-screen countdown.
     */
    private var countdown = 3
    /**
     * Pending gift broadcasts shown one at a time.
     */
    private val broadcastQueue = LinkedList<LiveGiftBroadcast>()

    private fun showDialog(dialog: DialogFragment?) = addFragment(dialog)

    private fun showDialog(dialog: DialogFragment?, tag: String) = addFragment(dialog, tag)

    fun showQuitDialog() {
        val dialog = LiveQuitDialog.create()
        dialog.own = presenter.isOwner
        dialog.quitClick = {
            presenter.exitLive(true)
        }
        dialog.minimumClick = {
            presenter.minimizeLive()
        }
        showDialog(dialog, "dialog_quit")
    }

    fun getBanWords(): ArrayList<String> {
        return presenter.banWords()
    }

    /**
     * Returns 0 when the layout manager is not linear. findFirstCompletelyVisibleItemPosition
     * itself returns NO_POSITION (-1) when no item is fully visible.
     */
    fun firstCompletelyVisibleGuestPosition(): Int {
        val layoutManager = table_view_guest_list.layoutManager
        var firstVisibleItemPosition = 0
        if (layoutManager is LinearLayoutManager) {
            firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
        }
        return firstVisibleItemPosition
    }

    fun currentInputText(): CharSequence? = inputText

    fun getGuests(): ArrayList<LiveGuest> {
        return presenter.guests()
    }

    fun isLoadingMoreGuests(): Boolean {
        // The guest list tag is true while more guests are loading. It is set by the scroll
        // listener and reset by resetGuestLoading.
        return if (table_view_guest_list.tag == null) {
            false
        } else {
            table_view_guest_list.tag as Boolean
        }
    }

    fun likeOwner() {
        presenter.likeOwner()
    }

    fun hideCommentLabel() {
        tv_comment_label?.visibility = View.GONE
    }

    fun hideGiftPanel() {
        // Touch interception is switched off even when the panel is already hidden.
        view_movable.setIsIntercept(false)
        // Already hidden when pushed down by its own height. Returning here keeps the
        // all-microphone selection as it is.
        if (giftsPanel?.translationY == giftsPanel?.height?.toFloat()) return
        setAllMicrophoneSelected(false)
        giftsPanel?.animate()?.translationY(giftsPanel?.height?.toFloat() ?: 0f)?.start()
    }

    fun hideGuard() {
        fl_guard.visibility = View.GONE
    }

    fun hideLikeOwner() {
        iv_like_owner.visibility = View.GONE
    }

    fun clearPauseNotice() {
        tv_live_puse_notice.text = null
    }

    fun hideMuteControl() {
        unselectMuteControl()
        muteControl?.visibility = View.GONE
    }

    fun hideTimeRedEnvelope() {
        fl_time_red_envelope.visibility = View.GONE
    }

    fun hideUpperWheat() {
        iv_upper_wheat?.visibility = View.GONE
    }

    fun setupGuestControl() {
        findViewById<ViewStub>(R.id.stub_guest_control).inflate()
        muteControl = findViewById(R.id.iv_mute_control)
        val screenHeight = resources.displayMetrics.heightPixels
        // This listener is never removed, so the periscope size and margin are recomputed after
        // every layout pass. Height is half the screen. The bottom margin is the distance from the
        // top of v_bottom_control to the screen bottom.
        v_bottom_control.viewTreeObserver
                .addOnGlobalLayoutListener {
                    val location = IntArray(2)
                    v_bottom_control.getLocationInWindow(location)
                    val marginBottom = screenHeight - location[1]
                    val layoutParams = v_periscope.layoutParams
                    layoutParams.height = screenHeight / 2
                    if (layoutParams is FrameLayout.LayoutParams) {
                        layoutParams.setMargins(0, 0, 0, marginBottom)
                    }
                    v_periscope.layoutParams = layoutParams
                }
    }

    fun setupOwnerControl() {
        findViewById<ViewStub>(R.id.stub_owner_control).inflate()
        muteControl = findViewById(R.id.iv_mute_control)
        // One-shot listener. It is removed on the first pre-draw, and returning false skips that
        // frame so the new periscope size applies before anything is drawn.
        v_bottom_control.viewTreeObserver
                .addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        v_bottom_control.viewTreeObserver.removeOnPreDrawListener(this)
                        //获取v_bottom_control 的坐标位置，计算v_periscope高度
                        val location = IntArray(2)
                        v_bottom_control.getLocationInWindow(location)
                        // Below API 21 the navigation bar height is subtracted from heightPixels
                        // before the bottom margin is measured.
                        val screenHeight = if (Build.VERSION.SDK_INT < 21)
                            resources.displayMetrics.heightPixels - CommonUtils.getNavigationBarHeight(this@LiveActivity)
                        else
                            resources.displayMetrics.heightPixels
                        val marginBottom = screenHeight - location[1]
                        val layoutParams = v_periscope.layoutParams
                        // screenHeight - marginBottom is the top of v_bottom_control, so the
                        // periscope ends 150dp above it. Worked example: top at 1700px, density 3
                        // gives 1700 - 450 = 1250px.
                        layoutParams.height = screenHeight - marginBottom - dip(150)
                        if (layoutParams is FrameLayout.LayoutParams) {
                            layoutParams.setMargins(0, 0, 0, marginBottom)
                        }
                        v_periscope.layoutParams = layoutParams
                        return false
                    }
                })
    }

    fun setupBackgroundSwipe() {
        iv_live_background.setOnTouchListener { _, event ->
            val x = event.x.toInt()
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchStartX = x
                }
                MotionEvent.ACTION_UP -> {
                    // On release the view snaps to one of two places. If its left edge is under
                    // two thirds of the screen width it returns to 0; otherwise it goes fully off
                    // the right edge.
                    if (view_movable.x < resources.displayMetrics.widthPixels * 2 / 3) {
                        view_movable.translationX = 0f
                    } else {
                        view_movable.translationX = resources.displayMetrics.widthPixels.toFloat()
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    // Only leftward drags are followed, and only while the view is shifted right.
                    // Worked example: width 1080, drag -300 puts it at 780.
                    val leftValue = x - touchStartX
                    if (leftValue < 0 && view_movable.x > 0) {
                        view_movable.translationX = (leftValue + resources.displayMetrics.widthPixels).toFloat()
                    }
                }
            }
            // Returning true consumes every event, so this view keeps receiving the MOVE and UP
            // events after DOWN.
            true
        }
    }

    fun loadLevelConfig() {
        // Default thresholds apply when no value is stored: 5 for airborne level styling and 33
        // for avatar hearts.
        airborneLevel = PreferenceStore.getInt(this, "liveAirborneLevel", 5)
        lightAvatarLevel = PreferenceStore.getInt(this, "liveLightAvatarLevel", 33)
    }

    /**
     * Share is hidden outside the krypton channel. A saved draft message is put back into the
     * input.
     */
    fun initViews() {
        if (!ChannelUtil.isKryptonChannel()) {
            iv_live_share.visibility = View.GONE
        }
        MaterialEventSubscriber.liveHint?.let {
            tv_input?.text = it
        }
        findViewById<ViewStub>(R.id.stub_live_gifts).inflate()
        giftsPanel = findViewById(R.id.v_gifts_panel)
        // The gift panel starts parked below the screen by the gifts_panel_height dimension.
        // translationY 0 means fully open.
        giftsPanel?.translationY = resources.getDimensionPixelSize(R.dimen.gifts_panel_height).toFloat()
        tv_all_microphone.setOnClickListener {
            presenter.toggleAllMicrophone()
        }
        // When an animation ends, the Lottie view is switched to empty.json, paused and hidden,
        // then giftAnimatorLayout.removeView() is called. The combo/flash listener below does the
        // same reset but does not call removeView.
        dynamicGiftListener = object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                lav_dynamic_gift?.cancelAnimation()
                lav_dynamic_gift?.setAnimation("empty.json")
                lav_dynamic_gift?.pauseAnimation()
                lav_dynamic_gift?.visibility = View.GONE
                giftAnimatorLayout?.removeView()
            }
        }
        fullScreenListener = object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                lav_full_screen?.cancelAnimation()
                lav_full_screen?.setAnimation("empty.json")
                lav_full_screen?.pauseAnimation()
                lav_full_screen?.visibility = View.GONE
                giftAnimatorLayout?.removeView()
            }
        }
        comboFlashListener = object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                lav_combo_flash_effect?.cancelAnimation()
                lav_combo_flash_effect?.setAnimation("empty.json")
                lav_combo_flash_effect?.pauseAnimation()
                lav_combo_flash_effect?.visibility = View.GONE
            }
        }
        giftAnimatorLayout.setGiftAnimItemClickListener(object : GiftAnimatorLayout.OnGiftAnimItemClickListener {
            override fun onItemClick(userId: Int) {
                presenter.onGiftSenderClick(userId)
            }
        })
        giftAnimatorLayout.setDynamicEffectPlayer(object : GiftAnimatorItemView.EffectPlayer {
            override fun playFullScreenEffect(giftId: Int, combo: String?) {
                val gift = presenter.giftMaterial(giftId)
                // Both an image folder and a json path are required. For dynamic and full-screen
                // effects a missing material still calls removeOneView, so the gift item does not
                // wait for an animation that never plays.
                if (gift?.imagePath == null || gift.imagePath.isNullOrEmpty() || gift.jsonPath == null || gift.jsonPath.isNullOrEmpty()) {
                    giftAnimatorLayout?.removeOneView()
                    return
                }
                lav_full_screen?.visibility = View.VISIBLE
                // The asset delegate must be set before the composition plays so Lottie resolves
                // images from gift.imagePath. The play steps run only in the success listener.
                lav_full_screen?.setImageAssetDelegate(LottieFileImageProvider(gift.imagePath!!))
                LottieCompositionFactory.fromJsonInputStream(FileInputStream(gift.jsonPath), gift.jsonPath).addListener {
                    lav_full_screen?.speed = 1.0f
                    lav_full_screen?.addAnimatorListener(fullScreenListener)
                    lav_full_screen?.setComposition(it)
                    lav_full_screen?.playAnimation()
                }
            }

            override fun playDynamicEffect(giftId: Int, combo: String?) {
                val gift = presenter.giftMaterial(giftId)
                if (gift?.imagePath == null || gift.imagePath.isNullOrEmpty() || gift.jsonPath == null || gift.jsonPath.isNullOrEmpty()) {
                    giftAnimatorLayout?.removeOneView()
                    return
                }
                lav_dynamic_gift?.visibility = View.VISIBLE
                lav_dynamic_gift?.setImageAssetDelegate(LottieFileImageProvider(gift.imagePath!!))
                LottieCompositionFactory.fromJsonInputStream(FileInputStream(gift.jsonPath), gift.jsonPath).addListener {
                    lav_dynamic_gift?.speed = 1.0f
                    lav_dynamic_gift?.addAnimatorListener(dynamicGiftListener)
                    lav_dynamic_gift?.setComposition(it)
                    lav_dynamic_gift?.playAnimation()
                }
            }

            override fun onDynamicComboComplete(giftId: Int, counts: String?) {
                // Combo and flash ignore giftId and load fixed effect ids from LiveCache. Both
                // share lav_combo_flash_effect, so a new one replaces any running one. Neither
                // calls giftAnimatorLayout on missing material.
                val gift = presenter.giftMaterial(LiveCache.dynamicEffectGiftId)
                if (gift?.imagePath == null || gift.imagePath.isNullOrEmpty() || gift.jsonPath == null || gift.jsonPath.isNullOrEmpty()) {
                    return
                }
                lav_combo_flash_effect?.visibility = View.VISIBLE
                lav_combo_flash_effect?.setImageAssetDelegate(LottieFileImageProvider(gift.imagePath!!))
                LottieCompositionFactory.fromJsonInputStream(FileInputStream(gift.jsonPath), gift.jsonPath).addListener {
                    lav_combo_flash_effect?.speed = 1.0f
                    lav_combo_flash_effect?.addAnimatorListener(comboFlashListener)
                    lav_combo_flash_effect?.setComposition(it)
                    lav_combo_flash_effect?.playAnimation()
                }
            }

            override fun onFullScreenComboComplete(giftId: Int, counts: String?) {
                val gift = presenter.giftMaterial(LiveCache.fullscreenEffectGiftId)
                if (gift?.imagePath == null || gift.imagePath.isNullOrEmpty() || gift.jsonPath == null || gift.jsonPath.isNullOrEmpty()) {
                    return
                }
                lav_combo_flash_effect?.visibility = View.VISIBLE
                lav_combo_flash_effect?.setImageAssetDelegate(LottieFileImageProvider(gift.imagePath!!))
                LottieCompositionFactory.fromJsonInputStream(FileInputStream(gift.jsonPath), gift.jsonPath).addListener {
                    lav_combo_flash_effect?.speed = 1.0f
                    lav_combo_flash_effect?.addAnimatorListener(comboFlashListener)
                    lav_combo_flash_effect?.setComposition(it)
                    lav_combo_flash_effect?.playAnimation()
                }
            }

            override fun showGiftAtPosition(x: Int, y: Int, type: Int, mode: Int, imageUrl: String?, selfUrl: String?) {
                val location = floatArrayOf(x.toFloat(), y.toFloat())
                // type 1 plays in the first container, anything else in the second
                if (type == 1) {
                    if (mode == GiftMode.SELF.ordinal) {
                        static_gift_effect_container1?.showEffect(location, imageUrl, selfUrl)
                    } else {
                        static_gift_effect_container1?.showEffect(location, imageUrl)
                    }
                } else {
                    if (mode == GiftMode.SELF.ordinal) {
                        static_gift_effect_container2?.showEffect(location, imageUrl, selfUrl)
                    } else {
                        static_gift_effect_container2?.showEffect(location, imageUrl)
                    }
                }
            }
        })
    }

    fun isTimeRedEnvelopeVisible() = fl_time_red_envelope.visibility == View.VISIBLE

    fun resetGuestLoading() {
        table_view_guest_list.tag = false
    }

    fun reload() {
        presenter.reload()
    }

    fun clearGiftAnimations() {
        giftAnimatorLayout.clearAnimations()
    }

    /**
     * The chat list is four fifths of the screen width and two thirds of that tall. Worked
     * example: 1080 wide gives 864 by 576.
     */
    fun initPublicTips() {
        val layoutParams = table_view_chat.layoutParams
        layoutParams.width = resources.displayMetrics.widthPixels * 4 / 5
        layoutParams.height = layoutParams.width * 2 / 3
        table_view_chat.layoutParams = layoutParams

        // The tips bar starts invisible. The two GradientDrawables kept here are recoloured for
        // every tip.
        ll_public_tips.alpha = 0f
        publicTipsBackground = ContextCompat.getDrawable(this, R.drawable.live_airboard_bg) as GradientDrawable?
        levelBackground = ContextCompat.getDrawable(this, R.drawable.live_airboard_level_bg) as GradientDrawable?
        ll_airboard_level.background = levelBackground
        ll_public_tips.background = publicTipsBackground
    }

    fun resetMovableView() {
        if (view_movable.translationY == 0f) {
            return
        }
        // view_movable.animate() returns the same ViewPropertyAnimator on every call, so this
        // listener stays attached and also fires after later raiseMovableView animations. The
        // translationY check stops those from scrolling the chat.
        view_movable.animate().translationY(0f).setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // Scroll only when the view has come to rest at 0. An animation that was cut short
                // or replaced by a raise ends elsewhere.
                if (view_movable.translationY == 0f) {
                    scrollChatTo(presenter.lastMessagePosition())
                }
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        }).start()
    }

    fun setupOwnerCover() {
        v_cover.setClickInterval {
            // translationY 0 means the gift panel is open. A missing panel maps to -1, so it is
            // never treated as open.
            if ((giftsPanel?.translationY ?: -1f) == 0F) {
                hideGiftPanel()
            } else {
                presenter.onCoverClick()
            }
        }
    }

    override fun click(view: View?) {
        when (view?.id) {
            R.id.tv_input -> {
                showChatInput()
            }
            R.id.v_quit_room -> {
                showQuitDialog()
            }
            R.id.iv_live_share -> {
                presenter.share()
            }
            R.id.iv_owner_avatar_container -> {
                presenter.showOwnerCard()
            }
            R.id.iv_like_owner -> {
                presenter.likeOwner()
            }
            R.id.iv_mute_control -> {
                presenter.toggleMute()
            }
            R.id.v_guest_send_gift, R.id.v_owner_send_gift -> {
                presenter.showGiftPanel()
            }
            R.id.v_charge -> {
                presenter.recharge()
            }
            R.id.ll_billboard -> {
                presenter.showBillboard()
            }
            R.id.fl_guard -> {
                presenter.showGuard()
            }
            R.id.tv_comment_label -> {
                presenter.onCommentLabelClick()
            }
            R.id.ll_ranking_list -> {
                presenter.showRankingList()
            }
            R.id.iv_unfold -> {
                showOwnerMenu()
            }
            R.id.iv_upper_wheat -> {
                presenter.applyMic()
            }
            R.id.iv_game -> {
                gameMenu.show(ll_input)
            }
            R.id.fl_time_red_envelope -> {
                openTimeRedEnvelope()
            }
        }
    }

    fun setupGuestCover() {
        v_cover.setClickInterval {
            if ((giftsPanel?.translationY ?: -1f) == 0F) {
                hideGiftPanel()
            }
        }
    }

    /**
     * One-shot layout listener. It puts the quit button's top 3dp above avatar_space. Worked
     * example: avatar top 120px, density 3 gives 120 - 9 = 111.
     */
    fun alignQuitButton() {
        avatar_space.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                avatar_space.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val location = IntArray(2)
                avatar_space.getLocationInWindow(location)
                // Below API 21 the window y includes the navigation bar height, which is
                // subtracted here.
                if (Build.VERSION.SDK_INT < 21) {
                    location[1] -= CommonUtils.getNavigationBarHeight(this@LiveActivity)
                }
                val lp = v_quit_room.layoutParams as FrameLayout.LayoutParams
                val quitMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3F, resources.displayMetrics).toInt()
                lp.topMargin = location[1] - quitMargin
                v_quit_room.layoutParams = lp
            }
        })
    }

    fun share() {
        presenter.share()
    }

    /**
     * Emptying the queues means pending animation-end callbacks find nothing more to show. The
     * Lottie views are paused and cancelled so no effect keeps running after finish.
     */
    override fun finish() {
        super.finish()
        airborneQueue.clear()
        broadcastQueue.clear()
        lav_dynamic_gift.pauseAnimation()
        lav_dynamic_gift.cancelAnimation()
        lav_full_screen.pauseAnimation()
        lav_full_screen.cancelAnimation()
        lav_combo_flash_effect.pauseAnimation()
        lav_combo_flash_effect.cancelAnimation()
        giftAnimatorLayout?.clearAnimations()
    }

    private fun showNextAirborne() {
        // ll_public_tips.tag is the busy flag. slideInPublicTips sets it and fadeOutPublicTips
        // clears it, so queued tips play one at a time. Each fade end pulls the next one.
        if (ll_public_tips.tag == true) return
        if (airborneQueue.isEmpty()) return
        val airBorne = airborneQueue.poll()
        airBorne?.let {
            ll_public_tips.alpha = 1f
            tv_public_tips.text = it.content
            val level = it.user?.level
            // displayDuration is the fade-out length after the slide and spring. Styled tips fade
            // over 5s and plain tips over 2s.
            var displayDuration = 5000L
            // 守护动效
            if (it.user?.isGuard == true) {
                val color = ContextCompat.getColor(this, R.color.live_airboard_guard)
                tv_public_tips.setTextColor(0xFFFFFFFF.toInt())
                tv_guard_tips.visibility = View.VISIBLE
                publicTipsBackground?.setColor(LevelResources.tipsBackgroundColor(color))
                ll_airboard_level.visibility = View.GONE
            } else if (level?.krypton != null && level.voice != null && max(level.krypton?.level.orDefault(), level.voice?.level.orDefault()) >= airborneLevel) {
                // 等级动效
                val currentLevel: Int
                val color: Int
                val icon: Int
                if (level.krypton?.level.orDefault() >= level.voice?.level.orDefault()) {
                    currentLevel = level.krypton?.level.orDefault()
                    color = ContextCompat.getColor(this, LevelResources.kryptonColorRes(currentLevel))
                    icon = LevelResources.kryptonIcon(currentLevel, false)
                } else {
                    currentLevel = level.voice?.level.orDefault()
                    color = ContextCompat.getColor(this, LevelResources.voiceColorRes(currentLevel))
                    icon = LevelResources.voiceIcon(currentLevel, false)
                }
                iv_airboard_level.setImageResource(icon)
                iv_airboard_level.visibility = View.VISIBLE
                tv_airboard_level.text = currentLevel.toString()
                tv_public_tips.setTextColor(0xFFFFFFFF.toInt())
                // Below 64, the shared levelBackground is tinted and put back on
                // ll_airboard_level, undoing a high-level resource set by an earlier tip. From 64
                // up, a fixed resource replaces it.
                if (currentLevel < 64) {
                    ll_airboard_level.background = levelBackground
                    levelBackground?.setColor(color)
                    publicTipsBackground?.setColor(LevelResources.tipsBackgroundColor(color))
                } else {
                    ll_airboard_level.setBackgroundResource(LevelResources.highLevelBackground(currentLevel))
                    val airboardLevel64 = ContextCompat.getColor(this, R.color.live_airboard_level_64)
                    publicTipsBackground?.setColor(LevelResources.tipsBackgroundColor(airboardLevel64))
                }
                ll_airboard_level.visibility = View.VISIBLE
                tv_guard_tips.visibility = View.GONE
            } else if (it.user?.isFresh == true) {
                val freshColor = ContextCompat.getColor(this, R.color.live_airboard_fresh)
                iv_airboard_level.setImageResource(R.drawable.live_fresh)
                tv_airboard_level.setText(R.string.live_fresh)
                tv_public_tips.setTextColor(0xFFFFFFFF.toInt())
                ll_airboard_level.background = levelBackground
                levelBackground?.setColor(freshColor)
                publicTipsBackground?.setColor(LevelResources.tipsBackgroundColor(freshColor))
                ll_airboard_level.visibility = View.VISIBLE
                tv_guard_tips.visibility = View.GONE
            } else {
                tv_public_tips.setTextColor(Color.parseColor("#f6ad5f"))
                publicTipsBackground?.setColor(0x00000000)
                ll_airboard_level.visibility = View.GONE
                tv_guard_tips.visibility = View.GONE
                displayDuration = 2000L
            }
            slideInPublicTips(displayDuration, true)
        }
    }

    fun showInsufficientBalanceDialog() {
        // Guards against stacking a second dialog. The flag is set after show() and cleared by the
        // dismiss listener.
        if (isBalanceDialogShowing) return
        hideGiftPanel()
        AlertDialog.Builder(this)
                .setMessage("口粮不足，是否用粮票进行购买?")
                .setCancelable(true)
                .setPositiveButton("是") { _, _ ->
                    presenter.buyWithTickets()
                }
                .setNegativeButton("去充值") { _, _ ->
                    presenter.recharge()
                }.setOnDismissListener {
                    isBalanceDialogShowing = false
                }
                .create()
                .show()
        isBalanceDialogShowing = true
    }

    fun updateAllMicrophoneVisibility(micCount: Int) {
        // The all-microphone toggle is shown only when more than one mic is present.
        if (micCount > 1) {
            tv_all_microphone.visibility = View.VISIBLE
        } else {
            tv_all_microphone.visibility = View.GONE
        }
    }

    fun showBanwordInputDialog() {
        showDialog(BanwordInputDialog.newInstance())
    }

    fun atUser(userId: String?) {
        presenter.atUser(userId)
    }

    fun showCommentLabel() {
        tv_comment_label?.visibility = View.VISIBLE
    }

    fun followUser(userId: String?) {
        presenter.followUser(userId)
    }

    fun dismissBillboardAndShowGiftPanel() {
        billboardDialog?.dismissAllowingStateLoss()
        presenter.showGiftPanel()
    }

    fun setGuestNumber(numberFormat: String) {
        tv_guest_number.text = numberFormat
    }

    fun showGiftPanel() {
        // Interception is switched on before the panel slides up. The presenter is told only after
        // the slide ends.
        view_movable.setIsIntercept(true)
        giftsPanel?.animate()?.translationY(0f)?.withEndAction {
            presenter.onGiftPanelShown()
        }?.start()
    }

    fun setOwnerAvatar(url: String?) {
        val circleImageView = iv_owner_avatar_container.circleImageView
        if (circleImageView != null) {
            Glide.with(this)
                    .load(avatarUrl(url, 30, this))
                    .apply(createOptions())
                    .into(circleImageView)
        }
    }

    fun showChatInput() {
        // The inline input bar is hidden while the chat dialog is up. showInputBar restores it.
        ll_input.visibility = View.GONE
        ownerDialog = ChatInputDialog.newInstance()
        showDialog(ownerDialog)
    }

    fun setOwnerName(name: String?) {
        tv_owner_name.text = name
    }

    fun showLikeOwner() {
        iv_like_owner.visibility = View.VISIBLE
    }

    fun setRedEnvelopeTime(time: String) {
        tv_time_red_envelope.text = time
    }

    fun showNetworkErrorNotice() {
        tv_live_puse_notice.text = "当前网络不太好,请检查网络~"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Back closes the open gift panel first, then the game menu. Otherwise it minimizes the
        // live room; it never finishes the activity directly.
        if ((giftsPanel?.translationY ?: -1f) == 0F) {
            hideGiftPanel()
        } else if (gameMenu.isShowing()) {
            gameMenu.dismiss()
        } else {
            presenter.minimizeLive()
        }
    }

    /**
     * Views are set up and level thresholds loaded before the presenter is built, because the
     * presenter drives those views. It gets true unless the intent says the room came from the
     * background.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layoutFullScreen(android.R.color.transparent)
        setContentView(R.layout.live_activity)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        initViews()
        loadLevelConfig()
        presenter = LiveRoomPresenter(this, !intent.getBooleanExtra("isFromBackground", false))
        setupBackgroundSwipe()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    /**
     * Replaces the stored intent so later getIntent calls see the newest extras.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onPause() {
        // While paused, airborne tips, gift broadcasts and hearts are dropped rather than queued.
        super.onPause()
        isPaused = true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        presenter.onRequestPermissionsResult(this, "access_live_room", requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before the presenter and the Agora engine resume, so events from the
        // restarted room are accepted.
        isPaused = false
        presenter.onResume()
        AgoraEngineHolder.resumeEngine()
        resetMovableView()
    }

    fun showPauseNotice() {
        tv_live_puse_notice.text = "声优离开一下,一会回来~"
    }

    fun showBackgroundReviewDialog() {
        val dialog = AlertDialog.Builder(this)
                .setMessage("你新上传的背景图可能存在违规内容，需等待工作人员审核")
                .setNegativeButton("确认", null)
                .create()
        dialog.window?.attributes = dialog.window?.attributes?.apply { width = WindowManager.LayoutParams.MATCH_PARENT }
        dialog.show()
    }

    fun showMuteControl() {
        muteControl?.visibility = View.VISIBLE
    }

    fun setBackgroundTag(tag: String?) {
        v_cover.tag = tag
    }

    fun setLiveBackground(bgUrl: String?) {
        // Glide rejects loads started for a destroyed activity, so the load is skipped once the
        // activity is gone.
        if (isAlive(this)) {
            val requestBuilder: RequestBuilder<Drawable> = Glide.with(this)
                    .load(bgUrl)
                    .apply(backgroundOptions)
            requestBuilder.transition(DrawableTransitionOptions().crossFade())
            requestBuilder.into(iv_live_background)
        }
    }

    fun setReceiveGiftAvatarAdapter(adapter: GiftGuestAdapter) {
        val avatarList = giftsPanel?.findViewById<RecyclerView>(R.id.rcv_receive_gift_avatar)
        val manager = LinearLayoutManager(this)
        manager.orientation = RecyclerView.HORIZONTAL
        avatarList?.layoutManager = manager
        avatarList?.adapter = adapter
    }

    fun setupGuestAvatarListView(adapter: GuestAdapter?) {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = RecyclerView.HORIZONTAL
        table_view_guest_list.setHasFixedSize(true)
        table_view_guest_list.layoutManager = layoutManager
        table_view_guest_list.adapter = adapter
        (table_view_guest_list.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
        table_view_guest_list.addOnScrollListener(LoadMoreScrollListener {
            if (adapter != null && adapter.hasMore) {
                table_view_guest_list.tag = true
                presenter.loadMoreGuests()
            } else {
                table_view_guest_list.tag = false
            }
        })
    }

    fun setupLinkGuestAvatarListView(adapter: LiveGuestAdapter?) {
        val layoutManager = GridLayoutManager(this, 4)
        table_view_link_guest_list.layoutManager = layoutManager
        table_view_link_guest_list.adapter = adapter
        (table_view_link_guest_list.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
    }

    fun setupTableViewChat(adapter: ChatMessageAdapter?) {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = RecyclerView.VERTICAL
        // Stacks messages from the bottom so the newest stays in view.
        layoutManager.stackFromEnd = true
        table_view_chat.setHasFixedSize(true)
        table_view_chat.layoutManager = layoutManager
        table_view_chat.adapter = adapter
        table_view_chat.addOnScrollListener(ChatScrollListener())
    }

    fun startOwnerBreathing() {
        iv_owner_avatar_container?.startBreathing()
    }

    fun showInputBar() {
        ll_input?.visibility = View.VISIBLE
    }

    /**
     * Returns an empty string when no tag is set. setBlurBackground treats that as no background
     * chosen.
     */
    fun getBackgroundTag(): String = v_cover.tag?.toString() ?: ""

    fun showUpperWheat() {
        iv_upper_wheat?.visibility = View.VISIBLE
    }

    fun selectMuteControl() {
        muteControl?.isSelected = true
    }

    /**
     * fl_gift_broadcast.tag is the busy flag for broadcasts. It is set just before the slide
     * starts and cleared when it ends, and the end also pulls the next queued item.
     */
    fun showNextGiftBroadcast() {
        if (fl_gift_broadcast?.tag == true) return
        val broadcast = broadcastQueue.poll()
        broadcast?.let {
            // The stub is inflated on the first broadcast only. Worked example for its position:
            // 1920 high and 1080 wide gives 1920 - 1080*8/15 = 1344, minus 152dp (456px at density
            // 3) = 888.
            if (fl_gift_broadcast == null) {
                findViewById<ViewStub>(R.id.stub_live_gift_broadcast).inflate()
                val heightPixels = resources.displayMetrics.heightPixels
                val widthPixels = resources.displayMetrics.widthPixels
                val giftBroadcastLayoutHeight = heightPixels - widthPixels * 8 / 15
                fl_gift_broadcast.y = giftBroadcastLayoutHeight.toFloat() - dip(152).toFloat()
            }
            tv_broadcast_content.text = broadcast.content
            Glide.with(this).load(broadcast.imageUrl).apply(giftOptions).into(iv_broadcast_gift_avatar)
            fl_gift_broadcast.setOnClickListener {
                presenter.enterLive(broadcast.liveId)
            }
            fl_gift_broadcast.viewTreeObserver
                    .addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            fl_gift_broadcast.viewTreeObserver.removeOnPreDrawListener(this)
                            val range1 = resources.displayMetrics.widthPixels.toFloat()
                            val range2 = (-fl_gift_broadcast.width.toFloat())
                            val animator = ObjectAnimator.ofFloat(fl_gift_broadcast, View.TRANSLATION_X, range1, range2)
                            animator.duration = 8 * 1000
                            animator.addListener(object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    super.onAnimationEnd(animation)
                                    fl_gift_broadcast?.tag = false
                                    showNextGiftBroadcast()
                                }
                            })
                            fl_gift_broadcast?.tag = true
                            animator.start()
                            // Returning false skips this frame, so the banner is not drawn once at
                            // its old position before the animator moves it.
                            return false
                        }
                    })
        }
    }

    fun unselectMuteControl() {
        muteControl?.isSelected = false
    }

    fun reconnect() {
        presenter.reconnect(true)
    }

    fun dismissBillboardDialog() {
        billboardDialog?.dismissAllowingStateLoss()
    }

    fun openTimeRedEnvelope() {
        presenter.onTimeRedEnvelopeClick()
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("url", WebUrlConfig.redEnvelopeUrl())
        startActivity(intent)
    }

    fun dismissGuestDialog() {
        guestDialog?.dismiss()
    }

    /**
     * A new PopupWindow is built on each open. Focusable plus outside-touchable with a background
     * lets a tap outside dismiss it, and iv_unfold's selected state follows the menu.
     */
    fun showOwnerMenu() {
        iv_unfold?.isSelected = true
        val menu = LayoutInflater.from(this).inflate(R.layout.live_layout_owner_menu, null)
        menu.findViewById<TextView>(R.id.tv_change_bg).setOnClickListener {
            ownerMenu?.dismiss()
            presenter.changeBackground()
        }
        menu.findViewById<TextView>(R.id.tv_blocked_keyword).setOnClickListener {
            ownerMenu?.dismiss()
            presenter.showBlockedKeywords(false)
        }
        ownerMenu = PopupWindow(menu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        ownerMenu?.isFocusable = true
        ownerMenu?.isOutsideTouchable = true
        ownerMenu?.animationStyle = android.R.style.Animation_Dialog
        ownerMenu?.setBackgroundDrawable(resources.getDrawable(R.drawable.live_owner_menu_bg))
        ownerMenu?.setOnDismissListener {
            iv_unfold?.isSelected = false
        }

        val anchorView = findViewById<View>(R.id.v_bottom_control)
        calculateMenuLocation(anchorView, menu)
        ownerMenu?.showAtLocation(anchorView, Gravity.START or Gravity.TOP, menuLocation[0], menuLocation[1])
    }

    fun dismissChatInput() {
        ownerDialog?.dismiss()
    }

    private fun fadeOutPublicTips(duration: Long, showNext: Boolean) {
        val alphaAnimation = ObjectAnimator.ofFloat(ll_public_tips, View.ALPHA, 1f, 0f)
        alphaAnimation.duration = duration
        alphaAnimation.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                // The busy tag is cleared before continuing, or showNextAirborne would return at
                // once.
                ll_public_tips.tag = false
                if (showNext) {
                    showNextAirborne()
                }
            }
        })
        alphaAnimation.start()
    }

    fun sendText(content: String) {
        presenter.sendText(content)
    }

    /**
     * Horizontal offset of the guest item from the list's left edge. It is 0 when that position is
     * not laid out.
     */
    fun guestItemOffset(position: Int): Int {
        val layoutManager = table_view_guest_list.layoutManager
        var left = 0
        if (layoutManager is LinearLayoutManager) {
            val guestView = layoutManager.findViewByPosition(position)
            if (guestView != null) {
                val guestViewLocation = IntArray(2)
                guestView.getLocationInWindow(guestViewLocation)
                val tableViewLocation = IntArray(2)
                table_view_guest_list.getLocationInWindow(tableViewLocation)
                left = guestViewLocation[0] - tableViewLocation[0]
            }
        }
        return left
    }

    fun setBalance(format: String) {
        balanceView?.text = format
    }

    fun scrollChatTo(position: Int) {
        // Posted so the scroll runs after pending layout, when the new position exists.
        table_view_chat.post {
            table_view_chat.smoothScrollToPosition(position)
        }
    }

    fun showUserProfile(userId: String?) {
        presenter.showUserProfile(userId)
    }

    fun removeGuest(userId: Int) {
        presenter.removeGuest(userId)
    }

    /**
     * Slides in from fully off the left edge to 10dp over 200ms. It uses the measured width from
     * the last layout, then hands off to the spring.
     */
    fun slideInPublicTips(duration: Long, showNext: Boolean) {
        ll_public_tips.alpha = 1f
        ll_public_tips.tag = true
        val translateXAnimation = ObjectAnimator.ofFloat(ll_public_tips, View.TRANSLATION_X,
                (-ll_public_tips.measuredWidth.toFloat()), dip(10F).toFloat())
        translateXAnimation.duration = 200
        translateXAnimation.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                springPublicTips(duration, showNext)
            }
        })
        translateXAnimation.start()
    }

    fun sendBarrage(content: String) {
        presenter.sendBarrage(content)
    }

    fun selectGuest(position: Int) {
        presenter.selectGuest(position)
    }

    fun sendNotice(content: String) {
        presenter.sendNotice(content)
    }

    /**
     * Only cpLevel 0 goes through the queue. Any other cpLevel is drawn at once, without checking
     * the ll_public_tips busy tag or the queue. A paused activity drops the tip instead of
     * queueing it.
     */
    fun showAirborne(airBorne: LiveAirBorne) {
        if (isPaused) return
        val user = airBorne.user ?: return
        if (user.cpLevel == 0) {
            airborneQueue.add(airBorne)
            showNextAirborne()
            return
        }
        // cpLevel 2, 3 and 4 have their own label and colours. Any other non-zero value uses the
        // plain cp style. The level icon is hidden and only the text label shows.
        when (airBorne.user?.cpLevel) {
            2 -> {
                tv_airboard_level.setText(R.string.live_scp)
                ll_airboard_level.background = levelBackground
                levelBackground?.setColor(ContextCompat.getColor(this, R.color.cp_level_scp))
                publicTipsBackground?.setColor(ContextCompat.getColor(this, R.color.live_airboard_scp))
            }
            3 -> {
                tv_airboard_level.setText(R.string.live_svcp)
                ll_airboard_level.background = levelBackground
                levelBackground?.setColor(ContextCompat.getColor(this, R.color.cp_level_svcp))
                publicTipsBackground?.setColor(ContextCompat.getColor(this, R.color.live_airboard_svcp))
            }
            4 -> {
                tv_airboard_level.setText(R.string.live_svicp)
                ll_airboard_level.background = levelBackground
                levelBackground?.setColor(ContextCompat.getColor(this, R.color.cp_level_svicp))
                publicTipsBackground?.setColor(ContextCompat.getColor(this, R.color.live_airboard_svicp))
            }
            else -> {
                tv_airboard_level.setText(R.string.live_cp)
                ll_airboard_level.background = levelBackground
                levelBackground?.setColor(ContextCompat.getColor(this, R.color.cp_level_cp))
                publicTipsBackground?.setColor(ContextCompat.getColor(this, R.color.live_airboard_cp))
            }
        }
        ll_public_tips.alpha = 1f
        tv_public_tips.text = airBorne.content
        iv_airboard_level.visibility = View.GONE
        tv_guard_tips.visibility = View.GONE
        tv_public_tips.setTextColor(0xFFFFFFFF.toInt())
        ll_airboard_level.visibility = View.VISIBLE
        slideInPublicTips(5000L, true)
    }

    fun setRanking(level: Int, rankLabel: String) {
        lv_level.setLevel(level)
        tv_ranking_list.text = rankLabel
        ll_ranking_list.background = LevelResources.rankBackground(this, level, false, true, dip(12), true)
    }

    fun setLiveBackground(bgUri: Uri) {
        val requestBuilder: RequestBuilder<Drawable> = Glide.with(this).load(bgUri).apply(backgroundOptions)
        requestBuilder.transition(DrawableTransitionOptions().crossFade())
        requestBuilder.into(iv_live_background)
    }

    /**
     * Any non-empty background tag blocks the blur, including the "blur" tag set below. So the
     * blurred image is loaded at most once until the tag is changed.
     */
    fun setBlurBackground(url: String?) {
        if (!TextUtils.isEmpty(getBackgroundTag())) {
            return
        }
        if (isAlive(this)) {
            Glide.with(this)
                    .load(url)
                    .apply(backgroundOptions)
                    .apply(RequestOptions.bitmapTransform(BlurTransformation(20)))
                    .into(iv_live_background)
            setBackgroundTag("blur")
        }
    }

    fun sendAirborne(content: String, showInChat: Boolean) {
        presenter.onSendAirborne()
        presenter.sendMessage(content, 1, 0, showInChat)
    }

    /**
     * The stub exists only until its first inflation, so this runs once per activity. Each of 3,
     * 2, 1 scales from 5x to 1x and fades from 0.5 to 1 over 700ms.
     */
    fun startCountdown(start: Boolean) {
        findViewById<ViewStub>(R.id.stub_live_countdown).inflate()
        tv_countdown.text = countdown.toString()
        tv_countdown.scaleX = 5.0f
        tv_countdown.scaleY = 5.0f
        tv_countdown.alpha = 0.5f
        tv_countdown.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f)
                .setInterpolator(LinearInterpolator()).setDuration(700L)
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animation: Animator) {
                        if (countdown > 1) {
                            countdown--
                            if (tv_countdown == null) {
                                fl_countdown?.visibility = View.GONE
                                return
                            }
                            tv_countdown.text = countdown.toString()
                            tv_countdown.scaleX = 5.0f
                            tv_countdown.scaleY = 5.0f
                            tv_countdown.alpha = 0.5f
                            // The same listener is reattached so each step schedules the next
                            // until countdown reaches 1.
                            tv_countdown.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f)
                                    .setInterpolator(LinearInterpolator()).setDuration(700L).setListener(this).start()
                        } else {
                            fl_countdown?.visibility = View.GONE
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    override fun onAnimationStart(animation: Animator) {
                    }
                }).start()
    }

    fun updateGiftCombo(combo: GiftCombo) {
        // Dynamic and full-screen gifts go to the dynamic track; everything else, including a null
        // gift, goes to the static one.
        if (combo.gift?.style == GiftStyle.DYNAMIC.ordinal || combo.gift?.style == GiftStyle.FULL_SCREEN.ordinal) {
            giftAnimatorLayout.updateDynamicCombo(combo)
        } else {
            giftAnimatorLayout.updateStaticCombo(combo)
        }
    }

    fun scrollGuestListTo(position: Int, offset: Int) {
        val layoutManager = table_view_guest_list.layoutManager
        if (layoutManager is LinearLayoutManager) {
            layoutManager.scrollToPositionWithOffset(position, offset)
        }
    }

    fun showBillboardDialog(first: String?, second: String?) {
        val dialog = billboardDialog
        // A visible billboard is dismissed before the reference is replaced, so at most one is
        // shown.
        if (dialog != null && dialog.isVisible) {
            dialog.dismissAllowingStateLoss()
        }
        billboardDialog = BillboardDialog.newInstance(first, second)
        showDialog(billboardDialog)
    }

    fun showShareDialog(id: String?, flag: Boolean, first: String?, second: String?) {
        // Nothing is shown without an id.
        if (id.isNullOrEmpty()) {
            return
        }
        showDialog(ShareDialog.newInstance(id, flag, first, second))
    }

    fun showBlockedKeywords(show: Boolean) {
        presenter.showBlockedKeywords(show)
    }

    fun showRedEnvelope(liveRedEnvelope: LiveRedEnvelope) {
        fl_time_red_envelope.visibility = View.VISIBLE
        Glide.with(this)
                .load(liveRedEnvelope.packager?.avatar)
                .apply(createOptions())
                .into(civ_time_red_envelope_avatar)
        tv_money_red_envelope.text = StringBuilder().append(liveRedEnvelope.packet?.total).append("口粮").toString()
    }

    fun sendGift(giftId: Int, target: String?) {
        presenter.sendGift(giftId, target)
    }

    /**
     * Pulls translationY to 10dp with high stiffness and low damping, which gives a short bounce.
     * The fade-out starts when the spring settles.
     */
    fun springPublicTips(duration: Long, showNext: Boolean) {
        val tipsSpring = SpringAnimation(ll_public_tips, DynamicAnimation.TRANSLATION_Y)
        val springForce = SpringForce(dip(10F).toFloat())
        springForce.stiffness = 1500F
        springForce.dampingRatio = 0.2F
        tipsSpring.spring = springForce
        tipsSpring.addEndListener { _, _, _, _ ->
            fadeOutPublicTips(duration, showNext)
        }
        tipsSpring.start()
    }

    fun showGuard(guest: LiveGuest?) {
        if (guest == null) return
        Glide.with(this)
                .load(guest.avatar)
                .error(R.color.zennerel_color_c9)
                .placeholder(R.color.zennerel_color_c9)
                .into(iv_guard_avatar)
        setTopIcon(guest.rank, guest.cpLevel, guest.isFresh)
        fl_guard.visibility = View.VISIBLE
    }

    /**
     * Rank 1 picks the cp variant and ranks 2 to 4 pick fixed icons. Any other rank shows the
     * fresh icon or, with resource 0, clears the image.
     */
    fun setTopIcon(rank: Int, cpLevel: Int, fresh: Boolean) {
        val icon = when (rank) {
            1 -> when (cpLevel) {
                2 -> R.drawable.live_top_scp
                3 -> R.drawable.live_top_svcp
                4 -> R.drawable.live_top_svicp
                else -> R.drawable.live_top_cp
            }
            2 -> R.drawable.live_top_first
            3 -> R.drawable.live_top_second
            4 -> R.drawable.live_top_third
            else -> if (fresh) R.drawable.live_top_fresh else 0
        }
        iv_top.setImageResource(icon)
    }

    fun calculateMenuLocation(anchorView: View, menu: View) {
        // The position is computed once and cached. menuLocation[0] != 0 marks it as filled.
        // Worked example: anchor x 900, menu width 300, 10dp at density 3 gives 900 - 300 - 30 =
        // 570.
        if (menuLocation[0] != 0) return
        val anchorViewLocation = IntArray(2)
        anchorView.getLocationOnScreen(anchorViewLocation)
        // measure(0, 0) passes UNSPECIFIED specs, so measuredWidth is the menu's natural width
        // before it is shown.
        menu.measure(0, 0)
        val popWidth: Int = menu.measuredWidth
        menuLocation[0] = anchorViewLocation[0] - popWidth - dip(10)
        menuLocation[1] = anchorViewLocation[1]
    }

    fun setLiveScore(score: Long) {
        tv_live_score.text = CommonUtils.formatCount(score)
    }

    fun showLabelDialog(liveId: String?, type: Int) {
        showDialog(LiveLabelDialog.newInstance(liveId, type))
    }

    /**
     * Worked example: base 100, first -300, second 50 gives 100 + |-250| = 350, and the view is
     * animated to translationY -350.
     */
    fun raiseMovableView(base: Int, first: Int, second: Int) {
        val offset = (base + Math.abs(first + second)).toFloat()
        if (view_movable.translationY == offset) {
            return
        }
        view_movable.animate().translationY(-offset).start()
    }

    fun setOwnerGender(gender: Int?) {
        // Only genders 1 and 2 change the border and base colour. Other values leave the previous
        // look in place.
        when (gender) {
            1 -> {
                iv_owner_avatar_side_circle.setBackgroundResource(R.drawable.live_owner_gender_male_border)
                iv_owner_avatar_container.setCircleBaseColor(Color.parseColor("#5DA0F1"))
            }
            2 -> {
                iv_owner_avatar_side_circle.setBackgroundResource(R.drawable.live_owner_gender_female_border)
                iv_owner_avatar_container.setCircleBaseColor(Color.parseColor("#FF475E"))
            }
        }
    }

    fun addHeart(level: Int, avatarUrl: String?) {
        if (isPaused) {
            return
        }
        // At most 50 hearts are kept in the periscope. Nothing is added until v_periscope has been
        // laid out, that is, while its width is still 0.
        if (v_periscope.childCount <= 50 && v_periscope.width != 0) {
            // Only senders at or above lightAvatarLevel (default 33) get an avatar heart. Everyone
            // else gets a plain heart.
            if (level >= lightAvatarLevel) {
                v_periscope.addHeart(avatarUrl)
            } else {
                v_periscope.addHeart()
            }
        }
    }

    fun addGiftCombo(combo: GiftCombo) {
        if (combo.gift?.style == GiftStyle.DYNAMIC.ordinal || combo.gift?.style == GiftStyle.FULL_SCREEN.ordinal) {
            giftAnimatorLayout.addDynamicCombo(combo)
        } else {
            giftAnimatorLayout.addStaticCombo(combo)
        }
    }

    fun addGiftBroadcast(broadcast: LiveGiftBroadcast) {
        if (isPaused) return
        broadcastQueue.add(broadcast)
        showNextGiftBroadcast()
    }

    fun setAllMicrophoneSelected(selected: Boolean) {
        presenter.setAllMicrophoneSelected(selected)
        tv_all_microphone.isSelected = selected
    }

    fun setupGiftPager(pagerAdapter: GiftPagerAdapter?) {
        val giftPager = giftsPanel?.findViewById<ViewPager>(R.id.vp_gifts)
        balanceView = giftsPanel?.findViewById(R.id.tv_balance)
        // Three pages on each side stay alive so switching gift tabs does not rebuild them.
        giftPager?.offscreenPageLimit = 3
        giftPager?.adapter = pagerAdapter
        val tabLayout = giftsPanel?.findViewById<TabLayout>(R.id.tab_layout)
        tabLayout?.setupWithViewPager(giftPager)
    }

    fun linkGuest(userId: Int, position: Int, guestName: String) {
        presenter.linkGuest(userId, position, guestName)
    }

    fun showGuestDialog(userId: String?, type: Int, name: String?, first: Int, second: Int, source: String?,
                        fromGift: Boolean = false) {
        // An open gift panel is closed before the guest dialog appears.
        if ((giftsPanel?.translationY ?: -1f) == 0F) {
            hideGiftPanel()
        }
        guestDialog = LiveGuestDialog.create(userId, type, name, first, second, source)
        guestDialog?.setOnToHomePage { id: Int, from: String, greetingSource: String ->
            presenter.openHomePage(id, from, greetingSource)
        }
        showDialog(guestDialog)
    }

    fun sendMessage(content: String, type: Int, level: Int, showInChat: Boolean = false) {
        presenter.sendMessage(content, type, level, showInChat)
    }

    fun openUrl(url: String?, flag: Boolean) {
        presenter.openUrl(url, flag)
    }

    fun highlightSpeaker(speaker: IRtcEngineEventHandler.AudioVolumeInfo, localUserId: Int) {
        // Assumes the link guest list uses LiveGuestAdapter and GridLayoutManager. The
        // casts throw otherwise.
        val adapter = table_view_link_guest_list.adapter as LiveGuestAdapter
        val manager = table_view_link_guest_list.layoutManager as GridLayoutManager
        var position = manager.findFirstVisibleItemPosition()
        val lastPosition = manager.findLastVisibleItemPosition()
        val count = adapter.itemCount
        // Walks only the visible grid positions and stops at the last one or at guestCount. Any
        // guest whose id matches the speaker is restored to full alpha and refreshed.
        if (position <= lastPosition) {
            while (position >= 0 && position < count) {
                if (adapter.getGuests().size == 0) {
                    return
                }
                val guest = adapter.getGuests()[position] as LiveGuest
                val uid = speaker.uid
                // uid 0 stands for the local user
                if (guest.userId == uid || uid == 0 && guest.userId == localUserId && guest.isLink) {
                    guest.alpha = 1.0f
                    adapter.refreshItem(position)
                }
                if (position == lastPosition) {
                    return
                }
                position++
            }
        }
    }

    fun updateInputText(text: CharSequence) {
        inputText = text
    }

    fun showRecordDialog(id: String?, flag: Boolean, first: String?, second: String?) {
        if (id.isNullOrEmpty()) {
            return
        }
        showDialog(RecordDialog.newInstance(id, flag, first, second))
    }

    fun showGiftInfo(first: String?, second: String?) {
        // Nothing is shown without the first argument. Otherwise the gift panel is closed before
        // the dialog.
        if (first.isNullOrEmpty()) {
            return
        }
        hideGiftPanel()
        showDialog(GiftInfoDialog.create(first, second))
    }

    fun showBanWordsDialog(liveId: String?, banWords: ArrayList<String>) {
        if (liveId.isNullOrEmpty()) {
            return
        }
        showDialog(ChatFragment.create(liveId, banWords))
    }

    fun onAudioVolume(speakers: IRtcEngineEventHandler.AudioVolumeInfo) {
    }

    fun updateRedEnvelopes(list: List<LiveRedEnvelope>) {
    }

    fun onPkStart(start: LivePKStart?) {}

    fun onRedEnvelope(envelope: LiveRedEnvelope) {
    }

    fun updateMicCount(count: Int) {}

    fun updateGuestCount(count: Int) {}

    fun hasTransparentStatusBar(): Boolean = true

    fun isFullScreen(): Boolean = true

    fun needSwipeBack(): Boolean = false

    fun onRoomStateChanged() {}

    /** A word from the ban word input: the room blocks it. */
    fun onSendMessage(banWord: String) {
        presenter.addBanWord(banWord)
    }

    /** The ban word input was closed without a word; with [backToList] the blocked words show again. */
    fun onMicToggle(backToList: Boolean) {
        if (backToList) presenter.showBlockedKeywords(false)
    }

    /** Chat text from the input dialog; [containWord] marks a banned word in it. */
    fun showBroadcast(content: String, containWord: Boolean) {
        presenter.sendChat(content, containWord)
    }

    fun showKickDialog(guestId: Int, guestName: String) {
        showDialog(KickDurationDialog.newInstance(guestId, guestName))
    }

    /** The kick duration picked for a guest: 1 five minutes, 2 thirty minutes, 3 for good. */
    fun onGuestOperation(type: Int, guestId: Int, guestName: String) {
        presenter.kickGuest(type, guestId, guestName)
    }

    /** A blocked word the list removed on the server. */
    fun onChatMessage(banWord: String) {
        presenter.removeBanWord(banWord)
    }
}
