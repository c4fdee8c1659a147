/*
 * Hosts a tabbed live-list screen: a ViewPager linked to tabs, a collapsing app bar, search and
 * create shortcuts, and an online-likers banner, with data and actions delegated to
 * LiveListPresenter. The presenter is created in onCreate, and onViewCreated asks it to set up the
 * view; setUpView takes the tab adapter and wires tabs, listeners and the refresh timer. App bar
 * offset decides whether child lists may refresh and cross-fades two search/house icon sets.
 * Hiding, page selection, resume and pause start or stop presenter timers and polling and the
 * banner animation, with currentPage shared between page selection and unhiding.
 */
package app.index.fragment

import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout

import app.conversation.adapter.TabFragmentAdapter
import app.conversation.presenter.LiveListPresenter
import app.download.PreferenceStore
import app.imageurl.BaseFragment
import app.imageurl.ImageOptionsProvider
import app.net.api.WebUrlConfig
import app.util.dip
import app.util.setClickInterval
import live.dialog.CoupleListFragment
import live.dialog.NearbyLiveFragment
import live.dialog.RecommendLiveFragment

import kotlinx.android.synthetic.main.fragment_index.*

import me.obvenia.obvenia.R
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.live.activity.LiveFocusActivity
import me.zennerel.model.data.main.MainBundle
import me.zennerel.user.search.activity.SearchFriendActivity

class IndexFragment : BaseFragment(), ImageOptionsProvider, AppBarLayout.OnOffsetChangedListener, ViewPager.OnPageChangeListener {

