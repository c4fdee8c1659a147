/*
 * Shows gift rankings in a tabbed pager, with income and consumption modes chosen from the
 * action-bar menu and handled by LiveBillboardPresenter. setupViewPager attaches a
 * RankPagerAdapter to the pager and tabs. advanceTab counts up in tabIndex, and tab titles are
 * refreshed once that count reaches 4.
 */
package me.zennerel.live.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.viewpager.widget.ViewPager
import app.imageurl.BaseActivity
import app.call.common.ChannelUtil
import app.module.live.R
import app.live.presenter.LiveBillboardPresenter
import app.live.presenter.RankPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.jakewharton.rxbinding4.viewpager.pageSelections

class LiveBillboardActivity : BaseActivity() {
    private val presenter = LiveBillboardPresenter(this)
    private var tabIndex: Int = 0

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // The light status-bar flag exists only from API 23 (M). Assigning it replaces any other
        // system UI flags on the decor view.
        if (ChannelUtil.isMainChannel() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val decorView = window.decorView
            val option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            decorView.systemUiVisibility = option
        }
        setContentView(R.layout.live_activity_billboard)
        setTitle(R.string.title_live_billboard_income)
        loadData()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.live_billboard, menu)
        return true
    }

    override fun onDestroy() {
        presenter.destroy()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        val id = item.itemId

        // The title is changed before the presenter switches ranking, and the item still goes to
        // super.
        if (id == R.id.menu_billboard_in) {
            setTitle(R.string.title_live_billboard_income)
            presenter.selectGiftRank()
        } else if (id == R.id.menu_billboard_out) {
            setTitle(R.string.title_live_billboard_consume)
            presenter.selectGiveGiftRank()
        }

        return super.onOptionsItemSelected(item)
    }

    fun setupViewPager(adapter: RankPagerAdapter) {
        val viewPager = findViewById<ViewPager>(R.id.vp_container)!!
        // Four pages on each side of the current one stay alive, so switching tabs does not
        // recreate them.
        viewPager.offscreenPageLimit = 4
        viewPager.adapter = adapter

        val tabLayout = findViewById<TabLayout>(R.id.tabs_info)!!
        tabLayout.setupWithViewPager(viewPager)

        // The presenter holds this subscription. A page selection refreshes titles only while
        // tabIndex is exactly 4.
        presenter.addDisposable(viewPager.pageSelections().subscribe {
            if (tabIndex == 4)
                presenter.refreshTabTitles()
        })
    }

    fun getCurrentPageIndex(): Int {
        // Returns -1 when the pager is not in the layout.
        return findViewById<ViewPager>(R.id.vp_container)?.currentItem ?: -1
    }

    fun getTabIndex(): Int {
        return tabIndex
    }

    fun getPresenter(): LiveBillboardPresenter {
        return presenter
    }

    fun advanceTab() {
        // Only the step from 3 to 4 triggers a refresh; later calls keep counting without
        // refreshing.
        tabIndex++
        if (tabIndex == 4) {
            presenter.refreshTabTitles()
        }
    }

    fun loadData() {
        presenter.loadRankTabs()
    }
}
