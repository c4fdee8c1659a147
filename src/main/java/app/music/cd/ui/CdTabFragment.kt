/*
 * Shows a tab strip over a ViewPager whose pages come from a CyroTixSongPagerAdapter built for one
 * owner id. newInstance stores the id in the arguments, and onViewCreated then calls setupPager,
 * which reads the id back, sets the adapter and binds the tabs to the pager.
 */
package app.music.cd.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import app.imageurl.BaseFragment
import call.nav.IdIds
import call.nav.LayoutIds
import cyrotix.adapter.CyroTixSongPagerAdapter

class CdTabFragment : BaseFragment() {

  companion object {
    fun newInstance(paramOwnerId: Int) =
      CdTabFragment().apply {
        arguments = Bundle().apply {
          putInt("ownerId", paramOwnerId)
        }
      }
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val view = inflater!!.inflate(LayoutIds.music_see_fragment_cd_tab, container, false)
    return view
  }

  fun setupPager() {
    if (this.getArguments() != null) {
      // A missing ownerId key gives 0. With no arguments at all, the pager gets no adapter and the
      // tab strip stays empty.
      val ownerId = this.getArguments()!!.getInt("ownerId", 0)
      // Pages go into childFragmentManager, so this fragment owns them.
      requireView().findViewById<ViewPager>(IdIds.vp_cd_list).adapter = CyroTixSongPagerAdapter(
        ownerId,
        childFragmentManager,
        true
      )
      // This runs after the adapter is set, so the TabLayout builds its tabs from the adapter's
      // pages and keeps tab selection and paging in step.
      requireView().findViewById<TabLayout>(IdIds.tab_cd_list).setupWithViewPager(
        requireView().findViewById<ViewPager>(IdIds.vp_cd_list)
      )
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // setupPager relies on requireView(), so it can only run once the view exists, which is why it
    // is called here and not from onCreateView.
    setupPager()
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }
}
