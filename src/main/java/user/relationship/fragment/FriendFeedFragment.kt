/*
 * Made by newInstance; the presenter is created for the user id once the view exists and is bound
 * then. setupView, onViewReady, finishLoading, the empty view calls and the dialog call are its
 * way back into the fragment. A loading flag, set by every request and cleared only by
 * finishLoading, keeps pull-to-refresh and the scroll listener from starting a second load.
 * Playback is stopped on pause and again on view teardown.
 */
package user.relationship.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.buddy.list.adapter.MomentsAdapter
import app.friend.list.FriendFeedPresenter
import app.imageurl.BaseFragment
import app.main.common.dialog.DissTypeDialog
import kotlinx.android.synthetic.main.user_fragment_friend_feed.*
import me.obvenia.obvenia.R
import me.zennerel.model.data.moments.Moment

/**
 * The 动态 tab of a profile: the user's moments, newest first. Pull to refresh reloads from the
 * first page; reaching the end while the server has more loads the next page. The "more" button
 * of a row deletes one's own moment or dislikes/reports another's.
 */
class FriendFeedFragment : BaseFragment() {

    private var presenter: FriendFeedPresenter? = null
    /**
     * Shared guard for the first load, refresh and next page.
     */
    private var loading = false

    companion object {
        fun newInstance(userId: Int, isSelf: Boolean): FriendFeedFragment {
            val fragment = FriendFeedFragment()
            fragment.arguments = Bundle().apply {
                putInt("userId", userId)
                putBoolean("isSelf", isSelf)
            }
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.user_fragment_friend_feed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Missing arguments give user id 0.
        presenter = FriendFeedPresenter(this, arguments?.getInt("userId") ?: 0)
        presenter?.bindView()
    }

    override fun onPause() {
        super.onPause()
        presenter?.stopPlayback()
    }

    override fun onDestroyView() {
        // Playback stops and disposeAll runs before the presenter is destroyed. The field is
        // nulled before super, so later calls through presenter?. do nothing.
        presenter?.stopPlayback()
        presenter?.disposeAll()
        presenter?.onDestroy()
        presenter = null
        super.onDestroyView()
    }

    fun setupView(adapter: MomentsAdapter) {
        swipe_friend_feed.setOnRefreshListener {
            loading = true
            presenter?.loadMoments(true)
        }
        val manager = LinearLayoutManager(context)
        rcv_friend_feed.layoutManager = manager
        rcv_friend_feed.adapter = adapter
        rcv_friend_feed.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // The last row is the load-more footer; it shows "loading" while more pages exist.
                if (!loading && newState == RecyclerView.SCROLL_STATE_IDLE && adapter.isLoadingMore
                        && manager.findLastVisibleItemPosition() >= adapter.itemCount - 1) {
                    // Unlike the followee list, a partly visible footer is enough: with 10 moments
                    // plus the footer, itemCount is 11 and a last visible position of 10 starts
                    // the next page.
                    loading = true
                    presenter?.loadMoments(false)
                }
            }
        })
    }

    fun onViewReady() {
        // First load: the flag and the spinner are set together, then the first page is requested.
        loading = true
        swipe_friend_feed?.isRefreshing = true
        presenter?.loadMoments(true)
    }

    fun finishLoading() {
        loading = false
        swipe_friend_feed?.isRefreshing = false
    }

    fun showEmptyView(isOwnUser: Boolean) {
        ll_feed_empty?.visibility = View.VISIBLE
        // Different text for one's own profile and for another user's.
        tv_feed_empty?.setText(if (isOwnUser) R.string.user_feed_empty_self else R.string.user_feed_empty)
    }

    fun hideEmptyView() {
        ll_feed_empty?.visibility = View.GONE
    }

    /** A moment just posted goes to the top; the list follows it there. */
    fun onMomentAdded() {
        rcv_friend_feed?.scrollToPosition(0)
    }

    fun showDissDialog(moment: Moment, position: Int) {
        // Nothing is shown when the presenter or the host activity is already gone.
        val presenter = presenter ?: return
        if (moment.isOwner) {
            val activity = activity ?: return
            // Deletion runs only from the confirm button; cancel just closes the dialog.
            AlertDialog.Builder(activity)
                    .setMessage(R.string.user_feed_delete)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.user_feed_delete_confirm) { _, _ ->
                        presenter.deleteMoment(moment.momentId, position)
                    }.create().show()
            return
        }
        val dialog = DissTypeDialog.newInstance(presenter.getReasonList())
        // The picked reason id and the report choice go to reportMoment with the moment itself;
        // the last argument is null.
        dialog.setOnDissTypeChangedListener { reasonId, isReport ->
            presenter.reportMoment(moment.momentId, moment, reasonId, isReport, null)
        }
        addChildFragment(dialog, "dissDialog")
    }
}
