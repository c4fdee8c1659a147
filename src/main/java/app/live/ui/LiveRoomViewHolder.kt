/*
 * Fills a live-room card from a LiveInfoBrief. It loads the rounded cover with Glide, then sets
 * the gender icon, an optional category badge, the topic, the voice level badge, the nickname and
 * the guest count. Finally it sets a click that reports the room id and the bound position.
 * liveCoverUrl and createOptions come from ImageOptionsProvider. Every context lookup goes through
 * rootView, which is the same view as itemView.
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

class LiveRoomViewHolder(view: View) : RecyclerView.ViewHolder(view),ImageOptionsProvider {

    val rootView = view

    fun bindLiveRoom(room: LiveInfoBrief, position: Int, itemClick: (String, Int) -> Unit) {
        // CenterCrop runs first and rounding second, so the dip(4) corners with zero margin sit on
        // the cropped image.
        Glide.with(rootView.context)
                .load(liveCoverUrl(room.coverImage, rootView.context))
                .apply(createOptions())
                .transform(MultiTransformation(CenterCrop(), RoundedCornersTransformation(rootView.context.dip(4), 0)))
                .into(itemView.findViewById<ImageView>(LiveIds.iv_live_cover))

        // Gender 2 selects the female icon. Anything else, including a missing owner, shows the
        // male icon.
        if (room.owner?.gender == 2) {
            itemView.findViewById<ImageView>(LiveIds.gender).setImageDrawable(ContextCompat.getDrawable(rootView.context, DrawableIds.gender_female))
        }else{
            itemView.findViewById<ImageView>(LiveIds.gender).setImageDrawable(ContextCompat.getDrawable(rootView.context, DrawableIds.gender_male))
        }
        // Missing owner or level yields 0, and 0 hides the level badge.
        val voiceLevel = room.owner?.voiceLevel?:0
        if (room.category.isNullOrEmpty()) {
            itemView.findViewById<TextView>(LiveIds.tv_main_label).visibility = View.GONE
        } else {
            itemView.findViewById<TextView>(LiveIds.tv_main_label).visibility = View.VISIBLE
            itemView.findViewById<TextView>(LiveIds.tv_main_label).text = room.category
            // The badge background and padding (dip 5 horizontal, dip 3 vertical) are set only on
            // the visible branch.
            itemView.findViewById<TextView>(LiveIds.tv_main_label).setBackgroundDrawable(ContextCompat.getDrawable(rootView.context, DrawableIds.live_index_room_label_bg))
            itemView.findViewById<TextView>(LiveIds.tv_main_label).setPadding(rootView.context.dip(5), rootView.context.dip(3), rootView.context.dip(5), rootView.context.dip(3))
        }
        if (room.topic.isNullOrEmpty()) {
            // Writing an empty string replaces any topic left from an earlier bind.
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

        // The listener is replaced on each bind and closes over this bind's position. orDefault
        // turns liveId into the String the callback needs.
        itemView.setOnClickListener {
            itemClick(room.liveId.orDefault(), position)
        }
    }

}
