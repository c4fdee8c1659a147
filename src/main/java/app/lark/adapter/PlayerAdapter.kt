/*
 * Binds each LarkPlayer to a row of a single layout, loading the avatar with Glide and setting
 * status icons, scale, transparency and a rank badge from the player's fields. Every property that
 * varies is set in both branches of each check, so a recycled row never keeps the previous
 * player's look. A row click hands the player's userId to onPlayerClick. The two image overrides
 * pick ImageOptionsProvider's implementations, since Kotlin requires an explicit choice when more
 * than one supertype declares the same member.
 */
package app.lark.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.imageurl.BaseRecyclerAdapter2
import app.imageurl.ImageOptionsProvider
import app.lark.R
import app.ui.recording.BaseViewHolder
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.lark_item_player.view.*
import me.zennerel.model.data.lark.LarkPlayer
import me.zennerel.model.data.user.UserGender

/**
 * onPlayerClick receives the bound player's userId, not the adapter position.
 */
class PlayerAdapter(data: List<LarkPlayer>, context: Context, val onPlayerClick: (Int) -> Unit) :
        BaseRecyclerAdapter2<LarkPlayer, PlayerAdapter.PlayerViewHolder>(data, context), ImageOptionsProvider {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlayerViewHolder {
        val itemView = inflater.inflate(R.layout.lark_item_player, parent, false)
        return PlayerViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: PlayerViewHolder, position: Int) {
        holder.bindPlayer(data[position])
    }

    override fun getItemViewType(position: Int): Int {
        // Every row shares one layout, so the view type is always 0.
        return 0
    }

    override fun resolveAvatar(avatar: String?, width: Int, context: Context): String {
        return super<ImageOptionsProvider>.resolveAvatar(avatar, width, context)
    }

    override fun createOptions(version: Int): RequestOptions {
        return super<ImageOptionsProvider>.createOptions(version)
    }

    inner class PlayerViewHolder(itemView: View) : BaseViewHolder(itemView) {
        fun bindPlayer(player: LarkPlayer) {
            // This is the adapter's context, reached through the inner class, and 55 is the width
            // handed to resolveAvatar.
            Glide.with(context)
                    .load(resolveAvatar(player.avatar, 55, context))
                    .apply(createOptions())
                    .into(itemView.iv_avatar)
            itemView.tv_name.text = player.name
            // Only an exact match with UserGender.MALE.value counts as male; every other value,
            // unknown ones included, takes the false branch.
            if (player.gender == UserGender.MALE.value) {
                itemView.iv_avatar.setGender(true)
            } else {
                itemView.iv_avatar.setGender(false)
            }

            // 1: waiting to grab the turn, 2: currently singing (avatar enlarged)
            when (player.playStatus) {
                // Each branch sets the visibility of both icons and both scale axes, so the 1.2
                // enlargement from an earlier bind is undone here.
                1 -> {
                    itemView.iv_vie.visibility = View.VISIBLE
                    itemView.iv_singing.visibility = View.GONE
                    itemView.iv_avatar.scaleX = 1f
                    itemView.iv_avatar.scaleY = 1f
                }
                2 -> {
                    itemView.iv_vie.visibility = View.GONE
                    itemView.iv_singing.visibility = View.VISIBLE
                    itemView.iv_avatar.scaleX = 1.2f
                    itemView.iv_avatar.scaleY = 1.2f
                }
                else -> {
                    // Any status other than 1 or 2 hides both icons at normal size.
                    itemView.iv_vie.visibility = View.GONE
                    itemView.iv_singing.visibility = View.GONE
                    itemView.iv_avatar.scaleX = 1f
                    itemView.iv_avatar.scaleY = 1f
                }
            }

            // Only exactly zero energy dims the avatar to half and shows iv_out; any other value,
            // negative included, restores full opacity.
            if (player.energy == 0) {
                itemView.iv_avatar.alpha = 0.5f
                itemView.iv_out.visibility = View.VISIBLE
            } else {
                itemView.iv_avatar.alpha = 1f
                itemView.iv_out.visibility = View.GONE
            }

            // Rank badge only for the top three, and not while the player is singing
            if (player.passingTotal > 0 && player.playStatus != 2) {
                // For example, passingTotal 3, rank 2 and playStatus 1 show the rank 2 badge, but
                // the same player with playStatus 2 shows none.
                when (player.rank) {
                    1 -> {
                        itemView.iv_rank.setImageResource(R.drawable.lark_game_player_rank_1)
                        itemView.iv_rank.visibility = View.VISIBLE
                    }
                    2 -> {
                        itemView.iv_rank.setImageResource(R.drawable.lark_game_player_rank_2)
                        itemView.iv_rank.visibility = View.VISIBLE
                    }
                    3 -> {
                        itemView.iv_rank.setImageResource(R.drawable.lark_game_player_rank_3)
                        itemView.iv_rank.visibility = View.VISIBLE
                    }
                    else -> {
                        itemView.iv_rank.visibility = View.GONE
                    }
                }
            } else {
                itemView.iv_rank.visibility = View.GONE
            }

            if (player.gameStatus == 1) {
                // A view's alpha multiplies into its children, so a player with gameStatus 1 and
                // zero energy shows the avatar at 0.5 × 0.5 = 0.25.
                itemView.alpha = 0.5f
            } else {
                itemView.alpha = 1f
            }

            // The listener is replaced on every bind, so it captures the player bound this time
            // and not an earlier one.
            itemView.setOnClickListener {
                onPlayerClick(player.userId)
            }
        }
    }

}
