/*
 * Shows one user's song lists of a given type in a vertical RecyclerView with loading, empty and
 * network-error states, and loads more rows as the user scrolls to the end. newInstance puts
 * userId and songType into the arguments. onViewCreated copies them into fields, wires the retry
 * button and a scroll listener, shows loading and calls setUpList on the lazily built
 * CyroTixCdPresenter. onActivityResult later reads those fields to reload the list when a
 * successful result matches this fragment's type. Retry and paging both call loadPlaylists, and
 * onDestroyView detaches the presenter.
 */
package app.music.cd.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.BaseFragment
import call.nav.IdIds
import call.nav.LayoutIds
import cyrotix.adapter.CyroTixSongAdapter
import cyrotix.presenter.CyroTixCdPresenter

class SongListFragment : BaseFragment() {
  private var userId: Int = 0 // user whose song lists are shown
  private var songType: Int = 1 // song list type taken from the arguments
  val viewModel by lazy(LazyThreadSafetyMode.NONE) { CyroTixCdPresenter(this) }

  companion object {
    fun newInstance(paramUserId: Int, paramSongType: Int) =
      SongListFragment().apply {
        arguments = Bundle().apply {
          putInt("userId", paramUserId)
          putInt("songType", paramSongType)
        }
      }
  }

  /**
   * Each state method sets all three status views, so at most one stays visible no matter which
   * state came before.
   */
  fun showEmpty() {
    requireView().findViewById<LinearLayout>(IdIds.ll_network_error).visibility = View.GONE
    requireView().findViewById<TextView>(IdIds.tv_empty).visibility = View.VISIBLE
    requireView().findViewById<TextView>(IdIds.tv_loading).visibility = View.GONE
  }

  fun showNetworkError() {
    requireView().findViewById<LinearLayout>(IdIds.ll_network_error).visibility = View.VISIBLE
    requireView().findViewById<TextView>(IdIds.tv_empty).visibility = View.GONE
    requireView().findViewById<TextView>(IdIds.tv_loading).visibility = View.GONE
  }

  override fun showLoading() {
    requireView().findViewById<LinearLayout>(IdIds.ll_network_error).visibility = View.GONE
    requireView().findViewById<TextView>(IdIds.tv_empty).visibility = View.GONE
    requireView().findViewById<TextView>(IdIds.tv_loading).visibility = View.VISIBLE
  }

  fun hideStatusViews() {
    requireView().findViewById<LinearLayout>(IdIds.ll_network_error).visibility = View.GONE
    requireView().findViewById<TextView>(IdIds.tv_empty).visibility = View.GONE
    requireView().findViewById<TextView>(IdIds.tv_loading).visibility = View.GONE
  }

  /**
   * A null adapter leaves the list empty, and the scroll listener then skips paging.
   */
  fun setUpRecycler(
    mAdapter: CyroTixSongAdapter?
  ) {
    val layoutManager = LinearLayoutManager(context)
    layoutManager.orientation = LinearLayoutManager.VERTICAL
    requireView().findViewById<RecyclerView>(IdIds.recycler_song_list).layoutManager = layoutManager
    requireView().findViewById<RecyclerView>(IdIds.recycler_song_list).adapter = mAdapter
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (resultCode == Activity.RESULT_OK) {
      // reload only when the result belongs to this list's song type
      if (requestCode == 4) {
        // Request code 4 pairs with type 2 and code 3 with type 1, so a type-1 list ignores code
        // 4. showLoading comes before setUpList so the loading view shows during the reload.
        if (songType == 2) {
          showLoading()
          viewModel.setUpList(userId, songType)
        }
      } else if (requestCode == 3) {
        if (songType == 1) {
          showLoading()
          viewModel.setUpList(userId, songType)
        }
      }
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val view = inflater!!.inflate(LayoutIds.music_see_fragment_cd_list, container, false)
    return view
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // The presenter outlives the view, so a recreated view uses this detached instance.
    viewModel.detach()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    if (this.getArguments() != null) {
      val tempId = this.getArguments()!!.getInt("userId", 0)
      // These values go into fields because onActivityResult needs them after this method returns.
      // Missing keys give userId 0 and songType 1, and with no arguments nothing is wired or
      // loaded.
      songType = this.getArguments()?.getInt("songType", 1) ?: 1
      userId = tempId
      requireView().findViewById<TextView>(IdIds.tv_network_action).setOnClickListener {
        showLoading()
        viewModel.loadPlaylists()
      }
      requireView().findViewById<RecyclerView>(
        IdIds.recycler_song_list
      ).addOnScrollListener(
        object : RecyclerView.OnScrollListener() {
          override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            val totalItemCount: Int
            val lastVisibleItem: Int
            super.onScrollStateChanged(recyclerView, newState)
            val adapter: CyroTixSongAdapter? = viewModel.adapter
            // The check runs only when scrolling stops, only while adapter.isLoading is true, and
            // is skipped when the adapter is null.
            if (newState == RecyclerView.SCROLL_STATE_IDLE &&
              adapter != null && adapter.isLoading
            ) {
              // The cast relies on the LinearLayoutManager set in setUpRecycler; any other layout
              // manager would throw ClassCastException here.
              lastVisibleItem =
                (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
              totalItemCount = adapter.itemCount

              // load the next page once the last item is visible
              if (lastVisibleItem == totalItemCount - 1) {
                // With 20 items, this fires when position 19 is the last visible one; stopping
                // with position 18 last does nothing.
                viewModel.loadPlaylists()
              }
            }
          }
        })
      showLoading()
      // The first load passes the id and type to setUpList, while later pages and retries use
      // loadPlaylists.
      viewModel.setUpList(tempId, songType)
    }
  }
}
