package me.zennerel.live.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.imageurl.BaseRecyclerAdapter2
import app.imageurl.ImageOptionsProvider
import app.live.core.LiveIds
import app.resources.LayoutIds
import app.ui.recording.BaseViewHolder
import com.bumptech.glide.Glide
import me.zennerel.model.data.live.LiveGuest

/**
 * The live room's mic seats, four to a row: the guests on the mic, then empty seats up to
 * [seatCount]. A guest's alpha falls while silent and is put back to 1 when Agora reports it
 * speaking, so the speaker stands out. Tapping a guest or an empty seat reports its position.
 */
class LiveLinkGuestListAdapter(data: List<LiveGuest>, context: Context, private val seatCount: Int,
                               val onSeatClick: (guest: LiveGuest?, position: Int) -> Unit)
    : BaseRecyclerAdapter2<LiveGuest, LiveLinkGuestListAdapter.SeatHolder>(data, context), ImageOptionsProvider {

    fun guestCount(): Int = data.size

    fun guestList(): List<LiveGuest> = data

    fun refreshItem(position: Int) {
        notifyItemChanged(position)
    }

    fun setGuests(guests: List<LiveGuest>) {
        data.clear()
        data.addAll(guests)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = maxOf(seatCount, data.size)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeatHolder =
            SeatHolder(inflater.inflate(LayoutIds.live_item_link_seat, parent, false))

    override fun onBindViewHolder(holder: SeatHolder, position: Int) {
        val guest = data.getOrNull(position)
        if (guest == null) {
            holder.avatar.setImageDrawable(null)
            holder.avatar.alpha = 1f
            holder.name.text = "${position + 1}号麦"
            holder.mute.visibility = View.GONE
        } else {
            Glide.with(context).load(avatarUrl(guest.avatar, 60, context)).apply(createOptions()).into(holder.avatar)
            // A silent guest is dimmed; highlightSpeaker puts the alpha back to 1.
            holder.avatar.alpha = if (guest.alpha > 0f) guest.alpha else 0.6f
            holder.name.text = guest.name
            holder.mute.visibility = if (guest.isMute) View.VISIBLE else View.GONE
        }
        holder.itemView.setOnClickListener { onSeatClick(guest, position) }
    }

    class SeatHolder(itemView: View) : BaseViewHolder(itemView) {
        val avatar: ImageView = itemView.findViewById(LiveIds.iv_seat_avatar)
        val name: TextView = itemView.findViewById(LiveIds.tv_seat_name)
        val mute: ImageView = itemView.findViewById(LiveIds.iv_seat_mute)
    }
}
