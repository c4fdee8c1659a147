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
import f.c.a.c
import f.c.a.i_2
import f.c.a.j_2
import me.obvenia.obvenia.R
import me.zennerel.model.data.main.MainBundle
import org.json.JSONObject

/**
 * Hosts five bottom tabs. Each tab fragment is created once, added in initBottomNavigation, and
 * swapped by switchFragment.
 */
class MainActivity : BaseActivity() {

    companion object {
    }

    private var chatBadge: j_2? = null        // 纯数字角标
    private var mineDotBadge: i_2? = null     // 红点角标
    private var chatDotBadge: i_2? = null     // 红点角标
    private val liveIndexFragment: IndexFragment = IndexFragment.newInstance()
    private val discoveryFragment: DiscoveryFragment = DiscoveryFragment.newInstance()
    private val momentsFragment: MomentsFragment = MomentsFragment.newInstance()
    private val conversationFragment: ConversationView = ConversationView.newInstance()
    private val mineFragment: ProfileDrawerFragment = ProfileDrawerFragment.newInstance()
    /**
     * Starts at liveIndexFragment, position 0, so the first switch away from the index tab has a
     * fragment to replace.
     */
    private var currentFragment: Fragment = liveIndexFragment

    /**
     * In this class the presenter is used only from lifecycle callbacks on the main thread, so the
     * lazy takes no lock.
     */
    private val presenter: MainPresenter by lazy(LazyThreadSafetyMode.NONE) {
        MainPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Badges are created here, before presenter.initialize(), so the update methods find
        // non-null badge fields.
        initBottomNavigation()
        presenter.initialize()
    }

