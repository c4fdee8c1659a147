/*
 * Fills a compact live-room card from a LiveInfoBrief with a gender icon, a Glide-loaded cover, an
 * optional category badge, the topic, a voice level badge, the nickname and the guest count. It
 * then sets a click that reports the room id and the bound position. The cover URL and request
 * options come from liveCoverUrl and createOptions of ImageOptionsProvider. Each optional view is
 * written in both its empty and filled branch, so values from an earlier bind of this holder are
 * overwritten.
 */
package app.live.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.ImageOptionsProvider
import app.live.core.DrawableIds
import app.live.core.LiveIds
import app.util.dip
import app.util.orDefault
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import me.zennerel.common.widget.LevelCardView
import me.zennerel.model.data.live.LiveInfoBrief

class LiveRoomCompactViewHolder(view: View) : RecyclerView.ViewHolder(view),ImageOptionsProvider {

    val rootView = view

    fun bindLiveRoom(room: LiveInfoBrief, position: Int, itemClick: (String, Int) -> Unit) {

        // Only gender 2 picks the female icon. Any other value, or a null owner, falls to the male
        // icon.
        if (room.owner?.gender == 2) {
            itemView.findViewById<ImageView>(LiveIds.gender).setImageDrawable(ContextCompat.getDrawable(rootView.context, DrawableIds.gender_female))
        }else{
            itemView.findViewById<ImageView>(LiveIds.gender).setImageDrawable(ContextCompat.getDrawable(rootView.context, DrawableIds.gender_male))
        }
        // Inside MultiTransformation, CenterCrop runs before the rounding. The corners, with
        // radius dip(4) and zero margin, are therefore cut on the already cropped image.
        Glide.with(rootView.context)
                .load(liveCoverUrl(room.coverImage, itemView.context))
                .apply(createOptions())
                .transform(MultiTransformation(CenterCrop(), RoundedCornersTransformation(itemView.context.dip(4), 0)))
                .into(itemView.findViewById<ImageView>(LiveIds.iv_live_cover))

        // A null owner or null level becomes 0, which hides the level badge below.
        val voiceLevel = room.owner?.voiceLevel?:0
        if (room.category.isNullOrEmpty()) {
            itemView.findViewById<TextView>(LiveIds.tv_main_label).visibility = View.GONE
        } else {
            itemView.findViewById<TextView>(LiveIds.tv_main_label).visibility = View.VISIBLE
            itemView.findViewById<TextView>(LiveIds.tv_main_label).text = room.category
            // The badge background and padding (dip 5 left and right, dip 3 top and bottom) are
            // applied only when a category is shown.
            itemView.findViewById<TextView>(LiveIds.tv_main_label).setBackgroundDrawable(ContextCompat.getDrawable(rootView.context, DrawableIds.live_index_room_label_bg))
            itemView.findViewById<TextView>(LiveIds.tv_main_label).setPadding(itemView.context.dip(5), itemView.context.dip(3), itemView.context.dip(5), itemView.context.dip(3))
        }
        if (room.topic.isNullOrEmpty()) {
            // Clearing the text explicitly keeps an earlier topic from staying on screen.
            itemView.findViewById<TextView>(LiveIds.tv_broadcast_detail_title).text = ""
        } else {
            itemView.findViewById<TextView>(LiveIds.tv_broadcast_detail_title).text = room.topic
        }
        if (voiceLevel == 0) {
            itemView.findViewById<LevelCardView>(LiveIds.tv_voice_level).visibility = View.GONE
        } else {
            itemView.findViewById<LevelCardView>(LiveIds.tv_voice_level).visibility = View.VISIBLE
            itemView.findViewById<LevelCardView>(LiveIds.tv_voice_level).level = voiceLevel
        }

        if (room.owner?.name.isNullOrEmpty()) {
            itemView.findViewById<TextView>(LiveIds.tv_nick_name).text = ""
        } else {
            itemView.findViewById<TextView>(LiveIds.tv_nick_name).text = room.owner?.name
        }

        itemView.findViewById<TextView>(LiveIds.tv_guest_number).text = room.guestNumber.toString()

        // position is captured at bind time. liveId passes through orDefault so the callback
        // receives a String, as its type requires.
        itemView.setOnClickListener {
            itemClick(room.liveId.orDefault(), position)
        }
    }

}
