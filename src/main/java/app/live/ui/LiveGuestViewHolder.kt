/*
 * Fills one row of the guest list from a LiveGuest: the avatar image, its base colour and border,
 * the name, the manager and mute indicators, and a rank flag, then sets a click that reports the
 * guest's user id. The views are looked up once, when the holder is built. On each bind they are
 * written through the holder argument, and bindGuest calls setRankBadge as its last styling step.
 */
package app.live.ui

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.imageurl.ImageOptionsProvider
import app.live.R
import app.ui.recording.BaseViewHolder
import com.bumptech.glide.Glide
import me.zennerel.common.widget.BreathAvatarView
import me.zennerel.model.data.live.LiveGuest

class LiveGuestViewHolder(itemView: View) : BaseViewHolder(itemView), ImageOptionsProvider {
    private val avatarContainer: BreathAvatarView = itemView.findViewById(R.id.iv_avatar_container)
    private val topFlag: ImageView = itemView.findViewById(R.id.iv_top_flag)
    private val managerBadge: ImageView = itemView.findViewById(R.id.iv_field_control)
    private val muteIcon: ImageView = itemView.findViewById(R.id.iv_link_guest_mute)
    private val nameView: TextView = itemView.findViewById(R.id.tv_link_guest_name)
    private val avatarBorder: ImageView = itemView.findViewById(R.id.iv_drawer_avatar_side)

    /**
     * Reads the guest at position, so position must be a valid index into data. Gender values 1
     * and 2 each set their own base colour and border image, and any other value changes neither.
     */
    fun bindGuest(holder: LiveGuestViewHolder, data: MutableList<LiveGuest>, position: Int, block: (userId: Int) -> Unit) {
        val guest = data[position]
        val guestView = holder.avatarContainer.circleImageView
        guestView?.let {
            Glide.with(itemView.context).load(avatarUrl(guest.avatar, 55, itemView.context)).apply(createOptions()).into(it)
        }
        holder.avatarContainer.setAvatarBorderColor(0)
        if (guest.gender == 1) {
            holder.avatarContainer.setCircleBaseColor(Color.parseColor("#2ac6da"))
        } else if (guest.gender == 2) {
            holder.avatarContainer.setCircleBaseColor(Color.parseColor("#FFB7B7"))
        }
        holder.nameView.text = guest.name
        if (guest.isManager) {
            holder.managerBadge.visibility = View.VISIBLE
        } else {
            holder.managerBadge.visibility = View.GONE
        }
        // A muted guest gets the mute border as background and shows the mute icon; otherwise
        // background resource 0 clears any border left by an earlier bind of this recycled row.
        if (guest.isMute) {
            holder.avatarBorder.setBackgroundResource(R.drawable.live_link_guest_mute_border)
            holder.muteIcon.visibility = View.VISIBLE
        } else {
            holder.muteIcon.visibility = View.GONE
            holder.avatarBorder.setBackgroundResource(0)
        }
        when (guest.gender) {
            1 -> holder.avatarBorder.setImageResource(R.drawable.live_link_guest_gender_male_border)
            2 -> holder.avatarBorder.setImageResource(R.drawable.live_link_guest_gender_female_border)
        }
        setRankBadge(guest.rank, guest.cpLevel, guest.isFresh, holder)
        holder.itemView.setOnClickListener { block(guest.userId) }
        if (guest.alpha > 0) {
            holder.avatarContainer.startBreathing()
        }
    }

    /**
     * Chooses the top flag. Rank 1 splits by cpLevel (4, 3 and 2 have their own drawables, and any
     * other level gets live_top_cp), ranks 2 to 4 have fixed drawables, and any other rank shows
     * the fresh drawable only when isFresh is set. For example, rank 1 with cpLevel 5 gives
     * live_top_cp, and rank 9 with isFresh false gives 0, which clears the image.
     */
    fun setRankBadge(rank: Int, cpLevel: Int, isFresh: Boolean, holder: LiveGuestViewHolder) {
        val topId = when (rank) {
            1 -> {
                when (cpLevel) {
                    4 -> R.drawable.live_top_svicp
                    3 -> R.drawable.live_top_svcp
                    2 -> R.drawable.live_top_scp
                    else -> R.drawable.live_top_cp
                }
            }
            2 -> R.drawable.live_top_first
            3 -> R.drawable.live_top_second
            4 -> R.drawable.live_top_third
            else -> {
                if (isFresh) {
                    R.drawable.live_top_fresh
                } else {
                    0
                }
            }
        }
        holder.topFlag.setImageResource(topId)
    }
}
