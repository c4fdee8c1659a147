/*
 * Shows greeting entries as rows with avatar, gender icon, name, time, source and an optional
 * voice clip. The selection and read state live only in the isSelected and unRead flags of each
 * GreetInfo in data: bindData reads them and the row click handler changes them. Clicking a row
 * either collapses it or, through selectItem, selects it and clears every other selection before
 * redrawing the whole list. A selected row swaps its text preview for a voice bar and shows either
 * a send-message button or like and dislike buttons. Playback, likes, dislikes, replies and click
 * tracking are all passed to the GreetListPresenter.
 */
package app.im.chat.invite

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.chat.session.GreetListPresenter
import app.download.TimeFormatter
import app.im.chat.LayoutRes
import app.im.chat.ResColors
import app.im.chat.ResDrawable
import app.im.chat.ResId
import app.imageurl.BaseRecyclerAdapter
import app.imageurl.ImageOptionsProvider
import app.ui.recording.BaseViewHolder
import app.util.orDefault
import app.util.setClickInterval
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import me.zennerel.model.data.im.GreetInfo
import me.zennerel.model.data.user.UserGender

/**
 * Every row uses one view type and one holder class. Both ImageOptionsProvider overrides only
 * forward to the interface defaults.
 */
class GreetAdapter(ctx: Context, val presenter: GreetListPresenter) : BaseRecyclerAdapter<GreetInfo, BaseViewHolder>(ctx), ImageOptionsProvider {

    /**
     * bindData calls this with a width of 58 when it loads the avatar.
     */
    override fun resolveImageUrl(url: String?, width: Int, context: Context): String {
        return super.resolveImageUrl(url, width, context)
    }

    /**
     * Walks every entry so that only the one at layoutPosition stays selected, and that one is
     * also marked read. For example, with 3 entries and position 1, entries 0 and 2 lose their
     * selection. A position outside 0 until size leaves every entry unselected. The whole list is
     * redrawn because the row that was selected before can be anywhere.
     */
    fun selectItem(layoutPosition: Int) {
        val size = data.size
        for (i in 0 until size) {
            data[i].isSelected = i == layoutPosition
            if (i == layoutPosition) {
                data[i].unRead = false
            }
        }
        notifyDataSetChanged()
    }

    override fun createOptions(width: Int) = super.createOptions(width)

    /**
     * Only GreetViewHolder instances are bound; any other holder type is ignored.
     */
    override fun bindDataViewHolder(holder: BaseViewHolder, position: Int) {
        if (holder is GreetViewHolder) {
            holder.bindData(position)
        }
    }

