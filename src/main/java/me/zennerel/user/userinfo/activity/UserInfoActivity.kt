/*
 * Builds the user profile screen: a collapsing app bar with avatar pager, name, level badges, an
 * optional live banner and a tabbed pager of moments and profile details. UserInfoActivity is the
 * view side of UserInfoPresenter: it creates the presenter in onCreate, forwards clicks, menu
 * picks, activity results, finish and destroy to it, and exposes show/set/update methods that the
 * presenter calls with data. Collapse state lives in onOffsetChanged, which compares the scroll
 * offset to view heights measured after the first layout. It then flips the status bar style and
 * sets the flags onCreateOptionsMenu reads to choose which menu to inflate.
 */
package me.zennerel.user.userinfo.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.google.android.material.appbar.AppBarLayout
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import kotlinx.android.synthetic.main.user_activity_user_info.*
import app.imageurl.BaseActivity
import app.util.dip
import app.util.DefaultValues.orDefault
import app.util.setClickInterval
import app.service.ServiceRegistry
import app.ui.recording.SpaceItemDecoration
import app.download.CommonUtils
import app.main.user.R
import app.buddy.list.adapter.AvatarIndicatorAdapter
import app.buddy.list.adapter.AvatarPagerAdapter
import user.relationship.fragment.UserInfoFragment
import app.friend.list.AchievementPagerAdapter
import app.friend.list.UserInfoPresenter
import me.zennerel.model.data.media.Image
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.data.user.UserGender
import me.zennerel.model.data.user.UserLiveInfo

class UserInfoActivity : BaseActivity(), AppBarLayout.OnOffsetChangedListener {

    private var presenter: UserInfoPresenter? = null
    /**
     * Status bar height in pixels from the system dimen; stays 0 if that resource is not found. It
     * is read only on the SDK 19-and-below branch of the app bar resize.
     */
    private var statusBarHeight = 0
    /**
     * Height of fl_nick_all after first layout. onOffsetChanged subtracts it from the total scroll
     * range to find where the bar counts as collapsed; it is 0 until measured.
     */
    private var appBarHeight = 0
    private var userNameHeight = 0
    private var liveInfo: UserLiveInfo? = null
    /**
     * Lets onOffsetChanged restyle the status bar only when crossing the collapse threshold, not
     * on every scroll step.
     */
    private var isCollapsed = false
    /**
     * This flag and the next two are written by updatePublishState and read by onCreateOptionsMenu
     * on the next menu rebuild.
     */
    private var showPostMoment = false
    private var showSpamWhite = false
    private var hideMenu = false
    private var avatarAdapter: AvatarIndicatorAdapter? = null
    private var drawerAdapter: AvatarPagerAdapter? = null

    fun showIncrBadge(result:Int) {}
    fun setLikeNumber(result:Int) {}
    fun showErrorPage() {}

    /**
     * The status bar is made transparent before the content is set. On API 23+ the layout is drawn
     * under it with dark status icons.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= 21) {
            window?.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
            if (Build.VERSION.SDK_INT >= 23) {
                window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
        // The layout must be inflated before initClickListeners and initLayoutListeners touch the
        // synthetic view properties.
        setContentView(R.layout.user_activity_user_info)
        presenter = UserInfoPresenter(this)
        presenter?.initPage()
        initClickListeners()
        initLayoutListeners()
        appbar.addOnOffsetChangedListener(this)
    }

    /**
     * Records view heights once the first layout pass has run, because before that every height is
     * 0.
     */
    fun initLayoutListeners() {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(resourceId)
        }

        appbar.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                // Each listener removes itself on its first call, so every height is captured once
                // and later layouts do not change it.
                appbar.viewTreeObserver.removeOnGlobalLayoutListener(this)