    /**
     * Created in onCreate; every use goes through a safe call, so calls made before creation do
     * nothing.
     */
    var presenter: LiveListPresenter? = null
    /**
     * Set only by startLiveAnimation, so the hide and unhide handling does nothing to it until the
     * banner has been shown once.
     */
    private var animation: AnimationDrawable? = null
    /**
     * Stays 0 if the system status bar dimension cannot be found.
     */
    private var statusBarHeight = 0
    /**
     * App bar scroll distance in pixels (20 dp) over which the search views cross-fade.
     */
    private var collapseOffset = 0f
    /**
     * Last selected page, reused to re-evaluate the banner when the fragment is unhidden.
     */
    private var currentPage = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_index, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = LiveListPresenter(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter?.destroy()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hiding stops the refresh timer and rewinds the banner animation to its first frame;
        // showing again re-checks the banner for the current page and resumes the animation.
        if (hidden) {
            presenter?.stopRefreshTimer()
            animation?.selectDrawable(0)
            animation?.stop()
        } else {
            updateLikersVisibility(currentPage)
            animation?.start()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after super so the synthetic view references are available.
        setupOffsetListeners()
        presenter?.setupView()
    }

    fun setUpView(tabIndexAdapter: TabFragmentAdapter) {
        setupLikersClick()
        // Keeps four pages on each side alive, which covers the launch tabs 0 to 3 so they are not
        // recreated when switching.
        vp_index.offscreenPageLimit = 4
        vp_index.adapter = tabIndexAdapter
        // Selected before linking the tabs, so TabLayout's initial selection matches the stored
        // launch tab.
        vp_index.setCurrentItem(getLaunchTabIndex())
        tl_index.setupWithViewPager(vp_index)
        appbar.addOnOffsetChangedListener(this@IndexFragment)
        vp_index.addOnPageChangeListener(this@IndexFragment)
        iv_search.setOnClickListener { startActivity(Intent(context, SearchFriendActivity::class.java)) }
        // The two house icons form the cross-faded pair and both start a live.
        iv_house.setOnClickListener { presenter?.createLive() }
        iv_house_search.setOnClickListener { presenter?.createLive() }
        tv_search.setOnClickListener { startActivity(Intent(context, SearchFriendActivity::class.java)) }
        // Stopped again on hide and when page 3 is selected.
        presenter?.startRefreshTimer()
    }

    /**
     * Creates the arguments bundle when none exists, then stores the bundle under the key "mb".
     */
    fun putMainBundle(mainBundle: MainBundle?) {
        if (arguments == null) arguments = Bundle()
        arguments?.putParcelable("mb", mainBundle)
    }

    fun notifyChildFragments(enable: Boolean) {
        // The child fragment manager is only usable while the fragment is attached.
        if (!isAdded) return
        val fragments = childFragmentManager.fragments as List<Fragment>
        // Each child type exposes its own toggle, so each is checked separately.
        for (f in fragments) {
            if (f is RecommendLiveFragment)
                f.setSwipeEnabled(enable)
            if (f is CoupleListFragment)
                f.setRefreshEnabled(enable)
            if (f is NearbyLiveFragment)
                f.setSwipeEnabled(enable)
        }
    }

    fun updateSearchAlpha(value: Float) {
        // Hiding tv_search at 0 keeps the invisible view from taking clicks; value 1 shows
        // tv_search and iv_house_search fully and makes iv_search and iv_house transparent.
        if (value == 0f) {
            tv_search.visibility = View.GONE
        } else {
            tv_search.visibility = View.VISIBLE
        }
        tv_search.alpha = value
        iv_house_search.alpha = value
        iv_search.alpha = 1f - value
        iv_house.alpha = 1f - value
    }

    fun showLikersOnline(size: Int, url: String?) {
        ll_likers_online.visibility = View.VISIBLE
        startLiveAnimation()
        tv_likers_num.text = "${size}\u4f4d\u53cb\u9005"
        // Skipping the memory cache makes each call load the portrait again rather than reuse a
        // cached bitmap.
        Glide.with(this).load(url).apply(createOptions().skipMemoryCache(true)).into(iv_portrait)
    }

    fun showRestoreDialog(liveId: String) {
        // Returns without a dialog if the fragment is detached; the dialog can only be closed
        // through its buttons, which report the event or rejoin the live.
        val ctx = context ?: return
        AlertDialog.Builder(ctx)
                .setTitle("是否恢复上次直播")
                .setNegativeButton("取消", DialogInterface.OnClickListener { dialog, which -> presenter?.reportLiveEvent(liveId) })
                .setPositiveButton("恢复", DialogInterface.OnClickListener { dialog, which -> presenter?.joinLive(liveId, null) })
                .setCancelable(false)
                .create().show()
    }

    /**
     * Negative button only dismisses; setCancelable(false) on the built dialog blocks back-press
     * and outside-touch dismissal.
     */
    fun showWebPhoneDialog(liveId: String) {
        val ctx = context ?: return
        val dialog = AlertDialog.Builder(ctx)
                .setTitle("正在网页端电台互动中，点击\"确认\"直接进入电台")
                .setNegativeButton("取消", CancelClickListener())
                .setPositiveButton("确认", DialogInterface.OnClickListener { dialog, which -> presenter?.joinLive(liveId, null) })
                .create()
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Maps the stored "liveLaunchTab" value to a page index; "song" gives 3, and a missing or
     * unknown value falls back to "recommend" and index 0.
     */
    fun getLaunchTabIndex(): Int {
        val tabId = PreferenceStore.DEFAULT.getString(context, "liveLaunchTab", "recommend")
        return when (tabId) {
            "near" -> 2
            "noob" -> 1
            "song" -> 3
            else -> 0
        }
    }

    fun updateLikersVisibility(position: Int) {
        // Page 3 stops the refresh timer and hides the banner; any other page asks the presenter
        // to refresh follow info.
        if (position == 3) {
            presenter?.stopRefreshTimer()
            hideLikers()
        } else {
            presenter?.updateFollowInfo()
        }
    }

    fun hideLikers() {
        ll_likers_online.visibility = View.GONE
    }

    fun setupLikersClick() {
        ll_likers_online.setClickInterval {
            val intent = Intent(context, LiveFocusActivity::class.java)
            startActivity(intent)
        }
    }

    fun setupOffsetListeners() {
        // An identifier of 0 means the dimension was not found, leaving statusBarHeight at 0.
        var resId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(resId)
        }

        // The listener removes itself on the first layout, so the height is adjusted only once;
        // the null check covers a view already destroyed.
        appbar.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val it = appbar ?: return
                it.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val params = it.layoutParams
                // The new height is the measured height minus the status bar plus 20 dp, e.g. 300
                // − 72 + 60 = 288 px when 20 dp is 60 px.
                params.height = it.height - statusBarHeight + (context?.dip(20) ?: 0)
            }
        })

        toolbar.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val it = toolbar ?: return
                it.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val params = it.layoutParams
                // Subtracts the status bar and half a dp; without a context that term is 0.
                params.height = it.height - statusBarHeight - (context?.dip(0.5f) ?: 0)

            }
        })
        collapseOffset = (context?.dip(20) ?: 0).toFloat()

    }

    // Child lists may only refresh while the app bar is fully expanded; the search bar fades in as it collapses.
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        // AppBarLayout reports 0 when fully expanded and negative values while collapsing, so
        // child refresh is allowed only at full expansion.
        if (verticalOffset >= 0) {
            notifyChildFragments(true)
        } else {
            notifyChildFragments(false)
        }
        // Alpha runs from 1 at full expansion to 0 after collapseOffset pixels, e.g. with
        // collapseOffset 60, an offset of −15 gives 1 − 0.25 = 0.75; the float collapseOffset
        // makes the division fractional.
        if (verticalOffset >= -collapseOffset && verticalOffset <= 0) {
            val alpha = 1 - verticalOffset / -collapseOffset
            updateSearchAlpha(alpha)
        } else if (verticalOffset < collapseOffset) {
            updateSearchAlpha(0f)
        }
    }

    override fun onResume() {
        super.onResume()
        // Polling runs only between resume and pause, and pending push messages are handled on
        // each resume.
        presenter?.startLivePolling()
        presenter?.handlePushMessage()
    }

    override fun onPause() {
        super.onPause()
        presenter?.cancelPolling()

    }

    override fun onPageSelected(position: Int) {
        // Stored so that onHiddenChanged can re-evaluate the same page.
        currentPage = position
        updateLikersVisibility(currentPage)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    fun showRealNameDialog() {
        // The "learn more" button opens the certification page in WebViewActivity; the OK button
        // only dismisses.
        val ctx = context ?: return
        AlertDialog.Builder(ctx)
                .setCancelable(true)
                .setTitle(R.string.common_tip)
                .setMessage(R.string.inner_tra_live_identity_tip)
                .setNegativeButton(R.string.common_learn_more, DialogInterface.OnClickListener { dialog, which ->
                    startActivity(Intent(context, WebViewActivity::class.java).apply {
                        putExtra("title", "实名认证")
                        putExtra("url", WebUrlConfig.certificationUrl)
                    })
                })
                .setPositiveButton(R.string.common_ok, NoOpClickListener())
                .show()
    }

    fun startLiveAnimation() {
        // The animation-list drawable is set again on each call and the new AnimationDrawable
        // replaces the stored one; a drawable of another type leaves animation null and nothing
        // plays.
        iv_live_play.clearAnimation()
        iv_live_play.setImageResource(R.drawable.live_animation)
        animation = iv_live_play.drawable as? AnimationDrawable
        animation?.start()
    }

    companion object {

        /**
         * Returns a fragment without arguments; putMainBundle adds them afterwards.
         */
        fun newInstance(): IndexFragment {
            return IndexFragment()
        }
    }
}
