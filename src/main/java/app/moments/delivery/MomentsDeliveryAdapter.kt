/*
 * Binds a list of MomentsDeliveryMessage items to RecyclerView rows: items whose isLoadAll flag is
 * set become a load-more row, and all others become a detail row. A detail row shows the sender,
 * an action summary, a preview of the related moment, the time and the read state. The adapter
 * keeps the list it was given, and setData refills that same list before notifying the view.
 * DetailViewHolder.bind builds its summary text with SpannableStringBuilder and chooses between
 * two sets of views depending on AppConfig.isEnabled(). Clicks, avatar taps and long presses are
 * passed to MessageBoxPresenter together with the row position captured at bind time.
 */
package app.moments.delivery

import android.content.Context
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.ImageOptionsProvider
import app.ui.recording.AudioSpan
import app.util.dip
import app.util.getCompoundDrawable
import app.util.setCompoundDrawablesRes
import app.call.common.ChannelUtil.AppConfig
import app.download.TimeFormatter
import app.moments.ColorRes
import app.moments.DrawableRes
import app.moments.LayoutRes
import app.moments.ViewId
import app.moments.messagebox.MessageBoxPresenter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import de.hdodenhof.circleimageview.CircleImageView
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import me.zennerel.model.data.moments.MomentsDeliveryMessage
import me.zennerel.model.data.user.UserGender
import me.zennerel.model.data.user.UserRelationship
import me.zennerel.moments.widget.AutoEllipseTextView

/**
 * messages is the caller's list instance, and setData clears and refills it in place, so the
 * caller's reference sees every change.
 */