                val layoutParams = appbar.layoutParams as ViewGroup.LayoutParams
                // Above SDK 19 the app bar loses 4dp, e.g. 800px at density 2 becomes 792px. On
                // older versions it grows by the status bar height.
                if (Build.VERSION.SDK_INT > 19) {
                    layoutParams.height = appbar.height - dip(4f)
                } else {
                    layoutParams.height = appbar.height + statusBarHeight
                }
            }
        })

        fl_nick_all.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                fl_nick_all.viewTreeObserver.removeOnGlobalLayoutListener(this)
                appBarHeight = fl_nick_all.height
            }
        })
        tv_user_name.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                tv_user_name.viewTreeObserver.removeOnGlobalLayoutListener(this)
                userNameHeight = tv_user_name.height
            }
        })
    }

    /**
     * Each click goes through setClickInterval, and every handler reads presenter lazily, so the
     * presenter can be replaced without re-binding.
     */
    fun initClickListeners() {
        toolbar?.apply {
            setNavigationIcon(R.drawable.toolbar_navigation_no_padding_white)
        }
        // tv_title is the toolbar's only title: the activity's label is not shown.
        supportActionBar?.setDisplayShowTitleEnabled(false)

        fl_profile_relation.setClickInterval {
            presenter?.onChatClicked()
        }

        iv_publish_moments.setClickInterval {
            showFeatureDialog()
        }

        ll_level.setClickInterval {
            presenter?.openWebView()
        }

        frameLayout_living.setClickInterval {
            // Uses the liveInfo stored by updateLiveInfo; before that call the id passed is null.
            presenter?.loadLiveInfo(liveInfo?.liveId)
        }
    }


    /**
     * The IM dialog gets sendCallGreeting as its callback, so the user's choice ends up in
     * presenter.sendGreetingRequest.
     */
    fun showCallGreeting(gender: Int, avatar: String?) {
        ServiceRegistry.imService?.apply {
            showImDialog(this@UserInfoActivity, gender, avatar, null, this@UserInfoActivity::sendCallGreeting)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            R.id.menu_spam -> {
                presenter?.openSpamReport()
                true
            }
            R.id.menu_post -> {
                showFeatureDialog()
                true
            }
            R.id.menu_edit -> {
                presenter?.openEditProfile()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Menu choice by priority: no menu when the presenter has no user or hideMenu is set.
     * Otherwise the post-moment menu wins, then the white spam menu, then the edit menu for the
     * own profile, and the spam menu for anyone else.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return if(presenter?.hasUser() == true && !hideMenu) {
            if (showPostMoment) {
                menuInflater.inflate(R.menu.user_post_moment, menu)
            } else if (showSpamWhite) {
                menuInflater.inflate(R.menu.user_spam_white, menu)
            } else {
                if (presenter?.isSelf() == true) {
                    menuInflater.inflate(R.menu.user_edit, menu)
                } else {
                    menuInflater.inflate(R.menu.user_spam, menu)
                }
            }
            true
        } else super.onCreateOptionsMenu(menu)
    }

    /**
     * This and the like-button variants below restyle the same three relation views: background,
     * icon and text colour. showLikedButton and showLikedState clear the icon by setting resource
     * 0.
     */
    fun showChatButton() {
        ll_profile_relation?.visibility = View.VISIBLE
        ll_profile_relation?.background = ContextCompat.getDrawable(this, R.drawable.user_chat_selector)
        iv_profile_relation?.setImageResource(R.drawable.im_start_chat)
        tv_profile_relation.setTextColor(ContextCompat.getColor(this, R.color.zennerel_color_c6))
        tv_profile_relation?.text = "发消息"
    }

    fun showFeatureDialog() {
        ServiceRegistry.momentService?.openMomentsPostActivity(this)
    }

    fun showLikeButton() {
        ll_profile_relation?.background = ContextCompat.getDrawable(this, R.drawable.user_like_selector)
        ll_profile_relation?.visibility = View.VISIBLE
        iv_profile_relation?.setImageResource(R.drawable.user_unlike)
        tv_profile_relation.setTextColor(ContextCompat.getColor(this, R.color.zennerel_color_c6))
        tv_profile_relation?.text = "喜欢"
    }

    fun showLikedButton() {
        ll_profile_relation?.background = ContextCompat.getDrawable(this, R.drawable.user_liked_selector)
        ll_profile_relation?.visibility = View.VISIBLE
        tv_profile_relation?.text = "已喜欢"
        iv_profile_relation?.setImageResource(0)
        tv_profile_relation.setTextColor(ContextCompat.getColor(this, R.color.user_info_liked_color))
    }

    fun showLikedState() {
        ll_profile_relation?.background = ContextCompat.getDrawable(this, R.drawable.user_liked_selector)
        ll_profile_relation?.visibility = View.VISIBLE
        iv_profile_relation?.setImageResource(0)
        tv_profile_relation?.text = "已喜欢"
        tv_profile_relation.setTextColor(ContextCompat.getColor(this, R.color.user_info_liked_color))
    }

    fun resetLikeButton() {
        ll_profile_relation?.background = ContextCompat.getDrawable(this, R.drawable.user_like_selector)
        ll_profile_relation?.visibility = View.VISIBLE
        iv_profile_relation?.setImageResource(R.drawable.user_unlike)
        tv_profile_relation.setTextColor(ContextCompat.getColor(this, R.color.zennerel_color_c6))
        tv_profile_relation?.text = "喜欢"
    }

    fun hideRelationButton() {
        ll_profile_relation?.visibility = View.GONE
    }

    /**
     * The presenter is torn down before the activity's own destroy runs.
     */
    override fun onDestroy() {
        presenter?.onDestroyPage()
        super.onDestroy()
    }

    /**
     * Clears any running view animation, then starts the frame animation only if the new drawable
     * is an AnimationDrawable.
     */
    fun startLiveAnimation() {
        iv_live_playing.clearAnimation()
        iv_live_playing.setImageResource(R.drawable.user_living_animation)
        (iv_live_playing.drawable as? AnimationDrawable)?.start()
    }

    /**
     * The relation (chat/like) area is hidden on the user's own profile and shown on everyone
     * else's.
     */
    fun updateRelationVisibility() {
        if (presenter?.isSelf() == true) {
            fl_profile_relation.visibility = View.GONE
        } else {
            fl_profile_relation.visibility = View.VISIBLE
        }
    }

    fun showEmptyTab() {
        rl_tab.visibility = View.VISIBLE
        iv_empty_icon.visibility = View.GONE
    }

    fun hideEmptyTab() {
        rl_tab.visibility = View.GONE
        iv_empty_icon.visibility = View.VISIBLE
    }

    /**
     * The publish button is the inverse of the relation area: shown only on the user's own
     * profile.
     */
    fun updatePublishButtonVisibility() {
        if (presenter?.isSelf() == true) {
            iv_publish_moments.visibility = View.VISIBLE
        } else {
            iv_publish_moments.visibility = View.GONE
        }
    }

    /**
     * The tag matches the name FragmentPagerAdapter gives the fragment at position 1 of the pager
     * with this id. If that fragment is absent or is not a UserInfoFragment, the profile is
     * dropped.
     */
    fun setProfile(profile: PWUser) {
        val tag = "android:switcher:" + vp_moments_person.id + ":" + 1
        val fragment = supportFragmentManager.findFragmentByTag(tag) as? UserInfoFragment
        fragment?.setProfile(profile)
    }

    fun setUserName(name: String?) {
        tv_user_name.text = name
    }

    /**
     * Clearing the collapsing toolbar title leaves tv_title as the only place the title appears.
     */
    fun setTitle(title: String?) {
        collapsing_toolbar?.title = null
        tv_title?.text = title
    }

    /**
     * Two offscreen pages keep both neighbours of the current tab alive. page 1 opens tab 0, and
     * any other value opens tab 1.
     */
    fun setMomentsAdapter(momentsAdapter: AchievementPagerAdapter, page: Int) {
        vp_moments_person.offscreenPageLimit = 2
        vp_moments_person.adapter = momentsAdapter
        tl_moments_person.setupWithViewPager(vp_moments_person)

        if (page == 1) {
            vp_moments_person.currentItem = 0
        } else {
            vp_moments_person.currentItem = 1
        }
    }

    fun setDrawerAvatarPage(currentPage: Int) {
        iv_drawer_avatar.currentItem = currentPage
    }

    /**
     * The info is stored even when the banner is hidden, so the living-frame click always uses the
     * latest id.
     */
    fun updateLiveInfo(userLiveInfo: UserLiveInfo) {
        liveInfo = userLiveInfo

        // State 0 is the only case that shows the banner. It loads the background with a 4dp
        // corner radius and grows the app bar by 66dp, so each such call adds another 66dp.
        if (userLiveInfo.state == 0) {
            startLiveAnimation()
            Glide.with(this)
                    .load(userLiveInfo.background)
                    .placeholder(R.color.zennerel_color_c9)
                    .error(R.color.zennerel_color_c9)
                    .transform(MultiTransformation(CenterCrop(), RoundedCornersTransformation(this.dip(4), 0)))
                    .into(bg_live)
            live_topic.text = userLiveInfo.topic
            appbar.layoutParams.height = appbar.height + dip(66)
            frameLayout_living.visibility = View.VISIBLE
        } else {
            frameLayout_living.visibility = View.GONE
        }
    }

    /**
     * A null level object returns without touching any badge. All three levels null hides the
     * whole row.
     */
    fun updateLevels(profileModel: PWUser) {
        val levels = profileModel.level ?: return
        if (levels.active == null && levels.voice == null && levels.krypton == null) {
            ll_level.visibility = View.GONE
            return
        }

        // The active level is shown whenever present, even at level 0, while the voice and krypton
        // badges below are also hidden when their level is 0.
        if (levels.active == null) {
            tv_vigour_level.visibility = View.GONE
        } else {
            tv_vigour_level.visibility = View.VISIBLE
            tv_vigour_level.level = orDefault(levels.active?.level)
        }

        if (levels.voice == null) {
            tv_voice_level.visibility = View.GONE
        } else {
            if (levels.voice?.level == 0) {
                tv_voice_level.visibility = View.GONE
            } else {
                tv_voice_level.visibility = View.VISIBLE
                tv_voice_level.level = orDefault(levels.voice?.level)
            }
        }

        if (levels.krypton == null) {
            tv_krypton_level.visibility = View.GONE
        } else {
            if (levels.krypton?.level == 0) {
                tv_krypton_level.visibility = View.GONE
            } else {
                tv_krypton_level.visibility = View.VISIBLE
                tv_krypton_level.level = orDefault(levels.krypton?.level)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun setLikePrice(spannableString: String?, price: Int) {
        val builder =  SpannableStringBuilder(spannableString)
        if (price == 0) {
            tv_profile_like_price?.text = builder.toString()
        } else {
            tv_profile_like_price?.text = builder.toString() + "| $price 口粮每分钟"
        }
    }

    /**
     * Worked case: totalScrollRange 600, appBarHeight 200, userNameHeight 50. At |offset| ≥ 400
     * the bar counts as collapsed. At ≥ 450 the title shows and the post/white-spam menu is
     * requested. At 600 the view divider appears. Scrolling back below 400 restores everything
     * once.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        if(Math.abs(verticalOffset) >= appBarLayout.totalScrollRange - appBarHeight) {
            if (!isCollapsed) {
                isCollapsed = true
                setStatusBarTransparent(false)
            }
            if (Math.abs(verticalOffset) >= appBarLayout.totalScrollRange - appBarHeight + userNameHeight) {
                // While collapsed this runs on every offset change, and each call invalidates the
                // options menu.
                updatePublishState(true, false)
                tv_title.visibility = View.VISIBLE
            } else {
                updatePublishState(false, true)
                tv_title.visibility = View.GONE
            }
            if(Math.abs(verticalOffset) >= appBarLayout.totalScrollRange) {
                view.visibility = View.VISIBLE
            } else {
                view.visibility = View.GONE
            }
        } else {
            if (isCollapsed) {
                isCollapsed = false
                setStatusBarTransparent(true)
                updatePublishState(false, false)
                view.visibility = View.GONE
                tv_title.visibility = View.GONE
            }
        }
    }

    /**
     * For the own profile, postMoment sets the post menu and hides the floating publish button,
     * since the menu item replaces it. For others it selects the white spam menu, and the publish
     * button stays hidden.
     */
    fun updatePublishState(postMoment: Boolean, hideMenu: Boolean) {
        if (presenter?.isSelf() == true) {
            showPostMoment = postMoment
            this.hideMenu = hideMenu
            iv_publish_moments.visibility = if (postMoment) View.GONE else View.VISIBLE
        } else {
            showSpamWhite = postMoment
            iv_publish_moments.visibility = View.GONE
            this.hideMenu = hideMenu
        }
        invalidateOptionsMenu()
    }

    /**
     * On API 21+ FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set, and translucent status cleared,
     * for statusBarColor to take effect. Transparent mode pairs a clear bar with the white back
     * icon; opaque mode uses the status bar colour with the black icon.
     */
    fun setStatusBarTransparent(isTransparent: Boolean) {
        if(Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        if (isTransparent) {
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().setStatusBarColor(0)
            }
            toolbar?.setNavigationIcon(R.drawable.toolbar_navigation_no_padding_white)
            toolbar.setBackgroundColor(0)
        } else {
            if(Build.VERSION.SDK_INT >= 21) {
                getWindow().statusBarColor = ContextCompat.getColor(this, R.color.user_info_status_bar_color)
            }
            toolbar?.setNavigationIcon(R.drawable.toolbar_navigation_no_padding_black)
            toolbar?.setBackgroundColor(ContextCompat.getColor(this, R.color.user_info_status_bar_color))
        }
    }

    /**
     * Any gender value other than MALE's shows the female icon. The avatar pager is set up only
     * while the activity is alive and the list is non-empty; each such call adds another item
     * decoration and page listener.
     */
    fun setDrawerAvatars(urls: List<Image>?, gender: Int) {
        if (gender == UserGender.MALE.value) {
            iv_drawer_sex?.setImageResource(R.drawable.gender_male)
        } else {
            iv_drawer_sex?.setImageResource(R.drawable.gender_female)
        }
        if(!isFinishing && !isDestroyed && iv_drawer_avatar != null && urls != null && urls.isNotEmpty()) {
            val linearLayoutManager = LinearLayoutManager(this)
            // Tapping an indicator moves the avatar pager to that index.
            avatarAdapter = AvatarIndicatorAdapter(this, {
                setDrawerAvatarPage(it)
            })
            val itemDecoration = SpaceItemDecoration()
            itemDecoration.setSpacing(CommonUtils.dipToPx(this, 5f), 0, 0, 0)
            linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
            recycler_avatar.addItemDecoration(itemDecoration)
            recycler_avatar.layoutManager = linearLayoutManager
            recycler_avatar.adapter = avatarAdapter
            drawerAdapter = AvatarPagerAdapter(this, urls) { image ,index ->
                presenter?.openImageGallery(image, index)
            }
            iv_drawer_avatar.adapter = drawerAdapter
            iv_drawer_avatar.addOnPageChangeListener(object: ViewPager.OnPageChangeListener{
                override fun onPageScrollStateChanged(p0: Int) { }

                override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {}

                // Marks only the selected image as selected and refreshes the indicator strip,
                // keeping it in step with swipes.
                override fun onPageSelected(p0: Int) {
                    urls.forEachIndexed { p, _ ->
                        urls[p].isSelected = (p0 == p)
                    }
                    avatarAdapter?.setData(urls)
                }

            })
            // The first avatar starts selected because onPageSelected does not fire for the
            // initial page.
            urls[0].isSelected = true
            avatarAdapter?.setData(urls)
        }
    }

    /**
     * The presenter sets the result before super.finish, so it reaches the caller. onBackPressed
     * routes through here too.
     */
    override fun finish() {
        presenter?.setResultForCaller()
        super.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter?.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        finish()
    }

    /**
     * Only type, message, gid and giftId are forwarded to the presenter.
     */
    fun sendCallGreeting(type: Int, msg: String, gid: String?, giftId: Int, giftName: String?) {
        presenter?.sendGreetingRequest(type, msg, gid, giftId)
    }

    fun setIncrNumber(value: Int, flag: Boolean = false) {}
}
