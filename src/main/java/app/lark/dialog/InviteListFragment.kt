/*
 * Shows one invite list, either recent contacts or friends, chosen by the list_type argument set
 * in newInstance. onViewCreated sets the matching intro text and empty image, then starts the
 * presenter with the team id and list type. setUpRecycler, hideEmptyIcon and showEmptyIcon take
 * the adapter and the empty state from outside, and the presenter is detached along with the view.
 */
package app.lark.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.BaseFragment
import app.imageurl.ImageOptionsProvider
import app.lark.R
import app.lark.adapter.InviteListAdapter
import app.lark.game.FriendInvitePresenter

class InviteListFragment : BaseFragment(), ImageOptionsProvider {

    /**
     * Built on first use, in onViewCreated, with no locking, so it holds only while every access
     * stays on the main thread.
     */
    private val presenter by lazy(LazyThreadSafetyMode.NONE) { FriendInvitePresenter(this) }

    override fun onCreateView(inflater: LayoutInflater, viewGroup: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.lark_fragment_invite_list, viewGroup, false)
    }

    fun setUpRecycler(adapter: InviteListAdapter?) {
        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        requireView().findViewById<RecyclerView>(R.id.recycler_invite_list).layoutManager = linearLayoutManager

        // A null adapter leaves the list with no items.
        requireView().findViewById<RecyclerView>(R.id.recycler_invite_list).adapter = adapter
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val teamId = arguments?.getString("team_id")
        // Missing arguments give a null team id and type 0, which takes the friends branch.
        val listType = arguments?.getInt("list_type") ?: 0
        // List type 1 shows recent contacts, any other type shows friends
        if (listType == 1) {
            requireView().findViewById<TextView>(R.id.tv_invite_intro).setText(R.string.lark_invite_intro_recent)
            requireView().findViewById<ImageView>(R.id.iv_empty).setImageResource(R.drawable.lark_empty_recent)
        } else {
            requireView().findViewById<TextView>(R.id.tv_invite_intro).setText(R.string.lark_invite_intro_buddy)
            requireView().findViewById<ImageView>(R.id.iv_empty).setImageResource(R.drawable.lark_empty_friend)
        }
        presenter.initialize(teamId, listType)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.detach()
    }

    fun hideEmptyIcon() {
        requireView().findViewById<ImageView>(R.id.iv_empty).visibility = View.GONE
    }

    fun showEmptyIcon() {
        requireView().findViewById<ImageView>(R.id.iv_empty).visibility = View.VISIBLE
    }

    companion object {
        fun newInstance(teamId: String?, listType: Int): InviteListFragment {
            return InviteListFragment().apply {
                // Kept in arguments so the team id and type come back when the system recreates
                // the fragment.
                arguments = Bundle().apply {
                    putString("team_id", teamId)
                    putInt("list_type", listType)
                }
            }
        }
    }
}