class MomentsDeliveryAdapter(val context: Context, private val messages: ArrayList<MomentsDeliveryMessage>,
                                      val presenter: MessageBoxPresenter) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {

    private val layoutInflater = LayoutInflater.from(context)
    /**
     * The !! makes construction throw if the drawable cannot be resolved; both icons are shared by
     * every row, and bind resets their bounds before each use.
     */
    private val likeSelectedIcon = context.getCompoundDrawable(DrawableRes.moments_delivery_like_selected)!!
    private val audioIcon = context.getCompoundDrawable(DrawableRes.moments_delivery_audio)!!

    /**
     * Despite its name, this colour is used as the row background for read messages when AppConfig
     * is disabled.
     */
    private val textColor: Int = ContextCompat.getColor(context, ColorRes.zennerel_color_c10)
    private val replySpan = ForegroundColorSpan(ContextCompat.getColor(context, ColorRes.moments_delivery_reply_span))
    private val atSpan = ForegroundColorSpan(ContextCompat.getColor(context, ColorRes.moments_delivery_at_span))

    override fun getItemCount() = messages.size

    /**
     * View type 1 is the load-more row and 0 is the detail row, and onCreateViewHolder must use
     * the same numbers.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            messages[position].isLoadAll -> 1
            else -> 0
        }
    }

    /**
     * The holder class, which onCreateViewHolder chose from the view type, decides which bind
     * method runs.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DetailViewHolder) {
            holder.bind(messages[position], position)
        } else if (holder is LoadMoreViewHolder) {
            holder.bindLoadMore(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder =
                if (viewType == 1) {
                    LoadMoreViewHolder(layoutInflater.inflate(LayoutRes.moments_item_delivery_load_more, parent, false))
                } else {
                    DetailViewHolder(layoutInflater.inflate(LayoutRes.moments_item_delivery_detail, parent, false))
                }
        return viewHolder
    }

    /**
     * A null argument keeps the current items but still triggers a full refresh.
     */
    fun setData(data: ArrayList<MomentsDeliveryMessage>?) {
        if (data != null) {
            this.messages.clear()
            this.messages.addAll(data)
        }
        notifyDataSetChanged()
    }

    // 查看具体的消息和心情：显示消息和心情摘要
    inner class DetailViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Every view is set on each call because holders are recycled; the branches below show or
         * hide each optional view explicitly.
         */
        fun bind(message: MomentsDeliveryMessage, position: Int) {
            val user = message.user
            if (user != null) {
                Glide.with(context)
                        .load(user.avatar)
                        .apply(createOptions())
                        .into(itemView.findViewById<CircleImageView>(ViewId.iv_avatar))
                itemView.findViewById<TextView>(ViewId.tv_name).text = user.name
                itemView.findViewById<View>(ViewId.iv_private).visibility = if (message.isPrivate()) View.VISIBLE else View.GONE

                // Any gender value other than MALE gets the female icon.
                if (user.gender == UserGender.MALE.value) {
                    itemView.findViewById<ImageView>(ViewId.iv_gender).setImageResource(DrawableRes.gender_male)
                } else {
                    itemView.findViewById<ImageView>(ViewId.iv_gender).setImageResource(DrawableRes.gender_female)
                }

                if (user.relationship == UserRelationship.FRIEND.value) {
                    itemView.findViewById<TextView>(ViewId.tv_name).setCompoundDrawablesRes(-1, -1, DrawableRes.moments_delivery_friend, -1)
                } else {
                    // Clearing the compound drawables removes a friend badge left over from a
                    // recycled row.
                    itemView.findViewById<TextView>(ViewId.tv_name).setCompoundDrawables(null, null, null, null)
                }
            }

            // iv_audio is hidden first, and only the comment-with-audio branch shows it again when
            // AppConfig is enabled.
            itemView.findViewById<ImageView>(ViewId.iv_audio).visibility = View.GONE

            val builder = SpannableStringBuilder()
            // textSize is in pixels, and it becomes the icon height so the inline icon matches the
            // line of text.
            val commentTextSize = itemView.findViewById<TextView>(ViewId.tv_comment_content).textSize.toInt()
            // Action types 2 and 4 render the like icon, 1 renders a comment and 3 a reply; any
            // other value leaves the builder empty.
            when (message.actionType) {
                2 -> {
                    builder.append("like")
                    // The AudioSpan carrying the like icon covers the whole four-character word.
                    builder.setSpan(AudioSpan(likeSelectedIcon), 0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                4 -> {
                    builder.append("like")
                    builder.setSpan(AudioSpan(likeSelectedIcon), 0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                // The comment's text wins over its audio, and when there is neither,
                // message.source is shown instead.
                1 -> {
                    val comment = message.comment
                    if (comment != null) {
                        if (!comment.content.isNullOrEmpty()) {
                            builder.append(comment.content)
                        } else if (comment.audio != null) {
                            if (AppConfig.isEnabled()) {
                                itemView.findViewById<ImageView>(ViewId.iv_audio).visibility = View.VISIBLE
                            } else {
                                builder.append("audio ")
                                // Setting the bounds mutates the shared audioIcon, so every bind
                                // that uses it sets them again first.
                                audioIcon?.setBounds(0, 0, audioIcon.minimumWidth, commentTextSize)
                                // The range 0..5 covers "audio" but not the trailing space, so the
                                // space separates the icon from any appended transcript.
                                builder.setSpan(AudioSpan(audioIcon), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                // The audio's own content, if non-empty, follows the icon as text.
                                comment.audio?.content.let {
                                    if (!it.isNullOrEmpty()) {
                                        builder.append(comment.audio?.content)
                                    }
                                }
                            }
                        } else {
                            builder.append(message.source)
                        }
                    }
                }
                3 -> {
                    val reply = message.comment
                    if (reply != null) {
                        // The reply prefix has length 3, so the span range 0..2 colours its two
                        // characters and leaves the trailing space uncoloured.
                        val replySpanString = SpannableString("回复 ")
                        replySpanString.setSpan(replySpan, 0, replySpanString.length - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        builder.append(replySpanString)
                        if (message.host != null && !message.host?.name.isNullOrEmpty()) {
                            // For a host named "Ann" the string is "@Ann ：" of length 6, and the
                            // span 0..5 colours "@Ann " but not the final colon.
                            val atSpanString = SpannableString("@${message.host?.name} ：")
                            atSpanString.setSpan(atSpan, 0, atSpanString.length - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            builder.append(atSpanString)
                        } else {
                            // Without a host name only the colon is appended, so the prefix is
                            // still followed by a separator.
                            builder.append("：")
                        }

                        if (!reply.content.isNullOrEmpty()) {
                            builder.append(reply.content)
                        } else if (reply.audio != null) {
                            // The icon span must start after the prefix; for example, after "回复 "
                            // plus "：" start is 4, and the span covers 4..9.
                            val start = builder.length
                            builder.append("audio ")
                            audioIcon?.setBounds(0, 0, audioIcon.minimumWidth, commentTextSize)
                            builder.setSpan(AudioSpan(audioIcon), start, start + 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            // In this branch the audio icon is always added, but the transcript
                            // text is added only when AppConfig is disabled.
                            if (!AppConfig.isEnabled() && !reply.audio?.content.isNullOrEmpty()) {
                                builder.append(reply.audio?.content)
                            }
                        } else {
                            builder.append(message.source)
                        }
                    }
                }
            }

            if (AppConfig.isEnabled()) {
                // A blank summary makes the view INVISIBLE, which keeps its layout space, rather
                // than GONE.
                if (!builder.isBlank()) {
                    itemView.findViewById<TextView>(ViewId.tv_comment_content).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(ViewId.tv_comment_content).text = builder
                } else {
                    itemView.findViewById<TextView>(ViewId.tv_comment_content).visibility = View.INVISIBLE
                }
            } else {
                // With AppConfig disabled the builder is set even when empty, which clears text
                // from a recycled row.
                itemView.findViewById<TextView>(ViewId.tv_comment_content).text = builder
            }

            message.moment.let { mood ->
                if (mood != null) {
                    // The moment preview tries the first image, then the text content, then the
                    // audio, and hides everything when none is present.
                    if (!mood.images.isNullOrEmpty() && !mood.images?.get(0).isNullOrEmpty()) {
                        itemView.findViewById<ImageView>(ViewId.iv_emotion_photo).visibility = View.VISIBLE
                        if (AppConfig.isEnabled()) {
                            itemView.findViewById<TextView>(ViewId.tv_emotion_content).visibility = View.GONE
                            itemView.findViewById<ImageView>(ViewId.iv_emotion_audio).visibility = View.GONE
                        } else {
                            itemView.findViewById<AutoEllipseTextView>(ViewId.tv_emotion_voice_content).visibility = View.GONE
                        }
                        // Images are centre-cropped and given 4dp rounded corners, converted to
                        // pixels by dip.
                        Glide.with(context)
                                .load(mood.images?.get(0))
                                .transform(CenterCrop(), RoundedCornersTransformation(context.dip(4), 0))
                                .apply(createOptions())
                                .into(itemView.findViewById<ImageView>(ViewId.iv_emotion_photo))
                    } else if (!mood.content.isNullOrEmpty()) {
                        itemView.findViewById<ImageView>(ViewId.iv_emotion_photo).visibility = View.GONE
                        if (AppConfig.isEnabled()) {
                            itemView.findViewById<TextView>(ViewId.tv_emotion_content).visibility = View.VISIBLE
                            itemView.findViewById<ImageView>(ViewId.iv_emotion_audio).visibility = View.GONE
                            itemView.findViewById<TextView>(ViewId.tv_emotion_content).text = mood.content
                        } else {
                            itemView.findViewById<AutoEllipseTextView>(ViewId.tv_emotion_voice_content).visibility = View.VISIBLE
                            itemView.findViewById<AutoEllipseTextView>(ViewId.tv_emotion_voice_content).text = mood.content
                        }
                    } else if (mood.audio != null) {
                        itemView.findViewById<ImageView>(ViewId.iv_emotion_photo).visibility = View.GONE
                        if (AppConfig.isEnabled()) {
                            itemView.findViewById<TextView>(ViewId.tv_emotion_content).visibility = View.GONE
                            itemView.findViewById<ImageView>(ViewId.iv_emotion_audio).visibility = View.VISIBLE
                        } else {
                            itemView.findViewById<AutoEllipseTextView>(ViewId.tv_emotion_voice_content).visibility = View.VISIBLE
                            // The voice preview is built like the comment audio: the icon spans
                            // "audio" at 0..5, and a non-empty transcript follows.
                            val voiceBuilder = SpannableStringBuilder()
                            val voiceSize = itemView.findViewById<AutoEllipseTextView>(ViewId.tv_emotion_voice_content).textSize.toInt()
                            voiceBuilder.append("audio ")
                            audioIcon?.setBounds(0, 0, audioIcon.minimumWidth, voiceSize)
                            voiceBuilder.setSpan(AudioSpan(audioIcon), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            if (!mood.audio?.content.isNullOrEmpty()) {
                                voiceBuilder.append(mood.audio?.content)
                            }
                            itemView.findViewById<AutoEllipseTextView>(ViewId.tv_emotion_voice_content).text = voiceBuilder
                        }
                    } else {
                        itemView.findViewById<ImageView>(ViewId.iv_emotion_photo).visibility = View.GONE
                        if (AppConfig.isEnabled()) {
                            itemView.findViewById<TextView>(ViewId.tv_emotion_content).visibility = View.GONE
                            itemView.findViewById<ImageView>(ViewId.iv_emotion_audio).visibility = View.GONE
                        } else {
                            itemView.findViewById<AutoEllipseTextView>(ViewId.tv_emotion_voice_content).visibility = View.GONE
                        }
                    }
                }
            }

            // TimeFormatter turns the message timestamp into the displayed time.
            itemView.findViewById<TextView>(ViewId.tv_time).text = TimeFormatter.format(message.getTimestamp())

            if (AppConfig.isEnabled()) {
                val timMessage = message.timMessage
                // A missing timMessage counts as unread, so the unread hint is shown.
                if (timMessage != null && timMessage.isRead) {
                    itemView.findViewById<View>(ViewId.unread_hint).visibility = View.GONE
                } else {
                    itemView.findViewById<View>(ViewId.unread_hint).visibility = View.VISIBLE
                }
            } else {

                val timMessage = message.timMessage
                if (timMessage != null && timMessage.isRead) {
                    // With AppConfig disabled, read rows get textColor as background and unread
                    // rows get 0, a fully transparent colour.
                    itemView.setBackgroundColor(textColor)
                } else {
                    itemView.setBackgroundColor(0)
                }
            }
            // position is the one captured at this bind; the presenter receives that value even if
            // the list has changed since.
            itemView.setOnClickListener {
                presenter.openDetail(message, position)
            }
            itemView.findViewById<CircleImageView>(ViewId.iv_avatar).setOnClickListener {
                val user = message.user
                // Taps on a missing or anonymous user's avatar are ignored.
                if (user != null && !user.isAnonymous) {
                    presenter.showNotifyBanner(user.userId, position)
                }
            }
            itemView.setOnLongClickListener {
                presenter.confirmDelete(message, position)
                // Returning true consumes the long press, so the ordinary click listener does not
                // fire as well.
                true
            }
        }
    }

    // 列表中的加载更多控件
    inner class LoadMoreViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindLoadMore(position: Int) {
            // A tap on the load-more row passes this row's bind-time position to
            // presenter.removeMessageAt.
            itemView.setOnClickListener { presenter.removeMessageAt(position) }
        }
    }
}
