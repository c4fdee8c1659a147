/*
 * Lists one user's homepages in a vertical RecyclerView and switches among three status views:
 * loading, empty and network error. The user id goes into the arguments in newInstance.
 * onViewCreated shows loading and asks the lazily built CyroTixHomepagePresenter to set up the
 * list. The retry button and a successful activity result with request code 1 or 2 call
 * loadHomepages again. The status methods and setUpRecycler are not called inside this class, and
 * since they all use requireView() they may only run while the view exists. onDestroyView detaches
 * the presenter.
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
import cyrotix.adapter.CyroTixHomepageAdapter
import cyrotix.presenter.CyroTixHomepagePresenter

class HomepageFragment : BaseFragment() {
    /**
     * LazyThreadSafetyMode.NONE takes no lock, so the presenter must be first reached from a
     * single thread, as the lifecycle callbacks here are.
     */
    val viewModel by lazy(LazyThreadSafetyMode.NONE) { CyroTixHomepagePresenter(this) }

    companion object {
        fun newInstance(
            paramUserId: Int,
        ) = HomepageFragment().apply {
            arguments = Bundle().apply {
                putInt("userId", paramUserId)
            }
        }
    }

    /**
     * Each state method sets all three status views, so at most one stays visible whatever the
     * previous state was.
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

    /**
     * This hides all three status views, so the list itself is left as the only content.
     */
    fun hideStatusViews() {
        requireView().findViewById<LinearLayout>(IdIds.ll_network_error).visibility = View.GONE
        requireView().findViewById<TextView>(IdIds.tv_empty).visibility = View.GONE
        requireView().findViewById<TextView>(IdIds.tv_loading).visibility = View.GONE
    }

    /**
     * A null adapter is accepted and leaves the list with no items.
     */
    fun setUpRecycler(
        mAdapter: CyroTixHomepageAdapter?
    ) {
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        requireView().findViewById<RecyclerView>(IdIds.recycler_homepage_list)
            .layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(IdIds.recycler_homepage_list)
            .adapter = mAdapter
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Any other request code, or a result other than RESULT_OK, leaves the list as it is.
            if (requestCode == 2 || requestCode == 1) {
                viewModel.loadHomepages()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater!!.inflate(LayoutIds.music_see_fragment_homepage, container, false)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The lazy presenter lives as long as the fragment, so a view created later reuses this
        // same, detached instance.
        viewModel.detach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (this.getArguments() != null) {
            // A missing userId key gives 0. With no arguments, no retry listener is set and
            // nothing loads.
            val userId = this.getArguments()!!.getInt("userId", 0)
            requireView().findViewById<TextView>(
                IdIds.tv_network_action).setOnClickListener {
                showLoading()
                // Retry goes through loadHomepages, while the first load goes through setUpList
                // with the user id.
                viewModel.loadHomepages()
            }
            showLoading()
            viewModel.setUpList(userId)
        }
    }
}
