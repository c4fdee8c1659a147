/*
 * Hosts a leaderboard screen whose loading is delegated to LiveBillboardPresenter, started in
 * onCreate and destroyed in onDestroy. setupViewPager attaches a supplied adapter to a ViewPager
 * with linked tabs and subscribes to page selections, storing the subscription in the presenter's
 * collection. The options menu switches the presenter between the in and out boards, and
 * visitCount drives presenter.onVisitCountReached once it reaches 3. Page start and end are
 * reported to MobclickAgent.
 */
package me.obvenia.obvenia.activity.kt

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.Menu
import android.view.MenuItem

import com.jakewharton.rxbinding.support.v4.view.RxViewPager
import com.umeng.analytics.MobclickAgent

import me.obvenia.obvenia.R
import me.obvenia.obvenia.presenter.kt.BillboardPagerAdapter
import me.obvenia.obvenia.presenter.kt.LiveBillboardPresenter

class LiveBillboardActivity : BaseActivity() {
    /**
     * Created with the activity instance itself, before onCreate runs.
     */
    val presenter = LiveBillboardPresenter(this)

    var visitCount = 0
        private set

    val currentPage: Int
        get() {
            // Nullable cast, so this returns -1 when the pager is not in the current layout.
            val viewPager = findViewById(R.id.vp_container) as ViewPager?
            return viewPager?.currentItem ?: -1
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_live_billboard)
        MobclickAgent.onEvent(this, "umeLiveBillBoard")
        setTitle("收获榜")
        loadData()

    }

    override fun onResume() {
        MobclickAgent.onPageStart("直播榜单页")
        super.onResume()
    }

    override fun onPause() {
        MobclickAgent.onPageEnd("直播榜单页")
        super.onPause()
    }

    fun setTitleText(format: String) {
        setTitle(format)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_change_billboard, menu)
        // Return true to display menu
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A null item gives a null id, which matches neither action and falls through to super.
        val id = item?.getItemId()
        if (id == R.id.action_billboard_in) {
            presenter.showBillboardIn()
        } else if (id == R.id.action_billboard_out) {
            presenter.showBillboardOut()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun loadData() {
        presenter.start()
    }

    override fun onDestroy() {
        presenter.destroy()
        super.onDestroy()
    }


    fun onTabSwitched() {
        visitCount += 1
        // The count keeps growing past 3, so this equality holds only on the third call.
        if (visitCount == 3) {
            presenter.onVisitCountReached()
        }
    }

    fun setupViewPager(adapter: BillboardPagerAdapter) {
        val viewPager = findViewById(R.id.vp_container) as ViewPager
        // Keeps up to 3 pages on each side of the current one alive.
        viewPager.offscreenPageLimit = 3
        viewPager.adapter = adapter
        val tabLayout = findViewById(R.id.tabs_info) as TabLayout
        tabLayout.setupWithViewPager(viewPager)

        // 切换页面时，若计数已达到 3 则通知 presenter
        val subscription = RxViewPager.pageSelections(viewPager)
                .subscribe {
                    page ->
                    if (visitCount == 3) {
                        presenter.onVisitCountReached()
                    }
                }

        presenter.subscriptions.add(subscription)
    }
}
