/*
 * Hosts a pager of relationship list tabs and keeps the title, a sort button and a running
 * RelationshipCount in step with the selected tab. onCreate asks RelationshipListPresenter to show
 * the tabs. setupTabs installs a given pager adapter and start index, and registers a page
 * listener that records tabIndex and runs onTabSelected. The update*Count methods store each count
 * through setCount, and they change the title only when their index is the current tab. navigateUp
 * posts the collected counts on RxBus before leaving, and the sort dialog forwards a sort id to
 * the tab-0 BuddyListFragment.
 */
package me.zennerel.user.userinfo.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import me.zennerel.common.widget.SlidingScaleTabLayout
import me.zennerel.model.data.user.RelationshipCount
import me.zennerel.user.search.activity.SearchBridgeActivity
import org.json.JSONObject
import app.imageurl.BaseActivity
import app.call.common.AppConfig
import app.rx.RxBus
import app.friend.list.RelationshipListPresenter
import app.friend.list.RelationshipPagerAdapter
import app.resources.R
import app.service.ServiceRegistry
import app.util.disableAssistAndAutoFill
import app.util.setClickInterval
import user.relationship.fragment.BuddyListFragment
import user.relationship.fragment.ClusterListFragment
import user.relationship.fragment.FanListFragment
import user.relationship.fragment.FolloweeListFragment

/**
 * 关系列表
 *
 */
class RelationshipListActivity : BaseActivity() {

    /**
     * Position of the page now shown. It is set by setupTabs and by the page listener, and the
     * update*Count methods read it to decide whether to change the title.
     */
    private var tabIndex: Int = 0
    /**
     * Kept so that showSortDialog can avoid stacking a second dialog while one is showing, and so
     * that the cancel item can dismiss it.
     */
    private var sortDialog: AlertDialog? = null
    /**
     * Created by setCount when the first count arrives. Until then it stays null, and navigateUp
     * posts nothing.
     */
    private var relationshipCount: RelationshipCount? = null

    /**
     * Despite the name, this holds the presenter. NONE mode builds it without locking, so its
     * first read must happen on a single thread; here that read is in onCreate.
     */
    val adapter by lazy(LazyThreadSafetyMode.NONE) { RelationshipListPresenter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_relationship_list)

        // The divider is kept only in voice mode.
        if (!AppConfig.isVoiceMode()) {
            findViewById<View>(R.id.line).visibility = View.GONE
        }