    /**
     * Each row inflates the same layout, which matches the constant view type.
     */
    override fun createDataViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val itemView = inflater.inflate(LayoutRes.im_item_greet_message, parent, false)
        return GreetViewHolder(itemView)
    }

    /**
     * Removes the first entry whose user id, converted with toString, equals otherUid, then
     * redraws the list. The labeled return ends the loop right after the removal, so iteration
     * does not go on over the changed list. For a null user the id string is "null". If nothing
     * matches, the list and views stay unchanged.
     */
    fun removeGreetByUid(otherUid: String) {
        run outForEach@{
            data.forEach { greetInfo ->
                if (greetInfo.user?.userId.toString() == otherUid) {
                    data.remove(greetInfo)
                    notifyDataSetChanged()
                    return@outForEach
                }
            }
        }
    }

    /**
     * Always 0, the single row type.
     */
    override fun getDataViewType(position: Int): Int {
        return 0
    }

    inner class GreetViewHolder(view: View) : BaseViewHolder(view) {

        /**
         * Sets every colour, visibility and listener on each bind, because a recycled row still
         * carries whatever state its previous entry left on it.
         */
        fun bindData(position: Int) {
            val greetInfo = data[position]
            Glide.with(context)
                    .load(resolveImageUrl(greetInfo.user?.avatar, 58, context))
                    .apply(createOptions())
                    .into(itemView!!.findViewById<CircleImageView>(ResId.iv_greeting_avatar))
            // A selected row hides the divider and text preview, shows the voice bar and uses the
            // highlighted colours.
            when {
                greetInfo.isSelected -> {
                    itemView!!.findViewById<View>(ResId.view_line).visibility = View.GONE
                    itemView!!.findViewById<TextView>(ResId.tv_nick_name).setTextColor(ContextCompat.getColor(context!!, ResColors.zennerel_color_c1))
                    itemView!!.findViewById<LinearLayout>(ResId.ll_greeting).setBackgroundResource(ResColors.zennerel_color_c12)
                    itemView!!.findViewById<TextView>(ResId.tv_greeting_content).visibility = View.GONE
                    itemView!!.findViewById<LinearLayout>(ResId.ll_greeting_voice).visibility = View.VISIBLE
                    itemView!!.findViewById<TextView>(ResId.tv_time).setTextColor(ContextCompat.getColor(context!!, ResColors.zennerel_color_c2))
                    itemView!!.findViewById<TextView>(ResId.tv_greeting_source).setTextColor(ContextCompat.getColor(context!!, ResColors.zennerel_color_c2))
                    // Entries already replied to offer a send-message button; the rest offer like
                    // and dislike.
                    if (greetInfo.isReply) {
                        itemView!!.findViewById<FrameLayout>(ResId.fl_greeting_send_msg).visibility = View.VISIBLE
                        itemView!!.findViewById<LinearLayout>(ResId.ll_greeting_like_or_diss).visibility = View.GONE
                    } else {
                        itemView!!.findViewById<FrameLayout>(ResId.fl_greeting_send_msg).visibility = View.GONE
                        itemView!!.findViewById<LinearLayout>(ResId.ll_greeting_like_or_diss).visibility = View.VISIBLE
                    }
                    // Showing an entry as selected counts as reading it, so later binds treat it
                    // as read.
                    greetInfo.unRead = false
                }
                else -> {
                    itemView!!.findViewById<View>(ResId.view_line).visibility = View.VISIBLE
                    itemView!!.findViewById<LinearLayout>(ResId.ll_greeting).setBackgroundResource(ResColors.zennerel_color_c6)
                    itemView!!.findViewById<TextView>(ResId.tv_time).setTextColor(context!!.resources.getColor(ResColors.zennerel_color_c4))
                    itemView!!.findViewById<TextView>(ResId.tv_greeting_source).setTextColor(context!!.resources.getColor(ResColors.zennerel_color_c4))
                    itemView!!.findViewById<TextView>(ResId.tv_greeting_content).visibility = View.VISIBLE
                    itemView!!.findViewById<LinearLayout>(ResId.ll_greeting_voice).visibility = View.GONE
                    itemView!!.findViewById<FrameLayout>(ResId.fl_greeting_send_msg).visibility = View.GONE
                    itemView!!.findViewById<LinearLayout>(ResId.ll_greeting_like_or_diss).visibility = View.GONE
                }
            }
            // Name and preview are dimmed only when an entry is both read and unselected. Unread
            // or selected entries keep the stronger colours.
            if (!greetInfo.unRead && !greetInfo.isSelected) {
                itemView!!.findViewById<TextView>(ResId.tv_nick_name).setTextColor(ContextCompat.getColor(context!!, ResColors.zennerel_color_c4))
                itemView!!.findViewById<TextView>(ResId.tv_greeting_content).setTextColor(ContextCompat.getColor(context!!, ResColors.zennerel_color_c4))
            } else {
                itemView!!.findViewById<TextView>(ResId.tv_nick_name).setTextColor(ContextCompat.getColor(context!!, ResColors.zennerel_color_c1))
                itemView!!.findViewById<TextView>(ResId.tv_greeting_content).setTextColor(ContextCompat.getColor(context!!, ResColors.zennerel_color_c2))
            }
            // Any gender value other than the male one, including a null user, gets the female
            // icon. The voice bar background below follows the same rule.
            if (greetInfo.user?.gender == UserGender.MALE.value) {
                itemView!!.findViewById<ImageView>(ResId.iv_greeting_avatar_gender).setImageResource(ResDrawable.gender_male)
            } else {
                itemView!!.findViewById<ImageView>(ResId.iv_greeting_avatar_gender).setImageResource(ResDrawable.gender_female)
            }
            itemView!!.findViewById<TextView>(ResId.tv_nick_name).text = greetInfo.user?.name
            // createdTime is treated as seconds and multiplied by 1000 into milliseconds; for
            // example, 1,000 becomes 1,000,000.
            itemView!!.findViewById<TextView>(ResId.tv_time).text = TimeFormatter.formatTime(greetInfo.createdTime * 1000)
            itemView!!.findViewById<TextView>(ResId.tv_greeting_source).text = "来源：${greetInfo.source}"
            if (greetInfo.user?.gender == UserGender.MALE.value) {
                itemView!!.findViewById<LinearLayout>(ResId.ll_greeting_voice).setBackgroundResource(ResDrawable.shape_audio_bar_male)
            } else {
                itemView!!.findViewById<LinearLayout>(ResId.ll_greeting_voice).setBackgroundResource(ResDrawable.shape_audio_bar_female)
            }
            itemView!!.findViewById<TextView>(ResId.tv_greeting_voice_text).text = greetInfo.audio?.content
            // The length is followed by a double quote mark, so 12 is shown as 12".
            itemView!!.findViewById<TextView>(ResId.tv_greeting_voice_duration).text = "${greetInfo.audio?.length}\""
            // This runs after the branch above and overrides its preview visibility. An unselected
            // entry shows a labelled preview only when its audio has text.
            if (TextUtils.isEmpty(greetInfo.audio?.content) || greetInfo.isSelected) {
                itemView!!.findViewById<TextView>(ResId.tv_greeting_content).visibility = View.GONE
            } else {
                itemView!!.findViewById<TextView>(ResId.tv_greeting_content).visibility = View.VISIBLE
                itemView!!.findViewById<TextView>(ResId.tv_greeting_content).text = "[语音] ${greetInfo.audio?.content}"
            }
            // The handler keeps the position and greetInfo from this bind. An unread entry reports
            // the click before its state changes. A click on the selected row collapses only that
            // row, and a click on any other row selects it and clears the rest. The presenter then
            // gets the selection state as it is after the toggle.
            itemView!!.findViewById<LinearLayout>(ResId.ll_greeting).setOnClickListener {
                if (greetInfo.unRead) {
                    presenter.trackGreetClick(greetInfo.greetId, 1)
                }
                if (greetInfo.isSelected) {
                    greetInfo.isSelected = false
                    notifyItemChanged(position)
                } else {
                    selectItem(position)
                }
                presenter.stopPlaybackIfNeeded(greetInfo.isSelected)
            }
            // Like and send-message pass the bound position to the presenter, while dislike passes
            // the user id string and the source.
            itemView!!.findViewById<FrameLayout>(ResId.fl_greeting_like).setOnClickListener {
                presenter.likeGreet(greetInfo, position)
            }
            itemView!!.findViewById<FrameLayout>(ResId.fl_greeting_diss).setOnClickListener {
                presenter.showReasonDialog(greetInfo.user?.userId.toString(), greetInfo.source)
            }
            itemView!!.findViewById<FrameLayout>(ResId.fl_greeting_send_msg).setOnClickListener {
                presenter.greetUser(greetInfo, position)
            }
            itemView!!.findViewById<CircleImageView>(ResId.iv_greeting_avatar).setOnClickListener {
                presenter.trackInvite(greetInfo.user?.userId.orDefault())
            }
            // The three views are looked up when the click happens and passed to the presenter
            // together with the entry's audio, which may be null.
            itemView!!.findViewById<LinearLayout>(ResId.ll_greeting_voice).setClickInterval {
                val dlImageView = itemView!!.findViewById<ImageView>(ResId.iv_greeting_dl)
                val playImageView = itemView!!.findViewById<ImageView>(ResId.iv_greeting_play)
                val durationTextView = itemView!!.findViewById<TextView>(ResId.tv_greeting_voice_duration)
                presenter.playAudio(dlImageView, playImageView, durationTextView, greetInfo.audio)
            }
        }

    }
}
