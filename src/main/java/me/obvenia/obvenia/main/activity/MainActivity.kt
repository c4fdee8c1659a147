/*
 * Hosts the home screen: five tab fragments sit behind a BottomNavigationBar. All five are created
 * with the activity and added in one transaction, with only the index fragment left visible;
 * switching tabs hides the current fragment and shows the target. MainPresenter is created lazily
 * in onCreate after the navigation is built, and it also receives new intents. Public methods let
 * callers pass MainBundles to fragments, select tabs and show or hide the chat and mine badges.
 * Back moves the task to the background, finish stops the sync service, and onDestroy destroys the
 * presenter and resets RxBus.
 */
package me.obvenia.obvenia.main.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.rx.RxBus
import app.imageurl.BaseActivity
import app.index.fragment.ConversationView
import app.main.fragment.DiscoveryFragment
import app.index.fragment.IndexFragment
import app.index.fragment.MomentsFragment
import app.index.fragment.ProfileDrawerFragment
import app.conversation.presenter.MainPresenter
import com.ashokvarma.bottomnavigation.BottomNavigationBar
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.ashokvarma.bottomnavigation.BottomNavigationItem
import com.ashokvarma.bottomnavigation.ShapeBadgeItem
import com.ashokvarma.bottomnavigation.TextBadgeItem
import me.obvenia.obvenia.R
import me.zennerel.model.data.main.MainBundle
import org.json.JSONObject

class MainActivity : BaseActivity() {

    companion object {
    }

    private var chatBadge: TextBadgeItem? = null        // 纯数字角标
    private var mineDotBadge: ShapeBadgeItem? = null     // 红点角标
    private var chatDotBadge: ShapeBadgeItem? = null     // 红点角标
    /**
     * Tab positions map to fragments in this order: 0 index, 1 discovery, 2 moments, 3
     * conversation, 4 mine. The instances are fixed for the activity's lifetime.
     */
    private val liveIndexFragment: IndexFragment = IndexFragment.newInstance()
    private val discoveryFragment: DiscoveryFragment = DiscoveryFragment.newInstance()
    private val momentsFragment: MomentsFragment = MomentsFragment.newInstance()
    private val conversationFragment: ConversationView = ConversationView.newInstance()
    private val mineFragment: ProfileDrawerFragment = ProfileDrawerFragment.newInstance()
    /**
     * This starts as the index fragment to match the initial transaction, which leaves only that
     * fragment shown.
     */
    private var currentFragment: Fragment = liveIndexFragment

    /**
     * The lazy uses no synchronisation; it is first touched in onCreate.
     */
    private val presenter: MainPresenter by lazy(LazyThreadSafetyMode.NONE) {
        MainPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        initBottomNavigation()
        // Initialisation comes after initBottomNavigation, so the bar, badges and fragments
        // already exist when the presenter starts.
        presenter.initialize()
    }

