/*
 * Binds call history records to list rows: the avatar through Glide, the name, the duration, the
 * formatted start time, and a like and a report button. Each button's text, color, background,
 * padding and enabled state depend on the record's flags. The adapter does not act on taps itself;
 * it calls itemClick with the record, an action code and the position. Code 3 is an avatar tap
 * when isLight is 1, 2 a like tap when isLight is 0, 0 a like tap otherwise, and 1 a report tap.
 */
package call.nav.history

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.download.TimeFormatter
import app.imageurl.BaseRecyclerAdapter
import app.imageurl.ImageOptionsProvider
import app.ui.recording.BaseViewHolder
import app.util.ContextExtensions.dip
import call.nav.R
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import me.zennerel.model.data.call.AnonycallHistory

/**
 * The position given to itemClick is the one captured at bind time, so it can be stale if the data
 * shifts without a rebind.
 */
class CallHistoryAdapter constructor(
        ctx: Context,
        val itemClick: (AnonycallHistory, Int, Int) -> Unit) :
        BaseRecyclerAdapter<AnonycallHistory, CallHistoryAdapter.HistoryViewHolder>(ctx),
        ImageOptionsProvider {

    /**
     * Half-transparent white for muted button text; full white is used only for an active like
     * button.
     */
    private val dimTextColor: Int = Color.parseColor("#80ffffff")
    private val whiteTextColor: Int = Color.parseColor("#ffffff")

    override fun bindDataViewHolder(holder: BaseViewHolder, pos: Int) {
        if (holder is HistoryViewHolder) {
            val history = data[pos]

            // Asks avatarUrl for a size-44 image URL; createOptions comes from
            // ImageOptionsProvider.
            Glide.with(context).load(avatarUrl(history.avatar, 44, context)).
                    apply(createOptions()).
                    into(holder.avatarView)

            holder.nameView.text = if (history.name == null) "" else history.name
            holder.durationView.text = if (history.duration == null) "" else history.duration
            // startTime holds seconds, and TimeFormatter gets milliseconds: for example, 90
            // becomes 90000.
            holder.startTimeView.text = TimeFormatter.format((history.startTime * 1000))

            // Rows are recycled, so both branches set a listener; the empty one replaces a
            // listener left over from an earlier row whose isLight was 1.
            if (history.isLight == 1) {
                holder.avatarView.setOnClickListener { itemClick.invoke(history, 3, pos) }
            } else {
                holder.avatarView.setOnClickListener { }
            }

            // When isLight is 0 the guide style is used whatever isLiked says; any other value
            // lets isLiked choose between the done state and the active like state.
            if (history.isLight == 0) {
                holder.likeView.text = "喜欢"
                holder.likeView.setTextColor(dimTextColor)
                holder.likeView.isEnabled = true
                holder.likeView.setBackgroundResource(R.drawable.call_history_like_guide_selector)
                holder.likeView.setOnClickListener {
                    itemClick.invoke(history, 2, pos)
                }
                // Active buttons get 15dp horizontal padding, while the disabled done labels use
                // 7dp on every side.
                holder.likeView.setPadding(dip(context, 15), dip(context, 7), dip(context, 15), dip(context, 7))
            } else {
                if (history.isLiked) {
                    holder.likeView.text = "已喜欢"
                    holder.likeView.setTextColor(dimTextColor)
                    holder.likeView.setBackgroundResource(R.drawable.call_history_like_selector)
                    // A listener from an earlier bind is not removed here, but a disabled view
                    // does not deliver clicks.
                    holder.likeView.isEnabled = false
                    holder.likeView.setPadding(dip(context, 7), dip(context, 7), dip(context, 7), dip(context, 7))
                } else {
                    holder.likeView.text = "喜欢"
                    holder.likeView.setTextColor(whiteTextColor)
                    holder.likeView.setBackgroundResource(R.drawable.call_history_like_selector)
                    holder.likeView.isEnabled = true
                    holder.likeView.setOnClickListener {
                        itemClick.invoke(history, 0, pos)
                    }
                    holder.likeView.setPadding(dip(context, 15), dip(context, 7), dip(context, 15), dip(context, 7))
                }
            }

            // A reported row shows a disabled label; any other row enables reporting with code 1.
            if (history.isReported) {
                holder.reportView.text = "已举报"
                holder.reportView.isEnabled = false
                holder.reportView.setPadding(dip(context, 7), dip(context, 7), dip(context, 7), dip(context, 7))
            } else {
                holder.reportView.text = "举报"
                holder.reportView.isEnabled = true
                holder.reportView.setOnClickListener {
                    itemClick.invoke(history, 1, pos)
                }
                holder.reportView.setPadding(dip(context, 15), dip(context, 7), dip(context, 15), dip(context, 7))
            }
        }
    }

    override fun createDataViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder =
            HistoryViewHolder(inflater.inflate(R.layout.call_item_call_history, parent, false))

    /**
     * There is only one row type.
     */
    override fun getDataViewType(position: Int): Int = 0

    class HistoryViewHolder(itemView: View) : BaseViewHolder(itemView) {
        /**
         * Each view is looked up once per holder and reused on every bind.
         */
        val avatarView: CircleImageView = itemView.findViewById(R.id.remote_avatar)
        val nameView: TextView = itemView.findViewById(R.id.remote_nickname)
        val durationView: TextView = itemView.findViewById(R.id.remote_duration)
        val startTimeView: TextView = itemView.findViewById(R.id.remote_start)
        val reportView: TextView = itemView.findViewById(R.id.remote_report)
        val likeView: TextView = itemView.findViewById(R.id.remote_fav)
    }
}
