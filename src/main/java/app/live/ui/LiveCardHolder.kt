/*
 * Fills one live room card in a recycler list from a brief room record: the cover, a badge chosen
 * by recommendation reason, a sub-label, the topic, gender, voice level, nickname and guest count.
 * For a non-null item, bind writes each view on every call because holders are reused for other
 * rooms. applyLabelStyle gives the badges a shared background and padding.
 */
package app.live.ui

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop

import jp.wasabeef.glide.transformations.RoundedCornersTransformation

import app.imageurl.ImageOptionsProvider

import app.live.core.DrawableIds
import app.live.core.LiveIds

import app.util.dip
import app.util.orDefault

import me.zennerel.common.widget.LevelCardView
import me.zennerel.model.data.live.LiveInfoBrief

class LiveCardHolder(val view: View) : RecyclerView.ViewHolder(view), ImageOptionsProvider {

    override fun createOptions(resId: Int) = super.createOptions(resId)

    override fun liveCoverUrl(url: String?, context: Context) = super.liveCoverUrl(url, context)

    fun bind(context: Context, item: LiveInfoBrief?, itemClick: (String) -> Unit) {
        // A null item returns before any view or the click listener is touched, so the card keeps
        // what it last showed.
        if (item == null) {
            return
        }

        // Center-crop runs before the 4 dp corner rounding, so the corners are cut on the final
        // framed image, with a zero margin.
        Glide.with(context)
                .load(liveCoverUrl(item.coverImage, context))
                .apply(createOptions())
                .transform(MultiTransformation(CenterCrop(),
                        RoundedCornersTransformation(context.dip(4), 0)))
                .into(itemView.findViewById<ImageView>(LiveIds.iv_live_cover))

        // The main badge depends on why the room is recommended
        when (item.recommendReasonId) {
            // Reasons 1 to 3 each pick a badge background and show the server description when
            // present, falling back to fixed text; for example, reason 2 with a null description
            // shows the second fixed text.
            1 -> {
                applyLabelStyle(DrawableIds.live_index_room_top_bg, itemView.findViewById(LiveIds.tv_main_label))
                itemView.findViewById<TextView>(LiveIds.tv_main_label).visibility = View.VISIBLE

                if (item.recommendReasonDesc.isNullOrEmpty()) {
                    itemView.findViewById<TextView>(LiveIds.tv_main_label).text = "全服燃王"
                } else {
                    itemView.findViewById<TextView>(LiveIds.tv_main_label).text = item.recommendReasonDesc
                }
            }

            2 -> {
                applyLabelStyle(DrawableIds.live_index_room_top_ten_bg, itemView.findViewById(LiveIds.tv_main_label))
                itemView.findViewById<TextView>(LiveIds.tv_main_label).visibility = View.VISIBLE
                if (item.recommendReasonDesc.isNullOrEmpty()) {
                    itemView.findViewById<TextView>(LiveIds.tv_main_label).text = "时榜前十"
                } else {
                    itemView.findViewById<TextView>(LiveIds.tv_main_label).text = item.recommendReasonDesc
                }
            }

            3 -> {
                applyLabelStyle(DrawableIds.live_index_room_top_ten_friend, itemView.findViewById(LiveIds.tv_main_label))
                itemView.findViewById<TextView>(LiveIds.tv_main_label).visibility = View.VISIBLE
                if (item.recommendReasonDesc.isNullOrEmpty()) {
                    itemView.findViewById<TextView>(LiveIds.tv_main_label).text = "友達在听"
                } else {
                    // Only this case trims the description.
                    itemView.findViewById<TextView>(LiveIds.tv_main_label).text = item.recommendReasonDesc.orDefault().trim()
                }
            }

            else -> {
                // Any other reason id hides the badge and clears its text, so a reused card shows
                // no stale badge.
                itemView.findViewById<TextView>(LiveIds.tv_main_label).visibility = View.GONE
                itemView.findViewById<TextView>(LiveIds.tv_main_label).text = ""
            }
        }

        // A missing owner counts as level 0, which hides the level view further down.
        val voiceLevel = item.owner?.voiceLevel ?: 0
        // Without a sub-label, the reason text is hidden and its container loses its background;
        // otherwise both get the purple background.
        if (item.subLabelName.isNullOrEmpty()) {
            itemView.findViewById<TextView>(LiveIds.tv_recommend_reason).visibility = View.GONE
            itemView.findViewById<LinearLayout>(LiveIds.ll_lable).background = null
        } else {
            itemView.findViewById<LinearLayout>(LiveIds.ll_lable).background = ContextCompat.getDrawable(view.context, DrawableIds.live_index_room_purple_bg)
            itemView.findViewById<TextView>(LiveIds.tv_recommend_reason).visibility = View.VISIBLE
            itemView.findViewById<TextView>(LiveIds.tv_recommend_reason).text = item.subLabelName
            itemView.findViewById<TextView>(LiveIds.tv_recommend_reason).background = ContextCompat.getDrawable(view.context, DrawableIds.live_index_room_purple_bg)
            // Padding is set after the background because assigning a background can replace the
            // view's padding with the drawable's.
            itemView.findViewById<TextView>(LiveIds.tv_recommend_reason).setPadding(context.dip(5), context.dip(3), context.dip(5), context.dip(3))
        }

        if (item.topic.isNullOrEmpty()) {
            itemView.findViewById<TextView>(LiveIds.tv_broadcast_detail_title).text = ""
        } else {
            itemView.findViewById<TextView>(LiveIds.tv_broadcast_detail_title).text = item.topic
        }

        // Only gender 2 gets the female icon; any other value, including a missing owner, shows
        // the male one.
        if (item.owner?.gender == 2) {
            itemView.findViewById<ImageView>(LiveIds.gender).setImageDrawable(ContextCompat.getDrawable(view.context, DrawableIds.gender_female))
        } else {
            itemView.findViewById<ImageView>(LiveIds.gender).setImageDrawable(ContextCompat.getDrawable(view.context, DrawableIds.gender_male))
        }

        if (voiceLevel == 0) {
            itemView.findViewById<LevelCardView>(LiveIds.tv_voice_level).visibility = View.GONE
        } else {
            itemView.findViewById<LevelCardView>(LiveIds.tv_voice_level).visibility = View.VISIBLE
            itemView.findViewById<LevelCardView>(LiveIds.tv_voice_level).level = voiceLevel
        }

        // A missing or empty name is written as empty text rather than skipped, which clears the
        // previous room's name.
        if (item.owner?.name.isNullOrEmpty()) {
            itemView.findViewById<TextView>(LiveIds.tv_nick_name).text = ""
        } else {
            itemView.findViewById<TextView>(LiveIds.tv_nick_name).text = item.owner?.name
        }

        itemView.findViewById<TextView>(LiveIds.tv_guest_number).text = item.guestNumber.toString()
        itemView.findViewById<TextView>(LiveIds.tv_guest_number).visibility = View.VISIBLE

        // A fresh listener on every bind ties the tap to this room's id, not a previously bound
        // one.
        itemView.setOnClickListener(LiveCardClickListener(item.liveId, this, context, itemClick))
    }

    /**
     * This is shared by the three badge cases; the padding follows the background for the same
     * reason as the sub-label text.
     */
    fun applyLabelStyle(bgId: Int, label: TextView) {
        label.background = ContextCompat.getDrawable(view.context, bgId)
        label.setPadding(view.context.dip(5), view.context.dip(3), view.context.dip(5), view.context.dip(3))
    }
}
