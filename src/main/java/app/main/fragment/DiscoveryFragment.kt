/*
 * Hosts the discovery tab's card deck and hands every user action to an ExplorePresenter that is
 * created in onViewCreated. The presenter calls back into the public show and hide methods to
 * switch between the loading, empty, error and card layouts, and to raise dialogs. The fragment
 * passes tab visibility, activity results and permission results to the presenter, and releases it
 * when the view goes. The guide, limit and match dialogs all test and set the global
 * AppState.ready flag. Nothing in this class clears that flag, so once one of these dialogs has
 * set it, none of the three is added again from here.
 */
package app.main.fragment

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.call.common.AppState
import app.conversation.presenter.ExplorePresenter
import app.discovery.adapter.CardAdapter
import app.discovery.dialog.DiscoveryGuideDialog
import app.discovery.dialog.FriendDialogFragment
import app.discovery.dialog.LimitDialogFragment
import app.imageurl.BaseFragment
import kotlinx.android.synthetic.main.tab_discovery.*
import me.obvenia.obvenia.R

/**
 * The 找人 tab: a deck of recommended users (ExplorePresenter loads the cards and acts on swipes),
 * with the loading, empty and error states, the feed and profile guides, and the match dialog.
 */
class DiscoveryFragment : BaseFragment() {

    companion object {
        fun newInstance(): DiscoveryFragment = DiscoveryFragment()
    }

    /**
     * Null until onViewCreated; every call goes through ?., so a click or callback that arrives
     * without a presenter does nothing.
     */
    private var presenter: ExplorePresenter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.tab_discovery, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter is created before the listeners, initCards and setUpSwipeLayout, because
        // all of them use it.
        presenter = ExplorePresenter(this)
        tv_retry.setOnClickListener {
            presenter?.fetchCards(true)
        }
        tv_refresh_cards.setOnClickListener {
            presenter?.fetchCards(true)
        }
        iv_anonycall.setOnClickListener { presenter?.startAnonymousCall() }
        iv_explore_help.setOnClickListener { presenter?.openWebPage() }
        ll_feed_guide.setOnClickListener { presenter?.showDiscoveryGuide() }
        iv_feed_guide_close.setOnClickListener { presenter?.onFeedGuideClosed() }
        ll_profile_guide.setOnClickListener {
            ll_profile_guide.visibility = View.GONE
            presenter?.openProfileUpdate()
        }
        // The loading layout goes up before initCards, so there is a placeholder while the first
        // page is fetched.
        showLoadingMore()
        presenter?.initCards()
        presenter?.requestLocationPermission()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Leaving the tab stops any audio that is playing and reports the tab's stats. Coming back
        // lets the presenter show a guide it kept pending.
        if (hidden) {
            presenter?.let {
                if (it.audioPlayer.isPlaying) {
                    it.stopAudio()
                }
                it.reportExploreStats()
            }
        } else {
            presenter?.onShowPendingGuide()
        }
    }

    override fun onDestroyView() {
        // release runs before detach, and both run before super, while the views still exist.
        presenter?.release()
        presenter?.detach()
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter?.onActivityResultRelation(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array means the request was interrupted. A single denied permission also
        // ends here, without telling the presenter.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            presenter?.onPermissionGranted(requestCode)
        }
    }

    fun setUpSwipeLayout(adapter: CardAdapter?) {
        // The presenter is registered as the swipe listener before the adapter is set, so the deck
        // has its listener from the first card.
        swipe_card_layout.onSwipeListener = presenter
        swipe_card_layout.setAdapter(adapter)
    }

    /** The first page is on its way. */
    fun showLoadingMore() {
        ll_loading.visibility = View.VISIBLE
        ll_empty_cards.visibility = View.GONE
        ll_load_error.visibility = View.GONE
    }

    fun hideLoading() {
        ll_loading.visibility = View.GONE
    }

    fun refreshCards() {
        ll_empty_cards.visibility = View.GONE
        ll_load_error.visibility = View.GONE
        swipe_card_layout.visibility = View.VISIBLE
        swipe_card_layout.refresh()
    }

    fun showEmptyCards() {
        ll_loading.visibility = View.GONE
        ll_load_error.visibility = View.GONE
        ll_empty_cards.visibility = View.VISIBLE
    }

    fun showLoadError() {
        ll_loading.visibility = View.GONE
        ll_empty_cards.visibility = View.GONE
        ll_load_error.visibility = View.VISIBLE
    }

    /**
     * The top card leaves the deck as liked, flying to the side in [reverse]; [byButton] tells the
     * presenter it was the like button (a like made on the profile page is only animated).
     */
    fun showLoading(reverse: Boolean, byButton: Boolean) {
        swipe_card_layout.swipeTopCard(true, reverse, byButton)
    }

    /** The bar that leads to the voice-moment guide; its text comes from the discovery settings. */
    fun showFeedGuide(content: String?) {
        tv_feed_guide.text = content ?: ""
        ll_feed_guide.visibility = View.VISIBLE
        // The bar is refreshed every time, but the dialog is added at most once. It is skipped
        // while the shared flag is set, or when a child tagged feed_guide already exists, as after
        // a configuration change.
        if (AppState.ready || childFragmentManager.findFragmentByTag("feed_guide") != null) {
            return
        }
        AppState.ready = true
        val tips = ArrayList<String>()
        // A null or empty text gives the dialog an empty tip list.
        if (!content.isNullOrEmpty()) {
            tips.add(content)
        }
        val dialog = DiscoveryGuideDialog.newInstance(tips)
        dialog.onFeedCompleteListener = presenter
        addChildFragment(dialog, "feed_guide")
    }

    fun hideFeedGuide() {
        ll_feed_guide.visibility = View.GONE
    }

    fun showProfileGuide() {
        ll_profile_guide.visibility = View.VISIBLE
    }

    /** A like was refused (e.g. the day's limit): the server's message, with a way to the feed. */
    fun showError(message: String?) {
        // If the guide or the match dialog has already set the shared flag, this refusal is not
        // shown.
        if (AppState.ready) {
            return
        }
        AppState.ready = true
        addChildFragment(LimitDialogFragment.newInstance(message), "limit")
    }

    fun showMatchDialog(greeting: String?, avatar: String?, uid: Int, name: String?) {
        if (AppState.ready) {
            return
        }
        AppState.ready = true
        addChildFragment(FriendDialogFragment.newInstance(greeting, avatar, uid, name), "friend_match")
    }
}
