/*
 * Renders a one-to-one chat's ChatMessage rows in a RecyclerView. Each row gets one of three
 * layouts, chosen from its type and sender. onBindViewHolder first sets the time header, the
 * failure marker and the sending spinner, and hides the text, image and sound views. It then calls
 * one bind method, picked by the numeric messageType, which reveals only the part that message
 * needs. The bind methods read the message's Tencent IM elements through element and customJson,
 * and pass taps and long presses to SingleChatPresenter with the message and row position. The
 * adapter never changes the list it is given.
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
import app.chat.session.SingleChatPresenter
import app.download.CommonUtils
import app.im.chat.CustomMessageStatus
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
import me.obvenia.obvenia.R
import me.zennerel.im.model.ChatMessage
import me.zennerel.im.widget.TextViewCompat
import org.json.JSONObject
import java.io.File

/**
 * The one-to-one chat: messages of the peer on the left, one's own on the right, notices in the
 * middle. Taps and long presses go to the presenter with the row position.
 */
class ChatAdapter(
        private val activity: Activity,
        private val messages: List<ChatMessage>,
        private val selfAvatar: String?,
        private val presenter: SingleChatPresenter
) : RecyclerView.Adapter<ChatAdapter.MessageHolder>(), ImageOptionsProvider {

    private val inflater = LayoutInflater.from(activity)

    override fun getItemCount(): Int = messages.size

    /**
     * Type 7 is checked before isSelf, so a notice sent by oneself still uses the centered notice
     * layout rather than the own-message layout.
     */
    override fun getItemViewType(position: Int): Int {
        val message = messages[position]
        return when {
            message.messageType == 7 -> TYPE_NOTICE
            message.isSelf -> TYPE_SELF
            else -> TYPE_PEER
        }
    }

    /**
     * The avatar, failure and sending views may be missing from a layout, which is why
     * MessageHolder looks them up as nullable and the binding code reaches them with safe calls.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageHolder {
        val layout = when (viewType) {
            TYPE_NOTICE -> R.layout.im_item_chat_notice
            TYPE_SELF -> R.layout.im_item_chat_self
            else -> R.layout.im_item_chat_peer
        }
        return MessageHolder(inflater.inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: MessageHolder, position: Int) {
        val message = messages[position]
        // Both visibility and text are set on every bind because holders are reused; a row without
        // hasTime gets a gone, empty time label instead of a recycled one.
        holder.timeView.visibility = if (message.hasTime) View.VISIBLE else View.GONE
        holder.timeView.text = if (message.hasTime) message.displayTime else ""
        // Notice rows show only the custom element's "content" and return before the avatar and
        // status code. If there is no custom element or its data is not JSON, the text becomes
        // empty. A long press offers the remove menu and nothing else.
        if (getItemViewType(position) == TYPE_NOTICE) {
            holder.contentView.text = customJson(message)?.optString("content").orEmpty()
            holder.itemView.setOnLongClickListener {
                presenter.showRemoveMenu(message, position)
                true
            }
            return
        }
        holder.avatarView?.let {
            // Own rows use the avatar passed at construction, while the peer's avatar is asked
            // from the presenter on every bind; 40 and the activity are passed through to
            // avatarUrl.
            val avatar = if (message.isSelf) selfAvatar else presenter.getRemoteAvatar()
            Glide.with(activity).load(avatarUrl(avatar, 40, activity)).apply(createOptions()).into(it)
        }
        // The failure marker and spinner follow the IM send status, so a message whose resend
        // succeeds loses its marker at the next bind.
        holder.failedView?.visibility = if (message.status() == TIMMessageStatus.SendFail) View.VISIBLE else View.GONE
        holder.failedView?.setOnClickListener { presenter.resendMessage(message) }
        holder.sendingView?.visibility = if (message.status() == TIMMessageStatus.Sending) View.VISIBLE else View.GONE
        // Reset before the switch, because each bind method shows only its own view. The content
        // tap is cleared because only the envelope, notice and read-destroy binders set one.
        holder.contentView.visibility = View.GONE
        holder.imageView.visibility = View.GONE
        holder.soundView.visibility = View.GONE
        holder.contentView.setOnClickListener(null)
        // Types 5 and 36 share the envelope binder and 901 and 902 the sticker binder. Any other
        // type shows the unsupported string, which still gets the text menu through showText.
        when (message.messageType) {
            1 -> bindText(holder, message, position)
            2 -> bindImage(holder, message, position)
            4 -> bindSound(holder, message, position)
            5, 36 -> bindRedEnvelope(holder, message, position)
            6 -> bindCallRecord(holder, message, position)
            8 -> bindNotice(holder, message, position)
            38 -> bindReadDestroy(holder, message, position)
            901, 902 -> bindSticker(holder, message, position)
            else -> showText(holder, activity.getString(R.string.im_message_unsupported), message, position)
        }
    }

    /**
     * Returns the first element of the given class, or null if there is none. For example, a
     * message with elements [text, custom] asked for TIMCustomElem yields the second.
     */
    private fun element(message: ChatMessage, type: Class<out TIMElem>): TIMElem? {
        for (i in 0 until message.timMessage.elementCount) {
            val elem = message.timMessage.getElement(i.toInt())
            if (type.isInstance(elem)) return elem
        }
        return null
    }

    /**
     * Decodes the custom element's bytes as a JSON object. A missing element and unparsable data
     * both give null, which callers turn into empty strings through optString and orEmpty.
     */
    private fun customJson(message: ChatMessage): JSONObject? {
        val elem = element(message, TIMCustomElem::class.java) as? TIMCustomElem ?: return null
        return try {
            JSONObject(String(elem.data))
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Shared by every text-like row. The long-press menu is given the same string the row shows,
     * not the raw element or JSON.
     */
    private fun showText(holder: MessageHolder, text: String, message: ChatMessage, position: Int) {
        holder.contentView.visibility = View.VISIBLE
        holder.contentView.text = text
        holder.contentView.setOnLongClickListener {
            presenter.showTextMenu(text, message, position)
            true
        }
    }

    private fun bindText(holder: MessageHolder, message: ChatMessage, position: Int) {
        // A text message without a text element shows empty text rather than the unsupported
        // label.
        val text = (element(message, TIMTextElem::class.java) as? TIMTextElem)?.text.orEmpty()
        // Plain text is set first so the long-press menu receives the raw string; when the
        // layout's view is a TextViewCompat, it then redraws the same text.
        showText(holder, text, message, position)
        // Emoji tokens such as "[e1]" are drawn as their stickers, as the input shows them.
        (holder.contentView as? TextViewCompat)?.setTextCompat(text, CommonUtils.getScreenAdaptedSize(activity))
    }

    /**
     * A path that exists on disk wins over any server URL. Otherwise the last entry of imageList
     * with the asked type is used, or an empty string if none matches.
     */
    private fun imageUrl(elem: TIMImageElem, type: TIMImageType): String {
        if (!elem.path.isNullOrEmpty() && File(elem.path).exists()) return elem.path
        var url = ""
        elem.imageList.forEach { if (it.type == type) url = it.url }
        return url
    }

    /**
     * The row loads the thumbnail, while tap and long press resolve the original URL only when
     * they fire.
     */
    private fun bindImage(holder: MessageHolder, message: ChatMessage, position: Int) {
        val elem = element(message, TIMImageElem::class.java) as? TIMImageElem ?: return
        val thumb = imageUrl(elem, TIMImageType.Thumb)
        holder.imageView.visibility = View.VISIBLE
        Glide.with(activity).load(thumb).apply(createOptions()).into(holder.imageView)
        holder.imageView.setOnClickListener { presenter.openImagePager(imageUrl(elem, TIMImageType.Original), position) }
        holder.imageView.setOnLongClickListener {
            presenter.showImageMenu(imageUrl(elem, TIMImageType.Original), message, position)
            true
        }
    }

    private fun bindSound(holder: MessageHolder, message: ChatMessage, position: Int) {
        val elem = element(message, TIMSoundElem::class.java) as? TIMSoundElem ?: return
        holder.soundView.visibility = View.VISIBLE
        holder.soundDurationView.text = activity.getString(R.string.im_sound_duration, elem.duration)
        // playStatus 1 shows the playing icon; any other value shows the idle one.
        holder.soundIconView.setImageResource(if (message.playStatus == 1) R.drawable.im_sound_playing else R.drawable.im_sound)
        holder.soundView.setOnClickListener { presenter.playSoundElem(elem, message, position) }
        holder.soundView.setOnLongClickListener {
            presenter.showDeleteMenu(message, position)
            true
        }
    }

    /**
     * The label is the packet's "content", else its "msg", else the default string. For example,
     * {"packet":{"content":"","msg":"Hi"}} shows "Hi" inside the envelope format.
     */
    private fun bindRedEnvelope(holder: MessageHolder, message: ChatMessage, position: Int) {
        val packet = customJson(message)?.optJSONObject("packet")
        val text = packet?.optString("content")?.takeIf { it.isNotEmpty() }
                ?: packet?.optString("msg")?.takeIf { it.isNotEmpty() }
                ?: activity.getString(R.string.im_red_envelope_default)
        // The opened state is kept in the IM message's customInt, not in the JSON payload.
        val opened = message.timMessage.customInt == CustomMessageStatus.OPENED.value
        showText(holder, activity.getString(if (opened) R.string.im_red_envelope_opened else R.string.im_red_envelope, text), message, position)
        // Only a peer's unopened envelope can be tapped; a packet without rpId is claimed with 0.
        if (!message.isSelf && !opened) {
            holder.contentView.setOnClickListener { presenter.receiveRedEnvelope(packet?.optInt("rpId") ?: 0, position) }
        }
    }

    private fun bindCallRecord(holder: MessageHolder, message: ChatMessage, position: Int) {
        val json = customJson(message)
        val finishState = json?.optInt("finish_state") ?: 0
        // Any finish_state other than 0 or 8 shows the missed-call text. 0, which is also the
        // value when the JSON is missing, and 8 show the call-record text with "content".
        val text = if (finishState != 0 && finishState != 8) activity.getString(R.string.im_call_missed)
        else activity.getString(R.string.im_call_record, json?.optString("content").orEmpty())
        showText(holder, text, message, position)
    }

    private fun bindNotice(holder: MessageHolder, message: ChatMessage, position: Int) {
        val json = customJson(message)
        val title = json?.optString("title").orEmpty()
        // The body prefers "msg" over "content", and a newline joins title and body only when a
        // title exists. A non-empty "url" makes the row open it on tap.
        val body = json?.optString("msg")?.takeIf { it.isNotEmpty() } ?: json?.optString("content").orEmpty()
        showText(holder, if (title.isEmpty()) body else "$title\n$body", message, position)
        val url = json?.optString("url").orEmpty()
        if (url.isNotEmpty()) {
            holder.contentView.setOnClickListener { presenter.openUrl(url) }
        }
    }

    private fun bindReadDestroy(holder: MessageHolder, message: ChatMessage, position: Int) {
        val state = message.timMessage.customInt
        // The sender sees their own picture. A receiver sees the unread label while customInt is
        // 1, and the read label otherwise. For example, a peer's message with customInt 2 shows
        // im_read_destroy_read and has no tap.
        if (message.isSelf || state == 1) {
            val elem = element(message, TIMImageElem::class.java) as? TIMImageElem
            if (message.isSelf && elem != null) {
                bindImage(holder, message, position)
                return
            }
            // Reached for a receiver whose state is 1, or for one's own message that carries no
            // image element.
            showText(holder, activity.getString(R.string.im_read_destroy_unread), message, position)
            if (elem != null) {
                // The pager reports the picture read (2) once it was revealed.
                holder.contentView.setOnClickListener {
                    presenter.openReadDestroyImage(imageUrl(elem, TIMImageType.Original), message)
                }
            }
        } else {
            showText(holder, activity.getString(R.string.im_read_destroy_read), message, position)
        }
    }

    /**
     * An index StickerManager does not know falls back to a text label. A known sticker loads its
     * resource without the placeholder options.
     */
    private fun bindSticker(holder: MessageHolder, message: ChatMessage, position: Int) {
        val elem = element(message, TIMFaceElem::class.java) as? TIMFaceElem ?: return
        val sticker = StickerManager.getSticker(elem.index)
        if (sticker == null) {
            showText(holder, activity.getString(R.string.im_sticker), message, position)
            return
        }
        holder.imageView.visibility = View.VISIBLE
        Glide.with(activity).load(sticker.resId).into(holder.imageView)
        // The image view is shared with picture rows, so a recycled holder could still carry a
        // picture's tap; it is cleared here.
        holder.imageView.setOnClickListener(null)
        holder.imageView.setOnLongClickListener {
            presenter.showDeleteMenu(message, position)
            true
        }
    }

    /**
     * Views are found once per holder. The nullable ones may be absent from a layout, while the
     * others are looked up as if every layout had them.
     */
    class MessageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val timeView: TextView = itemView.findViewById(R.id.tv_chat_time)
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
     * View type ids returned by getItemViewType and turned into layouts by onCreateViewHolder.
     */
    companion object {
        private const val TYPE_PEER = 0
        private const val TYPE_SELF = 1
        private const val TYPE_NOTICE = 2
    }
}