    override fun onDestroy() {
        presenter.destroy()
        // The shared RxBus is reset when this activity goes away.
        RxBus.getDefault().reset()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updating the stored intent makes later getIntent calls return this one, not the launch
        // intent.
        setIntent(intent)
        presenter.handlePendingIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Request 4097 with RESULT_OK switches to position 1, the discovery tab.
            4097 -> {
                if (resultCode == Activity.RESULT_OK) {
                    selectTab(1)
                }
            }
            // A moment deleted in the detail that the moments tab opened (the feed type is the
            // request code): the tab drops its row.
            1, 2 -> {
                // A missing "position" extra is passed on as -1.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    momentsFragment.getCurrentMomentsTab()?.presenter?.selectPosition(data.getIntExtra("position", -1))
                }
            }
        }
    }

    override fun finish() {
        super.finish()
        // The sync service is stopped after the activity is already finishing.
        presenter.stopSyncService()
    }

    override fun showsHomeButton(): Boolean {
        return false
    }

    override fun onBackPressed() {
        // Back never finishes this activity; the whole task goes to the background and the
        // fragments stay as they are.
        moveTaskToBack(true)
    }

    // 不调用 super，不保存任何状态
    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(outState: Bundle) {

    }

    /**
     * Builds a 7x7 dp red oval at the top-end of its tab with an 8 dp edge margin, returned
     * already hidden.
     */
    private fun createDotBadge(): ShapeBadgeItem {
        val badge = ShapeBadgeItem()
        badge.setShape(ShapeBadgeItem.SHAPE_OVAL)
            .setSizeInDp(this, 7, 7)
            .setShapeColorResource(R.color.COLOR_RED)
        val gravityBadge = badge.setGravity(Gravity.END or Gravity.TOP)
        gravityBadge.setEdgeMarginInDp(this, 8)
        return gravityBadge.hide()
    }

    /**
     * Builds a red count badge with light text that stays visible when its tab is selected; it is
     * hidden later in initBottomNavigation.
     */
    private fun createCountBadge(): TextBadgeItem {
        val badge = TextBadgeItem()
        return badge.setBackgroundColorResource(R.color.COLOR_RED)
            .setTextColorResource(R.color.COLOR_LIGHT_WHITE)
            .setGravity(Gravity.END or Gravity.TOP)
            .setHideOnSelect(false)
    }

    /**
     * Hides both chat badges; only the one attached to the chat tab has any visible effect.
     */
    fun refreshBadges() {
        chatBadge?.hide()
        chatDotBadge?.hide()
    }

    fun refreshMineBadge() {
        mineDotBadge?.hide()
    }

    private fun initBottomNavigation() {
        title = null
        //创建通知角标
        chatBadge = createCountBadge()
        chatDotBadge = createDotBadge()
        mineDotBadge = createDotBadge()
        val channelImageNavItem: BottomNavigationItem
        // On Lollipop and up the chat tab carries the numeric badge, and below that the dot badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            channelImageNavItem = BottomNavigationItem(
                R.drawable.selector_channel_large,
                "聊天"
            ).setInactiveIcon(ContextCompat.getDrawable(this, R.drawable.selector_channel)).setBadgeItem(chatBadge)
        } else {
            channelImageNavItem = BottomNavigationItem(
                R.drawable.selector_channel_large,
                "聊天"
            ).setInactiveIcon(ContextCompat.getDrawable(this, R.drawable.selector_channel)).setBadgeItem(chatDotBadge)
        }
        val bar = findViewById<BottomNavigationBar>(R.id.bottom_navigation_bar)
        // The order of addItem calls fixes the positions used by onTabSelected and selectTab.
        bar.addItem(
            BottomNavigationItem(
                R.drawable.selector_index_large,
                "首页"
            ).setInactiveIcon(ContextCompat.getDrawable(this, R.drawable.selector_index))
        )
            .addItem(
                BottomNavigationItem(
                    R.drawable.selector_discovery_large,
                    "找人"
                ).setInactiveIcon(ContextCompat.getDrawable(this, R.drawable.selector_discovery))
            )
            .addItem(
                BottomNavigationItem(
                    R.drawable.selector_moments_large,
                    "小事"
                ).setInactiveIcon(ContextCompat.getDrawable(this, R.drawable.selector_moments))
            )
            .addItem(
                channelImageNavItem
            )
            .addItem(
                BottomNavigationItem(
                    R.drawable.selector_my_large,
                    "我的"
                ).setInactiveIcon(ContextCompat.getDrawable(this, R.drawable.selector_my)).setBadgeItem(mineDotBadge)
            )
            .initialise()

        //初始化
        mineDotBadge?.hide()
        chatBadge?.hide()
        // Position 2 is handled twice: selecting the moments tab switches to it, and selecting it
        // again while active refreshes its current list.
        bar.setTabSelectedListener(object : BottomNavigationBar.OnTabSelectedListener {
            override fun onTabSelected(position: Int) {
                when (position) {
                    0 -> {
                        switchFragment(liveIndexFragment, "TabLiveIndexFragment")
                    }
                    1 -> {
                        switchFragment(discoveryFragment, "TabDiscoveryFragment")
                        // Tabs 1 to 3 each send an analytics event with empty JSON properties.
                        SensorsDataAPI.sharedInstance(this@MainActivity)
                            .track("clickWildCallTab", JSONObject())
                    }
                    2 -> {
                        switchFragment(momentsFragment, "TabMomentsFragment")
                        SensorsDataAPI.sharedInstance(this@MainActivity).track(
                            "clickFeedTab",
                            JSONObject()
                        )
                    }
                    3 -> {
                        switchFragment(conversationFragment, "TabConversationFragment")
                        SensorsDataAPI.sharedInstance(this@MainActivity).track(
                            "clickMessageTab",
                            JSONObject()
                        )
                    }
                    4 -> {
                        switchFragment(mineFragment, "TabMineFragment")
                    }
                }
            }

            override fun onTabReselected(position: Int) {
                when (position) {
                    2 -> refreshMoments()
                }
            }

            override fun onTabUnselected(position: Int) {}
        })
        // All five fragments are added in one commit; the other four are hidden immediately, and
        // the index fragment is added last and left visible.
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.main_container, discoveryFragment, "TabDiscoveryFragment")
        transaction.hide(discoveryFragment)
        transaction.add(R.id.main_container, momentsFragment, "TabMomentsFragment")
        transaction.hide(momentsFragment)
        transaction.add(R.id.main_container, conversationFragment, "TabConversationFragment")
        transaction.hide(conversationFragment)
        transaction.add(R.id.main_container, mineFragment, "TabMineFragment")
        transaction.hide(mineFragment)
        transaction.add(R.id.main_container, liveIndexFragment, "TabLiveIndexFragment")
        transaction.commit()
    }

    fun refreshMoments() {
        momentsFragment.refreshCurrentTab()
    }

    fun forwardBundleToLive(bundle: MainBundle) {
        // This and forwardBundleToLiveIndex both hand the bundle to the index fragment.
        liveIndexFragment.putMainBundle(bundle)
    }

    fun forwardBundleToLiveIndex(bundle: MainBundle) {
        liveIndexFragment.putMainBundle(bundle)
    }

    fun selectTab(position: Int) {
        val bar = findViewById<BottomNavigationBar>(R.id.bottom_navigation_bar)
        // Selecting through the bar fires the tab listener, so the fragment switch follows.
        bar.selectTab(position)
    }

    /**
     * 更新消息总数角标
     *
     * @param count 消息总数
     */
    fun updateUnreadCount(count: Long) {
        val text: String
        // For example, 150 shows "99+" and 42 shows "42"; nothing checks for negative counts.
        text = if (count > 99) "99+" else count.toString()
        chatBadge?.setText(text)
        // Both chat badges are shown, but only the one attached on this API level appears.
        chatBadge?.show()
        chatDotBadge?.show()
    }

    fun forwardToConversation(bundle: MainBundle) {
        conversationFragment.putMainBundle(bundle)
    }

    private fun switchFragment(target: Fragment, tag: String) {
        // Selecting the tab already shown does nothing; otherwise one transaction hides the old
        // fragment and shows the new one.
        if (currentFragment != target) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.hide(currentFragment)
            transaction.show(target)
            transaction.commit()
            currentFragment = target
        }
    }

    /**
     * 更新我的角标
     */
    fun updateMineBadge() {
        // The dot stays until refreshMineBadge hides it.
        mineDotBadge?.show()
    }

}
