/*
 * Binds a LiveInfoBrief to a room card: a rounded cover image, an optional category label, the
 * topic and name text, the owner's gender icon, an optional voice level card and the location. It
 * then sets a click that reports the live id and the row position. Every view is found by id again
 * on each bind, and each of them is written on every branch, so a recycled card does not keep the
 * previous room's visibility or text.
 */
package app.live.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.ImageOptionsProvider
import app.live.R
import app.util.dip
import app.util.orDefault
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import me.zennerel.common.widget.LevelCardView
import me.zennerel.model.data.live.LiveInfoBrief

class LiveRoomViewHolder2(val rootView: View) : RecyclerView.ViewHolder(rootView), ImageOptionsProvider {

    fun bind(liveInfo: LiveInfoBrief, position: Int, itemClick: (liveId: String, position: Int) -> Unit) {
        val coverView = itemView.findViewById<ImageView>(R.id.iv_live_cover)
        // The cover is centre-cropped first, and then its corners are rounded to a 4dp radius with
        // zero margin, so the rounding follows the cropped frame.
        Glide.with(rootView.context).load(liveCoverUrl(liveInfo.coverImage, rootView.context)).apply(createOptions()).transform(MultiTransformation(CenterCrop(), RoundedCornersTransformation(rootView.context.dip(4), 0))).into(coverView)
        // A missing owner counts as voice level 0, which hides the level card below.
        val label = liveInfo.owner?.voiceLevel ?: 0
        if (liveInfo.category.isNullOrEmpty()) {
            itemView.findViewById<TextView>(R.id.tv_main_label).visibility = View.GONE
        } else {
            itemView.findViewById<TextView>(R.id.tv_main_label).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.tv_main_label).text = liveInfo.category
            // The background and the padding of 5dp horizontally and 3dp vertically are applied
            // again each time the label is shown.
            itemView.findViewById<TextView>(R.id.tv_main_label).setBackgroundDrawable(ContextCompat.getDrawable(rootView.context, R.drawable.live_index_room_label_bg))
            itemView.findViewById<TextView>(R.id.tv_main_label).setPadding(rootView.context.dip(5), rootView.context.dip(3), rootView.context.dip(5), rootView.context.dip(3))
        }
        if (liveInfo.topic.isNullOrEmpty()) {
            itemView.findViewById<TextView>(R.id.tv_broadcast_detail_title).text = ""
        } else {
            itemView.findViewById<TextView>(R.id.tv_broadcast_detail_title).text = liveInfo.topic
        }

        if (liveInfo.name.isNullOrEmpty()) {
            itemView.findViewById<TextView>(R.id.tv_nick_name).text = ""
        } else {
            itemView.findViewById<TextView>(R.id.tv_nick_name).text = liveInfo.name
        }

        // Only gender 2 picks the female icon; any other value, or a null owner, gets the male
        // icon.
        if (liveInfo.owner?.gender == 2) {
            itemView.findViewById<ImageView>(R.id.gender).setImageDrawable(ContextCompat.getDrawable(rootView.context, R.drawable.gender_female))
        } else {
            itemView.findViewById<ImageView>(R.id.gender).setImageDrawable(ContextCompat.getDrawable(rootView.context, R.drawable.gender_male))
        }

        if (label == 0) {
            itemView.findViewById<LevelCardView>(R.id.tv_voice_level).visibility = View.GONE
        } else {
            itemView.findViewById<LevelCardView>(R.id.tv_voice_level).visibility = View.VISIBLE
            itemView.findViewById<LevelCardView>(R.id.tv_voice_level).level = label
        }

        itemView.findViewById<TextView>(R.id.tv_guest_number).text = liveInfo.location
        itemView.setOnClickListener {
            // The position is the value passed to this bind, captured by the listener when it is
            // set.
            itemClick(liveInfo.liveId.orDefault(), position)
        }
    }
}
