/*
 * Renders system messages with the peer chat item layout, choosing text, image or an unsupported
 * notice from messageType and the first element of the underlying TIM message. A custom element is
 * parsed as JSON once per bind; if parsing fails, json is null and every field read from it
 * becomes empty. Text goes through showText, which adds copy on long press and, when a link is
 * present, a click that asks the presenter to open it. Each bind first hides all content views and
 * clears the click listener, because holders are recycled across message types.
 */
package app.im.chat.invite

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.im.chat.R
import app.im.chat.session.SystemMessagePresenter
import com.bumptech.glide.Glide
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMImageElem
import com.tencent.imsdk.TIMImageType
import com.tencent.imsdk.TIMTextElem
import me.zennerel.im.activity.SystemMessageActivity
import me.zennerel.im.model.SystemMessage
import org.json.JSONObject

/**
 * The official account's messages, all on the left: text (1), notices with a title and an
 * optional link (8), images (9), recommended moments (37). A long press copies the text; a link
 * or a moment opens in the web page screen.
 */
class SystemMessageAdapter(
        private val activity: SystemMessageActivity,
        private val messages: List<SystemMessage>,
        private val presenter: SystemMessagePresenter
) : RecyclerView.Adapter<SystemMessageAdapter.SystemHolder>() {

    override fun getItemCount(): Int = messages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SystemHolder =
            SystemHolder(LayoutInflater.from(activity).inflate(R.layout.im_item_chat_peer, parent, false))

    override fun onBindViewHolder(holder: SystemHolder, position: Int) {
        val message = messages[position]
        holder.timeView.visibility = if (message.hasTime) View.VISIBLE else View.GONE
        holder.timeView.text = if (message.hasTime) message.displayTime else ""
        // The avatar view is nullable because the layout may not contain it.
        holder.avatarView?.setImageResource(R.drawable.ic_default_avatar)
        holder.contentView.visibility = View.GONE
        holder.imageView.visibility = View.GONE
        holder.soundView.visibility = View.GONE
        // A recycled row may still carry a link listener from an earlier message; clearing it
        // keeps plain text from opening an old URL.
        holder.contentView.setOnClickListener(null)
        // Only the first element is read; any further elements of the message are ignored.
        val elem = message.timMessage.getElement(0)
        val json = (elem as? TIMCustomElem)?.let {
            try {
                // The element's bytes are decoded as UTF-8 text before parsing.
                JSONObject(String(it.data))
            } catch (e: Exception) {
                null
            }
        }
        when (message.messageType) {
            1 -> showText(holder, (elem as? TIMTextElem)?.text.orEmpty(), null)
            8 -> {
                val title = json?.optString("title").orEmpty()
                // The body prefers "msg" and falls back to "content". With title "Notice" and msg
                // "Hi" the shown text is "Notice\nHi"; with no title it is just "Hi".
                val body = json?.optString("msg")?.takeIf { it.isNotEmpty() } ?: json?.optString("content").orEmpty()
                showText(holder, if (title.isEmpty()) body else "$title\n$body", json?.optString("url"))
            }
            9 -> {
                // "url" takes priority over "image"; if both are empty, Glide is given an empty
                // string.
                val url = json?.optString("url")?.takeIf { it.isNotEmpty() }
                        ?: json?.optString("image").orEmpty()
                holder.imageView.visibility = View.VISIBLE
                Glide.with(activity).load(url).into(holder.imageView)
            }
            37 -> {
                val text = json?.optString("content")?.takeIf { it.isNotEmpty() } ?: json?.optString("msg").orEmpty()
                showText(holder, text, json?.optString("url"))
            }
            else -> {
                // For any other type, a plain image element shows its thumbnail, and anything else
                // shows the unsupported-message text.
                val image = message.timMessage.getElement(0) as? TIMImageElem
                if (image != null) {
                    var url = ""
                    // If several entries are thumbnails, the last one wins; with no thumbnail the
                    // url stays empty.
                    image.imageList.forEach { if (it.type == TIMImageType.Thumb) url = it.url }
                    holder.imageView.visibility = View.VISIBLE
                    Glide.with(activity).load(url).into(holder.imageView)
                } else {
                    showText(holder, activity.getString(R.string.im_message_unsupported), null)
                }
            }
        }
    }

    private fun showText(holder: SystemHolder, text: String, url: String?) {
        holder.contentView.visibility = View.VISIBLE
        holder.contentView.text = text
        // A long press copies the text as displayed, including the title line of a notice.
        holder.contentView.setOnLongClickListener {
            activity.copyToClipboard(text)
            activity.showToast(R.string.mine_copy_account_tips)
            true
        }
        // optString returns "" for a missing key, so this check covers both an absent link and a
        // blank one.
        if (!url.isNullOrEmpty()) {
            holder.contentView.setOnClickListener { presenter.openUrl(url) }
        }
    }

    class SystemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val timeView: TextView = itemView.findViewById(R.id.tv_chat_time)
        val avatarView: ImageView? = itemView.findViewById(R.id.iv_chat_avatar)
        val contentView: TextView = itemView.findViewById(R.id.tv_chat_content)
        val imageView: ImageView = itemView.findViewById(R.id.iv_chat_image)
        val soundView: View = itemView.findViewById(R.id.ll_chat_sound)
    }
}
