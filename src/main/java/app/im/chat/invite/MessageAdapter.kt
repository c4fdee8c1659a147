/*
 * Renders group chat rows, binding them the same way as the one-to-one adapter, and adds per-row
 * sender nicknames and member avatars fetched from the IM profile. onBindViewHolder parses the
 * custom JSON once per row and hands it to the nickname, envelope and notice code. It then resets
 * the status and content views before one binder fills the row by messageType. The own-profile
 * fields and showNickname can change through setUserInfo and setNicknameDisplay, and each of these
 * redraws every row.
 */
package app.im.chat.invite

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chat.session.ChatRoomPresenter
import app.download.CommonUtils
import app.im.chat.CustomMessageStatus
import app.im.chat.R
import app.im.chat.StickerManager
import app.imageurl.ImageOptionsProvider
import com.bumptech.glide.Glide
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMElem
import com.tencent.imsdk.TIMFaceElem
import com.tencent.imsdk.TIMImageElem
import com.tencent.imsdk.TIMImageType
import com.tencent.imsdk.TIMMessageStatus
import com.tencent.imsdk.TIMSoundElem
import com.tencent.imsdk.TIMTextElem
import com.tencent.imsdk.TIMUserProfile
import com.tencent.imsdk.TIMValueCallBack
import me.zennerel.im.model.ChatRoomMessage
import me.zennerel.im.widget.TextViewCompat
import org.json.JSONObject
import java.io.File

/**
 * The group chat: members' messages on the left (with their room nickname when the room shows
 * nicknames), one's own on the right, system messages (type 7) in the middle. Every group message
 * carries a custom element with the sender's {"user": {"gender", "nickname"}}. Taps and long
 * presses go to the presenter with the row position.
 */
