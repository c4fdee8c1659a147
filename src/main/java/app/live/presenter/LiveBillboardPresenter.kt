/*
 * Drives a billboard screen with two rank categories and four time-period pages. loadRankTabs
 * stores the value observeUserId delivers in selectedPosition and installs a RankPagerAdapter. The
 * two select methods switch rankType, reload the visible page through refreshTabTitles and track
 * an analytics event. showLiveInfo fetches a live's details and hands them to LiveRoomManager to
 * enter the room.
 */
package app.live.presenter

import android.annotation.SuppressLint
import androidx.fragment.app.Fragment

import app.imageurl.BasePresenter
import app.net.api.ApiManager
import app.net.api.WebUrlConfig
import app.net.callback.ApiCallback
import app.live.room.LiveRoomManager
import app.rx.SchedulerProvider
import live.dialog.BillboardFragment
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.live.activity.LiveBillboardActivity
import me.zennerel.model.data.live.LiveInfo

import org.json.JSONObject
import timber.log.Timber

class LiveBillboardPresenter(activity: LiveBillboardActivity) : BasePresenter<LiveBillboardActivity>(activity) {

    // 1-收礼榜，2-送礼榜
    private var rankType = 1

    /**
     * Stays 0 until observeUserId's callback runs, and while it is 0 refreshTabTitles does
     * nothing.
     */
    private var selectedPosition: Int = 0

    fun selectGiftRank() {
        // Reselecting the active category returns here, so neither a reload nor an analytics event
        // fires.
        if (rankType == 1) {
            return
        }
        rankType = 1
        refreshTabTitles()
        SensorsDataAPI.sharedInstance(view).track("getGiftRankTab", JSONObject())
    }

    fun selectGiveGiftRank() {
        if (rankType == 2) {
            return
        }
        rankType = 2
        refreshTabTitles()
        SensorsDataAPI.sharedInstance(view).track("giveGiftRankTab", JSONObject())
    }

    fun loadRankTabs() {
        observeUserId {
            selectedPosition = it
            view?.let { activity -> activity.setupViewPager(RankPagerAdapter(activity.supportFragmentManager)) }
        }
        // Tracked on every call, whether or not the callback above has run yet.
        SensorsDataAPI.sharedInstance(view).track("getGiftRankTab", JSONObject())
    }

    @SuppressLint("RestrictedApi")
    fun refreshTabTitles() {
        // A selectedPosition of 0 means no fragment is reloaded.
        if (selectedPosition == 0) {
            return
        }
        val baseType: Int = if (rankType == 1) 1 else 2
        // The index is the fragment's position in the manager's whole fragments list, and it is
        // compared with the pager's current page index.
        view?.supportFragmentManager?.fragments?.forEachIndexed { index: Int, fragment: Fragment ->
            if (fragment is BillboardFragment) {
                // Maps the category and index to the type appended to the rank URL. Category 1
                // gives 9, 1, 2, 3 for indexes 0 to 3, and category 2 gives 10, 4, 5, 6. Any other
                // index gives 1. For example, category 2 with the fragment at index 1 loads
                // liveRankListUrl followed by 4.
                val type = when (baseType) {
                    1 -> when (index) {
                        0 -> 9
                        1 -> 1
                        2 -> 2
                        3 -> 3
                        else -> 1
                    }
                    2 -> when (index) {
                        0 -> 10
                        1 -> 4
                        2 -> 5
                        3 -> 6
                        else -> 1
                    }
                    else -> 1
                }

                val uri = WebUrlConfig.liveRankListUrl + type
                val activity = view
                // Only the fragment whose index matches the current page is reloaded; the others
                // are left as they are.
                if (activity != null && index == activity.getCurrentPageIndex()) {
                    Timber.d(uri)
                    fragment.loadUrl(uri)
                }
            }
        }
    }

    fun showLiveInfo(liveId: String, livePosition: String?, positionOrderNum: Int) {
        ApiManager.apiService.getLiveInfo(liveId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<LiveInfo>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(liveInfo: LiveInfo) {
                        // The position and order number are passed through as given, and
                        // livePosition may be null.
                        val roomManager = LiveRoomManager.withLiveInfo(liveInfo)
                                .withLivePosition(livePosition)
                                .withPositionOrderNum(positionOrderNum)
                        val activity = view
                        // If the activity is gone when the response arrives, no room is entered.
                        if (activity != null) {
                            roomManager.enterRoom(activity)
                        }
                    }
                })
    }
}
