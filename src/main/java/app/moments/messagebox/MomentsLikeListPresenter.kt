/*
 * Pages through the likers of one moment and feeds them into a likers adapter that the activity
 * shows. The moment id comes from the launching intent's "moments_id" extra. The constructor
 * builds the adapter, hands it to the activity and shows the refresh spinner, and loadLikers then
 * fetches pages. Each successful page moves the offset to the server's end value, so the next
 * non-refresh call continues from there; a refresh restarts at zero and clears the list when the
 * reply arrives.
 */
package app.moments.messagebox

import app.imageurl.BasePresenter
import app.moments.delivery.MomentsLikersAdapter
import app.net.api.ApiManager
import app.net.observer.ResultObserver
import app.rx.SchedulerProvider
import app.util.orDefault
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.model.data.moments.MomentsLikers
import me.zennerel.model.exception.PwError
import me.zennerel.moments.activity.MomentsLikeListActivity

/**
 * 赞列表Presenter
 */
class MomentsLikeListPresenter(activity: MomentsLikeListActivity) : BasePresenter<MomentsLikeListActivity>(activity) {
    private val likersAdapter: MomentsLikersAdapter
    private var offset: Int = 0
    /**
     * Read once at construction; a null id finishes the activity and turns every loadLikers call
     * into a no-op.
     */
    private var momentsId: String? = activity.intent.getStringExtra("moments_id")

    init {
        if (momentsId == null) {
            this.activity?.finish()
        }
        likersAdapter = MomentsLikersAdapter(activity)
        activity.setupView(likersAdapter)
        activity.showRefreshing()
    }

    fun loadLikers(isRefresh: Boolean) {
        if (isRefresh) {
            offset = 0
        }
        val apiService = ApiManager.getApiService()
        // Copied to a local so the null check smart-casts, since the property is a mutable var.
        val momentsId = momentsId
        if (momentsId != null) {
            apiService.getMomentLikers(momentsId, offset)
                    .compose(SchedulerProvider.ioToMain())
                    .subscribe(object : ResultObserver<MomentsLikers>() {
                        override fun onSubscribe(d: Disposable) {
                            // Registered with the presenter so the request can be disposed
                            // together with it.
                            addDisposable(d)
                        }

                        override fun onSuccess(result: MomentsLikers) {
                            activity?.hideRefreshing()
                            if (isRefresh) {
                                // Clearing waits for the reply, so the old list stays visible
                                // while a refresh is in flight.
                                likersAdapter.clearItems()
                            }
                            // For example, a page answered with end 20 makes the next load-more
                            // call request offset 20.
                            offset = result.end
                            // An empty page stops load-more; the empty view shows only when no
                            // liker is listed.
                            if (result.users.isNullOrEmpty()) {
                                likersAdapter.isLoadingMore = false
                                likersAdapter.notifyDataSetChanged()
                                if (likersAdapter.isItemsEmpty()) activity?.showEmptyView()
                            } else {
                                activity?.hideEmptyView()
                                appendLikers(result.users.orDefault(), result.hasMore)
                            }
                        }

                        override fun onError(error: PwError) {
                            activity?.hideRefreshing()
                            if (isRefresh) {
                                // A failed load-more leaves the list as it is; only a failed
                                // refresh shows the empty view.
                                activity?.showEmptyView()
                            }
                        }
                    })
        }
    }

    private fun appendLikers(likers: List<MomentsLikers.User>, hasMore: Boolean) {
        likersAdapter.addItems(likers)
        likersAdapter.isLoadingMore = hasMore
        if (!hasMore) {
            // Rebinds the last position once isLoadingMore turns false, so that row reflects that
            // paging stopped.
            likersAdapter.notifyItemChanged(likersAdapter.itemCount - 1)
        }
    }

}
