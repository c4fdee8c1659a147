/*
 * Drives the main moments feed in a fragment: it builds the detail adapter, pages moments from the
 * server and keeps the empty and network-error views in step with the adapter's contents.
 * setupFeed stores the feed mode and attaches the adapter, and until the first successful load it
 * also starts a refresh. loadMoments then requests pages using a cursor and a start index, and
 * each successful reply advances both. Removals after a dismissal and locally created moments
 * update the same adapter and then re-check the empty state.
 */
package app.moments.messagebox

import android.Manifest
import android.os.Build
import app.call.common.ChannelUtil
import app.network.NetworkUtils
import app.download.PermissionUtils
import app.imageurl.BaseActivity
import app.moments.MomentsFeatureFlags
import app.moments.R
import app.moments.adapter.MomentsDetailAdapter
import moments.fragment.MomentsFragment
import app.net.api.ApiManager
import app.net.observer.ResultObserver
import app.rx.SchedulerProvider
import app.service.ServiceRegistry
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.model.data.moments.Moment
import me.zennerel.model.data.moments.MomentsList
import me.zennerel.model.exception.PwError
import java.util.HashMap

class MomentsListPresenter(fragment: MomentsFragment) : MomentFeedPresenter(fragment.activity as BaseActivity) {
    private var fragment: MomentsFragment? = fragment
    /**
     * Mode 1, when channel data is enabled, makes refreshes and new posts add the adapter's empty
     * item.
     */
    private var feedMode: Int = 1
    private var nextCursor: Long = 0
    private var startIndex: Int = 0
    /**
     * Cleared by the first successful load, so later setupFeed calls no longer start a refresh.
     */
    private var autoLoad: Boolean = true

    /**
     * Built on first access without locking, so it must be touched from one thread and only while
     * the fragment has a context.
     */
    val adapter: MomentsDetailAdapter by lazy(LazyThreadSafetyMode.NONE) {
        if (ChannelUtil.AppConfig.isChannelDataEnabled()) {
            // With channel data enabled, the adapter gets a click action that first needs the
            // audio-recording permission and then a network before it opens the call page through
            // the registered call service.
            MomentsDetailAdapter(fragment.context!!, this@MomentsListPresenter) {
                if (!PermissionUtils.isPermissionGranted(fragment.context, Manifest.permission.RECORD_AUDIO)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // This only requests the permission and returns; the user has to tap again
                        // after granting it.
                        activity?.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 2307)
                    }
                    return@MomentsDetailAdapter
                }
                if (!NetworkUtils.isNetworkAvailable()) {
                    activity?.showToast(R.string.network_disabled)
                    return@MomentsDetailAdapter
                }
                val activity = activity
                if (activity != null) {
                    ServiceRegistry.callService?.openCallPage(activity)
                }
            }
        } else {
            MomentsDetailAdapter(fragment.context!!, this@MomentsListPresenter)
        }
    }

    fun refreshOnVisible(isFirstLoad: Boolean) {
        // Loads only on the first visible pass and only when the feature flag is off.
        if (isFirstLoad && !MomentsFeatureFlags.enabled) {
            loadMoments(true)
        }
    }

    override fun onDissSuccess(position: Int) {
        selectPosition(position)
    }

    fun selectPosition(position: Int) {
        adapter.removeItem(position)
        updateEmptyState()
    }

    fun setupFeed(mode: Int) {
        feedMode = mode
        setFeedType(mode)
        fragment?.setupViews(adapter)
        if (autoLoad) {
            fragment?.startRefreshing()
        }
    }

    private fun updateEmptyState() {
        if (adapter.getDataCount() == 0) {
            fragment?.showEmptyView()
        } else {
            fragment?.hideEmptyView()
        }
    }

    fun loadMoments(isRefresh: Boolean) {
        if (isRefresh) {
            clearViews()
            nextCursor = 0
            startIndex = 0
        }
        // Offline, a refresh with an empty list shows the network error; a load-more only stops
        // the spinner.
        if (!NetworkUtils.isConnected(fragment?.activity)) {
            fragment?.stopRefreshing()
            if (isRefresh && adapter.getDataCount() == 0) {
                fragment?.showNetworkError()
            }
            return
        }
        val params = HashMap<String, Any>()
        // A refresh omits the cursor and sends start 0, asking for the first page.
        if (!isRefresh) {
            params["next"] = nextCursor
        }
        params["start"] = startIndex
        params["featured"] = getFeedType()
        val apiService = ApiManager.apiService
        apiService.getMoments(params)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<MomentsList>() {
                    override fun onSubscribe(disposable: Disposable) {
                        disposables.add(disposable)
                    }

                    override fun onSuccess(momentsList: MomentsList) {
                        autoLoad = false
                        fragment?.stopRefreshing()
                        if (isRefresh) {
                            // Items are cleared only on success, so a failed refresh keeps the
                            // previous moments.
                            adapter.clearItems()
                            if (ChannelUtil.AppConfig.isChannelDataEnabled() && feedMode == 1) {
                                adapter.showEmpty()
                            }
                        }
                        nextCursor = momentsList.next
                        // For example, a reply with next 1500 and end 20 makes the following
                        // load-more send next 1500 and start 20.
                        startIndex = momentsList.end
                        showMoments(momentsList.moments, momentsList.hasMore)
                    }

                    override fun onError(error: PwError) {
                        fragment?.stopRefreshing()
                        if (isRefresh && adapter.getDataCount() == 0) {
                            fragment?.showNetworkError()
                        }
                    }
                })
    }

    override fun trackMomentCreated(moment: Moment) {
        fragment?.scrollToTop()
        // The new moment goes to the top, and the empty item is added under the same mode rule as
        // on a refresh.
        val addEmptyView = ChannelUtil.AppConfig.isChannelDataEnabled() && feedMode == 1
        adapter.addMoment(moment, addEmptyView)
        updateEmptyState()
    }

    fun showMoments(moments: List<Moment>?, hasMore: Boolean) {
        // A null or empty page stops load-more and redraws the list instead of appending.
        if (moments.isNullOrEmpty()) {
            adapter.isLoadingMore = false
            adapter.notifyDataSetChanged()
        } else {
            appendMoments(moments, hasMore)
        }
        updateEmptyState()
    }

    private fun appendMoments(moments: List<Moment>, hasMore: Boolean) {
        adapter.addItems(moments)
        adapter.isLoadingMore = hasMore
        if (!hasMore) {
            adapter.notifyItemChanged(adapter.itemCount - 1)
        }
    }

}