    override fun onDestroy() {
        presenter.destroy()
        RxBus.getInstance().reset()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this, a later getIntent() would still return the intent that first created the
        // activity.
        setIntent(intent)
        presenter.handlePendingIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Only request code 4097 with RESULT_OK moves to position 1, the "找人" tab.
            4097 -> {
                if (resultCode == Activity.RESULT_OK) {
                    selectTab(1)
                }
            }
        }
    }

    override fun finish() {
        super.finish()
        // Runs on every finish() call. Back does not reach it because onBackPressed never
        // finishes.
        presenter.stopSyncService()
    }

    override fun showsHomeButton(): Boolean {
        return false
    }

    override fun onBackPressed() {
        // Back sends the whole task to the background and keeps this activity alive instead of
        // finishing it.
        moveTaskToBack(true)
    }

    // 不调用 super，不保存任何状态
    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(outState: Bundle) {

    }

    private fun createDotBadge(): i_2 {
        val badge = i_2()
        badge.c(0)
            .a(this, 7, 7)
            .d(R.color.COLOR_RED)
        val gravityBadge = badge.a(Gravity.END or Gravity.TOP)
        gravityBadge.a(this, 8)
        return gravityBadge.d()
    }

    private fun createCountBadge(): j_2 {
        val badge = j_2()
        return badge.b(R.color.COLOR_RED)
            .c(R.color.COLOR_LIGHT_WHITE)
            .a(Gravity.END or Gravity.TOP)
            .b(false)
    }

    fun refreshBadges() {
        chatBadge?.d()
        chatDotBadge?.d()
    }

    fun refreshMineBadge() {
        mineDotBadge?.d()
    }

    private fun initBottomNavigation() {
        title = null
        //创建通知角标
        chatBadge = createCountBadge()
        chatDotBadge = createDotBadge()
        mineDotBadge = createDotBadge()
        val channelImageNavItem: c
        // On API 21+ the chat tab shows the numeric badge; below that it shows the dot badge.
        // chatDotBadge exists on all versions but is attached only on older ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            channelImageNavItem = c(
                R.drawable.selector_channel_large,
                "聊天"
            ).a(ContextCompat.getDrawable(this, R.drawable.selector_channel)).a(chatBadge)
        } else {
            channelImageNavItem = c(
                R.drawable.selector_channel_large,
                "聊天"
            ).a(ContextCompat.getDrawable(this, R.drawable.selector_channel)).a(chatDotBadge)
        }
        val bar = findViewById<BottomNavigationBar>(R.id.bottom_navigation_bar)
        // Insertion order fixes the positions used by the listener and selectTab: 首页 0, 找人 1, 小事
        // 2, 聊天 3, 我的 4.
        bar.a(
            c(
                R.drawable.selector_index_large,
                "首页"
            ).a(ContextCompat.getDrawable(this, R.drawable.selector_index))
        )
            .a(
                c(
                    R.drawable.selector_discovery_large,
                    "找人"
                ).a(ContextCompat.getDrawable(this, R.drawable.selector_discovery))
            )
            .a(
                c(
                    R.drawable.selector_moments_large,
                    "小事"
                ).a(ContextCompat.getDrawable(this, R.drawable.selector_moments))
            )
            .a(
                channelImageNavItem
            )
            .a(
                c(
                    R.drawable.selector_my_large,
                    "我的"
                ).a(ContextCompat.getDrawable(this, R.drawable.selector_my)).a(mineDotBadge)
            )
            .c()

        //初始化
        mineDotBadge?.d()
        chatBadge?.d()
        // Positions here must match the item order above. Only position 2 does anything in the
        // second callback; the third callback ignores every position.
        bar.a(object : BottomNavigationBar.c {
            override fun a(position: Int) {
                when (position) {
                    0 -> {
                        switchFragment(liveIndexFragment, "TabLiveIndexFragment")
                    }
                    1 -> {
                        switchFragment(discoveryFragment, "TabDiscoveryFragment")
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

            override fun b(position: Int) {
                when (position) {
                    2 -> refreshMoments()
                }
            }

            override fun c(position: Int) {}
        })
        // Tags match those passed to switchFragment. liveIndexFragment is added last with no call
        // after it, which agrees with currentFragment's initial value.
        val transaction = supportFragmentManager.beginTransaction()
        transaction.a(R.id.main_container, discoveryFragment, "TabDiscoveryFragment")
        transaction.c(discoveryFragment)
        transaction.a(R.id.main_container, momentsFragment, "TabMomentsFragment")
        transaction.c(momentsFragment)
        transaction.a(R.id.main_container, conversationFragment, "TabConversationFragment")
        transaction.c(conversationFragment)
        transaction.a(R.id.main_container, mineFragment, "TabMineFragment")
        transaction.c(mineFragment)
        transaction.a(R.id.main_container, liveIndexFragment, "TabLiveIndexFragment")
        transaction.b()
    }

    fun refreshMoments() {
        momentsFragment.refreshCurrentTab()
    }

    fun forwardBundleToLive(bundle: MainBundle) {
        liveIndexFragment.putMainBundle(bundle)
    }

    fun forwardBundleToLiveIndex(bundle: MainBundle) {
        liveIndexFragment.putMainBundle(bundle)
    }

    fun selectTab(position: Int) {
        val bar = findViewById<BottomNavigationBar>(R.id.bottom_navigation_bar)
        bar.b(position)
    }

    /**
     * 更新消息总数角标
     *
     * @param count 消息总数
     */
    fun updateUnreadCount(count: Long) {
        val text: String
        // For example, 5 gives "5", 99 gives "99", and 100 or more gives "99+".
        text = if (count > 99) "99+" else count.toString()
        chatBadge?.a(text)
        chatBadge?.h()
        chatDotBadge?.h()
    }

    fun forwardToConversation(bundle: MainBundle) {
        conversationFragment.putMainBundle(bundle)
    }

    private fun switchFragment(target: Fragment, tag: String) {
        // References are compared, so selecting the current tab again builds no transaction.
        if (currentFragment != target) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.c(currentFragment)
            transaction.e(target)
            transaction.b()
            currentFragment = target
        }
    }

    /**
     * 更新我的角标
     */
    fun updateMineBadge() {
        mineDotBadge?.h()
    }

}
