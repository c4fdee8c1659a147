/*
 * Lists guests as avatars with an optional rank badge and passes the tapped guest's userId to
 * onGuestClick. Pages arrive through appendGuests, which adds to the existing list and records
 * hasMore for the caller; clearGuests empties it. Each bind loads the avatar with Glide and maps
 * rank, cpLevel and isFresh to one badge drawable or none.
 */
package app.live.index

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.imageurl.BaseRecyclerAdapter2
import app.imageurl.ImageOptionsProvider
import app.live.core.DrawableIds
import app.resources.LayoutIds
import app.live.core.LiveIds
import app.ui.recording.BaseViewHolder
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import me.zennerel.model.data.live.LiveGuest

class GuestAdapter constructor(data: List<LiveGuest>, context: Context, val onGuestClick: (Int) -> Unit) : BaseRecyclerAdapter2<LiveGuest, GuestAdapter.GuestViewHolder>(data, context), ImageOptionsProvider {

    var hasMore = false
        private set
    /**
     * Falls back to a new empty list when data is null; that list is not the adapter's own.
     */
    val guests: List<LiveGuest>
        get() = data ?: ArrayList<LiveGuest>()

    override fun getItemViewType(position: Int): Int = 0

    override fun createOptions(position: Int): RequestOptions = super.createOptions(position)

    /**
     * Does not notify the adapter; the RecyclerView keeps showing old rows until a later notify,
     * such as the one in appendGuests.
     */
    fun clearGuests() {
        data.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GuestViewHolder {
        val rootView = inflater.inflate(LayoutIds.live_item_guest, parent, false)
        return GuestViewHolder(rootView)
    }

    override fun onBindViewHolder(gh: GuestViewHolder, position: Int) {
        val guest = data[position]
        Glide.with(context)
            .load(buildAvatarUrl(guest.avatar, 30, context))
            .apply(createOptions())
            .into(gh.avatarView)
        bindRankBadge(guest.rank, guest.cpLevel, guest.isFresh, gh)
        gh.itemView.setOnClickListener(
            GuestClickListener(guest,this,gh)
        )
    }

    /**
     * A null page is ignored entirely, leaving hasMore at its previous value.
     */
    fun appendGuests(guests: List<LiveGuest>?, hasMore: Boolean) {
        if (guests != null) {
            this.hasMore = hasMore
            this.data.addAll(guests)
            notifyDataSetChanged()
        }
    }

    private fun bindRankBadge(rank: Int, cpLevel: Int, isFresh: Boolean, gh: GuestViewHolder) {
        // Rank 1 picks a badge by cpLevel (2, 3, 4, or any other value), ranks 2 to 4 map to
        // first, second and third, e.g. rank 3 shows live_top_second; any other rank shows the
        // fresh badge only when isFresh is set.
        var topFlag: Int = when (rank) {
            1 -> {
                when (cpLevel) {
                    2 -> DrawableIds.live_top_scp
                    3 -> DrawableIds
                        .live_top_svcp
                    4 -> DrawableIds
                        .live_top_svicp
                    else -> DrawableIds.live_top_cp
                }
            }
            2 -> DrawableIds.live_top_first
            3 -> DrawableIds.live_top_second
            4 -> DrawableIds.live_top_third
            else -> {
                if (isFresh) {
                    DrawableIds.live_top_fresh
                } else {
                    0
                }
            }
        }
        // 0 marks no badge, so the view is hidden rather than given an empty resource.
        if (topFlag == 0) {
            gh.topFlag.visibility = View.GONE
        } else {
            gh.topFlag.let {
                it.setImageResource(topFlag)
                it.visibility = View.VISIBLE
            }
        }
    }

    class GuestViewHolder(itemView: View) : BaseViewHolder(itemView) {
        val topFlag = itemView.findViewById<ImageView>(LiveIds.iv_top_flag)
        val avatarView = itemView.findViewById<ImageView>(LiveIds.iv_live_user_list)
    }

    class GuestClickListener(private val guest: LiveGuest,private val adapter: GuestAdapter,
                       gh: GuestViewHolder): View.OnClickListener{
        override fun onClick(v: View?) {
            adapter.onGuestClick(guest.userId)
        }
    }

}
