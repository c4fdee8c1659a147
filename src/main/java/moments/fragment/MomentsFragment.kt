/*
 * Hosts one moments feed, whose type is chosen through newInstance and whose loading and list
 * logic sit in a MomentsListPresenter built in onCreate with this fragment. Lifecycle events are
 * passed on: pause clears voice state when MomentsFeatureFlags.enabled and then disposes, resume
 * redraws the presenter's adapter, and destroying the view detaches the presenter. The public
 * show, hide and refresh methods only toggle views and are left for outside callers.
 */
package moments.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.imageurl.BaseFragment
import app.moments.ColorRes
import app.moments.LayoutRes
import app.moments.MomentsFeatureFlags
import app.moments.StringRes
import app.moments.ViewId
import app.moments.adapter.MomentsDetailAdapter
import app.moments.messagebox.MomentsListPresenter
import me.zennerel.common.widget.SwipeRefreshTableView

class MomentsFragment : BaseFragment() {

  companion object RelationListFactory {
    fun newInstance(type: Int): MomentsFragment {
      val fragment = MomentsFragment()
      val bundle = Bundle()
      bundle.putInt("momentsType", type)
      fragment.arguments = bundle
      return fragment
    }
  }

  /**
   * Null until onCreate; every use goes through ?., so calls made before then are skipped.
   */
  var presenter: MomentsListPresenter? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    presenter = MomentsListPresenter(this)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(LayoutRes.moments_fragment_index, container, false)
  }

  override fun onDestroyView() {
    presenter?.detach()
    super.onDestroyView()
  }

  override fun onPause() {
    if (MomentsFeatureFlags.enabled) {
      presenter?.clearVoiceState()
    }
    presenter?.dispose()
    super.onPause()
  }

  override fun onResume() {
    super.onResume()
    presenter?.adapter?.notifyDataSetChanged()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    view.findViewById<TextView>(ViewId.tv_empty_label).setText(StringRes.moments_empty_hint)
    view.findViewById<TextView>(ViewId.tv_empty_action).visibility = View.GONE
    view.findViewById<TextView>(ViewId.tv_network_action).setOnClickListener {
      hideNetworkError()
      // true is sent from retry and pull-to-refresh, false only from load-more.
      presenter?.loadMoments(true)
    }
    // The default of 1 also covers a fragment built without newInstance, which gives the recommend
    // hint.
    val type = arguments?.getInt("momentsType", 1) ?: 1
    presenter?.setupFeed(type)
    // Replaces the generic hint set above with a type-specific one.
    showEmptyHint(type)
  }

  fun setupViews(adapter: MomentsDetailAdapter) {
    requireView().findViewById<SwipeRefreshTableView>(ViewId.rcv_moments).setColorSchemeResources(ColorRes.schemeColor1, ColorRes.schemeColor2, ColorRes.schemeColor3, ColorRes.schemeColor4)
    requireView().findViewById<SwipeRefreshTableView>(ViewId.rcv_moments).setProgressBackgroundColorSchemeResource(ColorRes.schemeBackground)
    requireView().findViewById<SwipeRefreshTableView>(ViewId.rcv_moments).setAdapter(adapter)
    requireView().findViewById<SwipeRefreshTableView>(ViewId.rcv_moments).setOnRefreshListener {
      hideNetworkError()
      presenter?.loadMoments(true)
    }
    requireView().findViewById<SwipeRefreshTableView>(ViewId.rcv_moments).setOnLoadMoreListener {
      presenter?.loadMoments(false)
    }
  }

  private fun showEmptyHint(type: Int) {
    // Type 1 shows the recommend hint; 2 and any other value show the friends hint.
    requireView().findViewById<TextView>(ViewId.tv_empty_label).text = when (type) {
      1 -> getString(StringRes.moments_empty_hint_recommend)
      2 -> getString(StringRes.moments_empty_hint_friends)
      else -> getString(StringRes.moments_empty_hint_friends)
    }
  }

  fun setMomentsLoading(loading: Boolean) {
    presenter?.refreshOnVisible(loading)
  }

  fun showEmptyView() {
    view?.findViewById<LinearLayout>(ViewId.ll_empty)?.visibility = View.VISIBLE
  }

  fun hideEmptyView() {
    view?.findViewById<LinearLayout>(ViewId.ll_empty)?.visibility = View.GONE
  }

  fun showNetworkError() {
    // Hides the empty panel first so the two panels are not shown at once.
    hideEmptyView()
    view?.findViewById<LinearLayout>(ViewId.ll_network_error)?.visibility = View.VISIBLE
  }

  fun hideNetworkError() {
    view?.findViewById<LinearLayout>(ViewId.ll_network_error)?.visibility = View.GONE
  }

  fun stopRefreshing() {
    view?.findViewById<SwipeRefreshTableView>(ViewId.rcv_moments)?.isRefreshing = false
  }

  fun startRefreshing() {
    // Uses requireView, so calling this with no view throws IllegalStateException, unlike
    // stopRefreshing, which does nothing then.
    requireView().findViewById<SwipeRefreshTableView>(ViewId.rcv_moments).isRefreshing = true
    scrollToTop()
  }

  fun scrollToTop() {
    requireView().findViewById<SwipeRefreshTableView>(ViewId.rcv_moments).recyclerView.layoutManager?.scrollToPosition(0)
  }
}