        adapter.showTabs()
        bindClicks()
    }

    override fun navigateUp() {
        // Counts are posted before super.navigateUp runs, and only when at least one update*Count
        // call has happened.
        relationshipCount?.let {
            RxBus.getDefault().post(it)
        }
        super.navigateUp()
    }

    /**
     * The tabs open profiles from this activity (ProfileAccessTracker.launchFromFragment), so their
     * results arrive here and are handed on to the tabs.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every attached fragment gets the result, including pages that are not visible, so each
        // one has to ignore request codes it did not start.
        supportFragmentManager.fragments.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    private fun bindClicks() {
        findViewById<View>(R.id.fl_search_relation).setClickInterval {
            startActivity(Intent(this, SearchBridgeActivity::class.java))
        }
        findViewById<View>(R.id.iv_buddy_sort).setClickInterval {
            showSortDialog()
        }
    }

    private fun showSortDialog() {
        // An already visible dialog makes this return at once; a dismissed one is replaced by a
        // new dialog.
        sortDialog?.let {
            if (it.isShowing) return
        }
        val dialog = AlertDialog.Builder(this)
                .setTitle("排序")
                .setItems(arrayOf(
                        "身边的老爷",
                        "与我通话最多",
                        "登录时间",
                        "取消"), { dialog, index ->
                    when (index) {
                        // Items map to sort ids as follows: item 0 sends 4, item 1 sends 3 and
                        // item 2 sends 1. These ids go unchanged to BuddyListFragment.updateItem,
                        // and item 3 only dismisses.
                        0 -> applySortOrder(4)
                        1 -> applySortOrder(3)
                        2 -> applySortOrder(1)
                        3 -> sortDialog?.dismiss()
                    }
                })
                .create()
        dialog.disableAssistAndAutoFill()
        sortDialog = dialog
        sortDialog?.show()
    }


    /**
     * In voice mode this opens call history through callService when that service is registered,
     * then finishes with no result. Otherwise it finishes with RESULT_OK and no data.
     */
    fun exitWithResult() {
        if (AppConfig.isVoiceMode()) {
            (ServiceRegistry.callService)?.openCallHistory(this)
            finish()
        } else {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * The adapter must be set before currentItem, because a pager with no adapter ignores the
     * selection. The listener is added after the start item is set, so onTabSelected does not run
     * for the first tab; only updateSortVisibility covers it.
     */
    fun setupTabs(relationShipAdapter: RelationshipPagerAdapter, tabIndex: Int) {
        // Keeps up to four pages alive on each side of the current one, so with four tabs no page
        // is torn down when switching.
        findViewById<ViewPager>(R.id.vp_relationship).offscreenPageLimit = 4
        findViewById<ViewPager>(R.id.vp_relationship).adapter = relationShipAdapter
        findViewById<ViewPager>(R.id.vp_relationship).currentItem = tabIndex
        this.tabIndex = tabIndex
        findViewById<ViewPager>(R.id.vp_relationship).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageSelected(position: Int) {
                this@RelationshipListActivity.tabIndex = position
                onTabSelected(position)
            }
        })
        findViewById<SlidingScaleTabLayout>(R.id.tabs_relationship)
                .setupWithViewPager(findViewById(R.id.vp_relationship))
        updateSortVisibility(tabIndex)
    }

    /**
     * The title clamps a negative count to 0, but setCount stores the raw value. For example,
     * updateFriendsCount(0, -1) on tab 0 stores -1 and shows 友達(0).
     */
    fun updateFriendsCount(i: Int, count: Int) {
        setCount(i, count)
        if (tabIndex == i) {
            title = "友達(${if (count >= 0) count else 0})"
        }
    }

    /**
     * The index passed, not the method called, decides which RelationshipCount field setCount
     * writes.
     */
    fun updateGroupCount(i: Int, count: Int) {
        setCount(i, count)
        if (tabIndex == i) {
            title = "群组(${if (count >= 0) count else 0})"
        }
    }

    fun updateFansCount(i: Int, count: Int) {
        setCount(i, count)
        if (tabIndex == i) {
            title = "粉丝(${if (count >= 0) count else 0})"
        }
    }

    fun updateLikedCount(i: Int, count: Int) {
        setCount(i, count)
        if (tabIndex == i) {
            title = "喜欢(${if (count >= 0) count else 0})"
        }
    }

    fun setCount(i: Int, count: Int) {
        if (relationshipCount == null) {
            relationshipCount = RelationshipCount()
        }
        // The indexes map as follows: 0 to friendsCount, 1 to followeesCount, 2 to followersCount
        // and 3 to chatRoomsCount. Any other index still creates the object but writes no field.
        when (i) {
            0 -> {
                relationshipCount?.friendsCount = count
            }
            1 -> {
                relationshipCount?.followeesCount = count
            }
            2 -> {
                relationshipCount?.followersCount = count
            }
            3 -> {
                relationshipCount?.chatRoomsCount = count
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout.
     */
    fun updateSortVisibility(tabIndex: Int) {
        findViewById<ImageView>(R.id.iv_buddy_sort)
                .visibility = if (tabIndex == 0) View.VISIBLE else View.INVISIBLE
    }

    private fun onTabSelected(tabIndex: Int) {
        // The fragment is found by the tag that makeFragmentTag builds from the pager id and the
        // position. A page not yet created gives null, and the is-checks below then skip the
        // refresh.
        val name = makeFragmentTag(findViewById<ViewPager>(R.id.vp_relationship).id, tabIndex)
        val fragment = supportFragmentManager.findFragmentByTag(name)
        // Each branch sets the sort button the same way updateSortVisibility does, refreshes the
        // fragment's title or tab count, and sends one analytics event with an empty property
        // object.
        when (tabIndex) {
            0 -> {
                findViewById<View>(R.id.iv_buddy_sort)
                        .visibility = View.VISIBLE
                if (fragment is BuddyListFragment) {
                    fragment.updateTitle()
                }
                SensorsDataAPI.sharedInstance(this).track("clickFriendTab", JSONObject())
            }
            1 -> {
                findViewById<View>(R.id.iv_buddy_sort)
                        .visibility = View.INVISIBLE
                if (fragment is FolloweeListFragment) {
                    fragment.updateTitle()
                }

                SensorsDataAPI.sharedInstance(this).track("clickLikeTab", JSONObject())
            }
            2 -> {
                findViewById<View>(R.id.iv_buddy_sort)
                        .visibility = View.INVISIBLE
                if (fragment is FanListFragment) {
                    fragment.updateTabCount()
                }

                SensorsDataAPI.sharedInstance(this).track("clickLikedTab", JSONObject())
            }
            3 -> {
                findViewById<View>(R.id.iv_buddy_sort)
                        .visibility = View.INVISIBLE
                if (fragment is ClusterListFragment) {
                    fragment.updateTitle()
                }

                SensorsDataAPI.sharedInstance(this).track("clickGroupTab", JSONObject())
            }
        }
    }

    private fun applySortOrder(id: Int) {
        // Always targets position 0, because the sort button is visible only on tab 0. If that
        // fragment is missing, the sort id is dropped.
        val name = makeFragmentTag(findViewById<ViewPager>(R.id.vp_relationship).id, 0)
        val fragment = supportFragmentManager.findFragmentByTag(name)
        if (fragment is BuddyListFragment) {
            fragment.updateItem(id)
        }
    }
}