class MessageAdapter(
        private val activity: Activity,
        private val messages: List<ChatRoomMessage>,
        private var showNickname: Boolean,
        private val presenter: ChatRoomPresenter
) : RecyclerView.Adapter<MessageAdapter.MessageHolder>(), ImageOptionsProvider {

    private val inflater = LayoutInflater.from(activity)
    /**
     * Set only through setUserInfo; until then own rows pass null to avatarUrl.
     */
    private var selfAvatar: String? = null
    private var selfName: String? = null
    private var selfNickname: String? = null
    private var selfGender = 0

    /**
     * Every row is rebound because own rows read their avatar from these fields when bound.
     */
    fun setUserInfo(avatar: String?, name: String?, nickname: String?, gender: Int) {
        selfAvatar = avatar
        selfName = name
        selfNickname = nickname
        selfGender = gender
        notifyDataSetChanged()
    }

    /**
     * Turns nickname labels on or off for all rows at once.
     */
    fun setNicknameDisplay(show: Boolean, nickname: String?) {
        showNickname = show
        selfNickname = nickname
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = messages.size

    /**
     * Type 7 is checked before isSelf, so a system message is centered whoever sent it.
     */
    override fun getItemViewType(position: Int): Int {
        val message = messages[position]
        return when {
            message.messageType == 7 -> TYPE_SYSTEM
            message.isSelf -> TYPE_SELF
            else -> TYPE_PEER
        }
    }

    /**
     * Members get a chatroom-specific peer layout; own and system rows reuse the one-to-one
     * layouts.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageHolder {
        val layout = when (viewType) {
            TYPE_SYSTEM -> R.layout.im_item_chat_notice
            TYPE_SELF -> R.layout.im_item_chat_self
            else -> R.layout.im_item_chatroom_peer
        }
        return MessageHolder(inflater.inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: MessageHolder, position: Int) {
        val message = messages[position]
        holder.timeView.visibility = if (message.hasTime) View.VISIBLE else View.GONE
        holder.timeView.text = if (message.hasTime) message.displayTime else ""
        // Parsed once and reused by the system branch, the nickname lookup and the envelope and
        // notice binders, so the bytes are decoded only once per bind.
        val json = customJson(message)
        if (getItemViewType(position) == TYPE_SYSTEM) {
            holder.contentView.text = json?.optString("content").orEmpty()
            holder.itemView.setOnLongClickListener {
                presenter.showDeleteDialog(message, position)
                true
            }
            return
        }
        // The nickname comes from the sender payload inside the message, not from the IM profile.
        // It shows only when the room shows nicknames and the payload has one.
        val nickname = json?.optJSONObject("user")?.optString("nickname").orEmpty()
        holder.nicknameView?.visibility = if (showNickname && nickname.isNotEmpty()) View.VISIBLE else View.GONE
        holder.nicknameView?.text = nickname
        // The same nickname is handed on, so a long press on the avatar mentions the name this row
        // displays.
        bindAvatar(holder, message, nickname)
        holder.failedView?.visibility = if (message.status() == TIMMessageStatus.SendFail) View.VISIBLE else View.GONE
        holder.failedView?.setOnClickListener { presenter.resendMessage(message, position) }
        holder.sendingView?.visibility = if (message.status() == TIMMessageStatus.Sending) View.VISIBLE else View.GONE
        // Reset before the switch, because each binder shows only its own view and only some of
        // them set a content tap.
        holder.contentView.visibility = View.GONE
        holder.imageView.visibility = View.GONE
        holder.soundView.visibility = View.GONE
        holder.contentView.setOnClickListener(null)
        when (message.messageType) {
            // showText sets the plain text and its menu; the also block then redraws that same
            // text in the compat view when the layout uses one.
            1 -> showText(holder, (element(message, TIMTextElem::class.java) as? TIMTextElem)?.text.orEmpty(), message, position).also {
                (holder.contentView as? TextViewCompat)?.setTextCompat(holder.contentView.text.toString(), CommonUtils.getScreenAdaptedSize(activity))
            }
            2 -> bindImage(holder, message, position)
            4 -> bindSound(holder, message, position)
            // Envelopes and notices receive the already parsed JSON. Type 6 has no branch here and
            // shows the unsupported text.
            5, 36 -> bindRedEnvelope(holder, json, message, position)
            8 -> bindNotice(holder, json, message, position)
            38 -> bindReadDestroy(holder, message, position)
            901, 902 -> bindSticker(holder, message, position)
            else -> showText(holder, activity.getString(R.string.im_message_unsupported), message, position)
        }
    }

    /**
     * One's own avatar comes from setUserInfo; a member's from their IM profile. Tapping a
     * member's avatar opens their profile, a long press mentions them.
     */
    private fun bindAvatar(holder: MessageHolder, message: ChatRoomMessage, nickname: String) {
        // Layouts without an avatar view, such as the system layout, skip all of this.
        val avatarView = holder.avatarView ?: return
        if (message.isSelf) {
            Glide.with(activity).load(avatarUrl(selfAvatar, 40, activity)).apply(createOptions()).into(avatarView)
            avatarView.setOnClickListener(null)
            avatarView.setOnLongClickListener(null)
            return
        }
        // Loading null clears the previous member's picture at once, so a recycled view does not
        // show the wrong face while the profile loads.
        Glide.with(activity).load(null as String?).apply(createOptions()).into(avatarView)
        // The tag records which sender the view now belongs to. The async callback loads the face
        // only if the tag still matches and the activity is alive, so a late answer for a recycled
        // row is dropped.
        avatarView.tag = message.timMessage.sender
        message.timMessage.getSenderProfile(object : TIMValueCallBack<TIMUserProfile> {
            override fun onSuccess(profile: TIMUserProfile?) {
                if (profile != null && avatarView.tag == message.timMessage.sender && !activity.isDestroyed) {
                    Glide.with(activity).load(avatarUrl(profile.faceUrl, 40, activity)).apply(createOptions()).into(avatarView)
                }
            }

            // A failed profile lookup leaves the placeholder in place.
            override fun onError(code: Int, desc: String?) {
            }
        })
        avatarView.setOnClickListener {
            // Senders whose id is not numeric open nothing.
            message.timMessage.sender?.toIntOrNull()?.let { presenter.openShareDialog(it) }
        }
        avatarView.setOnLongClickListener {
            // The long press is consumed even when there is no nickname to mention.
            if (nickname.isNotEmpty()) presenter.mentionUser(nickname)
            true
        }
    }

    /**
     * Returns the first element of the given class in the IM message, or null when none exists.
     */
    private fun element(message: ChatRoomMessage, type: Class<out TIMElem>): TIMElem? {
        for (i in 0 until message.timMessage.elementCount) {
            val elem = message.timMessage.getElement(i.toInt())
            if (type.isInstance(elem)) return elem
        }
        return null
    }

    /**
     * Gives null both when there is no custom element and when its data is not a JSON object.
     */
    private fun customJson(message: ChatRoomMessage): JSONObject? {
        val elem = element(message, TIMCustomElem::class.java) as? TIMCustomElem ?: return null
        return try {
            JSONObject(String(elem.data))
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The long-press menu gets exactly the text the row shows.
     */
    private fun showText(holder: MessageHolder, text: String, message: ChatRoomMessage, position: Int) {
        holder.contentView.visibility = View.VISIBLE
        holder.contentView.text = text
        holder.contentView.setOnLongClickListener {
            presenter.showTextMenu(text, message, position)
            true
        }
    }

    private fun imageUrl(elem: TIMImageElem, type: TIMImageType): String {
        // A path that exists on disk wins; otherwise the last matching server URL is used, or an
        // empty string when none matches.
        if (!elem.path.isNullOrEmpty() && File(elem.path).exists()) return elem.path
        var url = ""
        elem.imageList.forEach { if (it.type == type) url = it.url }
        return url
    }

    /**
     * The row loads the thumbnail and a tap opens the original. Here a long press offers deletion,
     * not an image menu.
     */
    private fun bindImage(holder: MessageHolder, message: ChatRoomMessage, position: Int) {
        val elem = element(message, TIMImageElem::class.java) as? TIMImageElem ?: return
        holder.imageView.visibility = View.VISIBLE
        Glide.with(activity).load(imageUrl(elem, TIMImageType.Thumb)).apply(createOptions()).into(holder.imageView)
        holder.imageView.setOnClickListener { presenter.openImagePreview(imageUrl(elem, TIMImageType.Original), position) }
        holder.imageView.setOnLongClickListener {
            presenter.showDeleteMenu(message, position)
            true
        }
    }

    private fun bindSound(holder: MessageHolder, message: ChatRoomMessage, position: Int) {
        val elem = element(message, TIMSoundElem::class.java) as? TIMSoundElem ?: return
        holder.soundView.visibility = View.VISIBLE
        // elem.duration is formatted into im_sound_duration. playStatus 1 picks the playing icon.
        holder.soundDurationView.text = activity.getString(R.string.im_sound_duration, elem.duration)
        holder.soundIconView.setImageResource(if (message.playStatus == 1) R.drawable.im_sound_playing else R.drawable.im_sound)
        holder.soundView.setOnClickListener { presenter.sendVoiceMessage(elem, message, position) }
        holder.soundView.setOnLongClickListener {
            presenter.showDeleteMenu(message, position)
            true
        }
    }

    /** Members' unopened envelopes are claimed by tapping them. */
    private fun bindRedEnvelope(holder: MessageHolder, json: JSONObject?, message: ChatRoomMessage, position: Int) {
        val packet = json?.optJSONObject("packet")
        // The packet's "content" wins, then "msg", then the default label. For example, content ""
        // and msg "Hi" gives "Hi".
        val text = packet?.optString("content")?.takeIf { it.isNotEmpty() }
                ?: packet?.optString("msg")?.takeIf { it.isNotEmpty() }
                ?: activity.getString(R.string.im_red_envelope_default)
        // Whether the envelope was opened is read from the IM message's customInt, compared with
        // CustomMessageStatus.OPENED.
        val opened = message.timMessage.customInt == CustomMessageStatus.OPENED.value
        showText(holder, activity.getString(if (opened) R.string.im_red_envelope_opened else R.string.im_red_envelope, text), message, position)
        if (!message.isSelf && !opened) {
            // Own or opened envelopes get no tap; a missing rpId is claimed as 0.
            holder.contentView.setOnClickListener { presenter.claimRedEnvelope(packet?.optInt("rpId") ?: 0, position) }
        }
    }

    private fun bindNotice(holder: MessageHolder, json: JSONObject?, message: ChatRoomMessage, position: Int) {
        // The body prefers "msg" over "content", and the title is joined with a newline only when
        // present.
        val title = json?.optString("title").orEmpty()
        val body = json?.optString("msg")?.takeIf { it.isNotEmpty() } ?: json?.optString("content").orEmpty()
        showText(holder, if (title.isEmpty()) body else "$title\n$body", message, position)
        val url = json?.optString("url").orEmpty()
        if (url.isNotEmpty()) {
            holder.contentView.setOnClickListener { presenter.openWebView(url) }
        }
    }

    /**
     * The sender always sees the image. A receiver sees the read label once customInt is 3, or
     * when the message has no image element. Otherwise the receiver sees the unread label, which
     * has a tap.
     */
    private fun bindReadDestroy(holder: MessageHolder, message: ChatRoomMessage, position: Int) {
        val elem = element(message, TIMImageElem::class.java) as? TIMImageElem
        if (message.isSelf && elem != null) {
            bindImage(holder, message, position)
            return
        }
        if (message.timMessage.customInt == 3 || elem == null) {
            showText(holder, activity.getString(R.string.im_read_destroy_read), message, position)
            return
        }
        showText(holder, activity.getString(R.string.im_read_destroy_unread), message, position)
        // Opening the picture uses it up: it is shown once and then marked read (3).
        holder.contentView.setOnClickListener {
            // Marking happens before the preview opens, so the rebind shows the read label even if
            // the preview is closed at once.
            message.timMessage.setCustomInt(3)
            notifyItemChanged(position)
            presenter.openImagePreview(imageUrl(elem, TIMImageType.Original), position)
        }
    }

    /**
     * An index StickerManager does not know shows a text label instead of an empty image.
     */
    private fun bindSticker(holder: MessageHolder, message: ChatRoomMessage, position: Int) {
        val elem = element(message, TIMFaceElem::class.java) as? TIMFaceElem ?: return
        val sticker = StickerManager.getSticker(elem.index)
        if (sticker == null) {
            showText(holder, activity.getString(R.string.im_sticker), message, position)
            return
        }
        holder.imageView.visibility = View.VISIBLE
        Glide.with(activity).load(sticker.resId).into(holder.imageView)
        // The image view is shared with picture rows, so a tap left over from recycling is
        // cleared.
        holder.imageView.setOnClickListener(null)
        holder.imageView.setOnLongClickListener {
            presenter.showDeleteMenu(message, position)
            true
        }
    }

    /**
     * nicknameView is nullable because only the chatroom peer layout is bound with a nickname; the
     * other nullable views may also be missing from some layouts.
     */
    class MessageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val timeView: TextView = itemView.findViewById(R.id.tv_chat_time)
        val nicknameView: TextView? = itemView.findViewById(R.id.tv_chat_nickname)
        val avatarView: ImageView? = itemView.findViewById(R.id.iv_chat_avatar)
        val contentView: TextView = itemView.findViewById(R.id.tv_chat_content)
        val imageView: ImageView = itemView.findViewById(R.id.iv_chat_image)
        val soundView: View = itemView.findViewById(R.id.ll_chat_sound)
        val soundIconView: ImageView = itemView.findViewById(R.id.iv_chat_sound)
        val soundDurationView: TextView = itemView.findViewById(R.id.tv_chat_sound_duration)
        val failedView: View? = itemView.findViewById(R.id.iv_chat_failed)
        val sendingView: ProgressBar? = itemView.findViewById(R.id.pb_chat_sending)
    }

    /**
     * View type ids used by getItemViewType and onCreateViewHolder.
     */
    companion object {
        private const val TYPE_PEER = 0
        private const val TYPE_SELF = 1
        private const val TYPE_SYSTEM = 2
    }
}
