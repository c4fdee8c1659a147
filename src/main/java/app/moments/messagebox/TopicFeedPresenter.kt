/*
 * Shows the moments of one topic in a filter screen and lets the user post into that topic. The
 * topic id and text come from the launching intent. showContent attaches the adapter and shows the
 * spinner, and loadMoments pages through the topic's moments with a cursor and a start offset that
 * each successful reply advances. Dismissals remove rows, and locally created moments are inserted
 * only when they belong to this topic; either change is followed by an empty-state check.
 */
package app.moments.messagebox

import android.content.Intent
import app.network.NetworkUtils
import app.moments.adapter.MomentsDetailAdapter
import app.net.api.ApiManager
import app.net.observer.ResultObserver
import app.rx.SchedulerProvider
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.model.data.moments.Moment
import me.zennerel.model.data.moments.MomentsList
import me.zennerel.model.exception.PwError
import me.zennerel.moments.activity.MomentsPostActivity
import me.zennerel.moments.activity.MomentsTopicFilterActivity
import java.util.HashMap

class TopicFeedPresenter(private val filterActivity: MomentsTopicFilterActivity) : MomentFeedPresenter(filterActivity) {
    private var momentsAdapter: MomentsDetailAdapter
    private var offset: Int = 0
    private var nextCursor: Long = 0
    private val topicId: Int
    private val topicContent: String

    init {
        momentsAdapter = MomentsDetailAdapter(filterActivity, this, true)
        val intent = filterActivity.intent
        // A missing id becomes 0 and a missing text becomes empty, which also leaves the title
        // blank.
        topicId = intent.getIntExtra("topic_id", 0)
        topicContent = intent.getStringExtra("topic_content").orEmpty()
        updateTitle()
    }

    private fun updateTitle() {
        if (topicContent.isNotEmpty()) {
            // For example, the topic text "music" shows the title "#music#".
            filterActivity.setTitle("#${topicContent}#")
        } else {
            filterActivity.setTitle("")
        }
    }

    fun openPostForTopic() {
        openPostEditor(topicId, topicContent)
    }

    private fun openPostEditor(topicId: Int, topicContent: String) {
        val intent = Intent(filterActivity, MomentsPostActivity::class.java)
        intent.putExtra("topic_id", topicId)
        intent.putExtra("topic_content", topicContent)
        // Tells the post screen it was opened from a topic feed, with the topic preset.
        intent.putExtra("from", "topic_feed")
        filterActivity.startActivity(intent)
    }

    fun showContent() {
        filterActivity.setupViews(momentsAdapter)
        filterActivity.showRefreshing()
    }

    fun loadMoments(isRefresh: Boolean) {
        if (isRefresh) {
            clearViews()
            nextCursor = 0
            offset = 0
        }
        // Offline, only a refresh on an empty list shows the network error; a load-more only hides
        // the spinner.
        if (!NetworkUtils.isConnected(activity)) {
            filterActivity.hideRefreshing()
            if (isRefresh && momentsAdapter.getDataCount() == 0) {
                filterActivity.showNetworkError()
            }
            return
        }
        val params = HashMap<String, Any>()
        if (!isRefresh) {
            params["next"] = nextCursor
        }
        params["start"] = offset
        // Every request of this feed sends the fixed featured value together with this topic's id.
        params["featured"] = 3
        params["topicId"] = topicId
        val apiService = ApiManager.getApiService()
        apiService.getMoments(params)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<MomentsList>() {
                    override fun onSubscribe(disposable: Disposable) {
                        disposables.add(disposable)
                    }

                    override fun onSuccess(moment: MomentsList) {
                        onMomentsLoaded(isRefresh, moment)
                    }

                    override fun onError(error: PwError) {
                        filterActivity.hideRefreshing()
                        if (isRefresh && momentsAdapter.getDataCount() == 0) {
                            filterActivity.showNetworkError()
                        }
                    }
                })
    }

    fun refreshMoments(isRefresh: Boolean) {
        loadMoments(isRefresh)
    }

    private fun onMomentsLoaded(isRefresh: Boolean, momentsList: MomentsList) {
        filterActivity.hideRefreshing()
        if (isRefresh) {
            // Clearing waits for the reply, so a failed refresh keeps the moments already shown.
            momentsAdapter.clearItems()
        }
        nextCursor = momentsList.next
        offset = momentsList.end
        // A null or empty page stops load-more and redraws the list instead of appending.
        if (momentsList.moments.isNullOrEmpty()) {
            momentsAdapter.isLoadingMore = false
            momentsAdapter.notifyDataSetChanged()
        } else {
            showMoments(momentsList, momentsList.hasMore)
        }
        updateEmptyState()
    }

    private fun updateEmptyState() {
        if (momentsAdapter.getDataCount() == 0) {
            filterActivity.showEmptyView()
        } else {
            filterActivity.hideEmptyView()
        }
    }

    /**
     * The public call and the dismissal callback both remove the row the same way.
     */
    fun selectPosition(position: Int) {
        selectItem(position)
    }

    override fun onDissSuccess(position: Int) {
        selectItem(position)
    }

    private fun selectItem(position: Int) {
        momentsAdapter.removeItem(position)
        updateEmptyState()
    }

    private fun showMoments(momentsList: MomentsList, hasMore: Boolean) {
        momentsAdapter.addItems(momentsList.moments)
        momentsAdapter.isLoadingMore = hasMore
        if (!hasMore) {
            // Rebinds the last position once isLoadingMore turns false.
            momentsAdapter.notifyItemChanged(momentsAdapter.itemCount - 1)
        }
    }

    override fun trackMomentCreated(moment: Moment) {
        // A moment without a topic gets -1. For example, in the feed of topic 12 a new moment in
        // topic 7 is ignored, while one in topic 12 is added at the top.
        val topicId = moment.topic?.topicId ?: -1
        if (topicId != this.topicId) {
            return
        }
        filterActivity.scrollToTop()
        momentsAdapter.addMoment(moment, false)
        updateEmptyState()
    }
}
