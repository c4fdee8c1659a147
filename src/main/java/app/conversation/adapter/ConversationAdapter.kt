/*
 * Shows a conversation list in a RecyclerView whose first row is a relation entry and whose other
 * rows each bind one Conversation from the shared list. getItemViewType gives position 0 type 17
 * and every later position type 16. onCreateViewHolder picks the layout and holder from that type,
 * and onBindViewHolder maps adapter position p to list index p - 1. Clicks and long presses go to
 * the presenter, and avatars load through Glide with options from createOptions.
 */
package app.conversation.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.conversation.presenter.ConversationPresenter
import app.download.TimeFormatter
import app.imageurl.ImageOptionsProvider
import app.ui.recording.BaseViewHolder

import me.obvenia.obvenia.R
import me.zennerel.im.model.Conversation
import com.bumptech.glide.Glide

class ConversationAdapter(

    val context: Context,
    val conversations: ArrayList<Conversation>,
    val presenter: ConversationPresenter
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {

    /**
     * Background for rows whose conversation has a priority above zero, resolved once from
     * resources when the adapter is built.
     */
    val highlightColor = ContextCompat.getColor(context, R.color.light_blue)

    val inflater = LayoutInflater.from(context)


    /**
     * Drawn at the start of the content text for failed conversations. It is nullable because
     * ContextCompat.getDrawable returns a nullable value, and a null simply leaves the start
     * drawable empty.
     */
    private val failIcon: Drawable? = ContextCompat.getDrawable(context, R.drawable.failed_icon)


    // Position 0 holds the relation entry, conversations start at position 1.
    override fun getItemCount(): Int {
        // The extra one counts the relation row, so an empty list still yields one row.
        return conversations.size + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is app.conversation.adapter.ConversationAdapter.ConversationHolder) {
            // Subtracting one skips the relation row: adapter position 3 reads conversations[2].
            val conversation = conversations[position - 1]
            bindConversation(holder, conversation, position)
        } else if (holder is app.conversation.adapter.ConversationAdapter.RelationHolder) {
            holder.bindInviteClick()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: BaseViewHolder
        // 16 is the type getItemViewType gives every position after 0. Any other value, including
        // 17, builds the relation row.
        if (viewType == 16) {
            val view = inflater.inflate(R.layout.item_conversation_layout, parent, false)
            holder = app.conversation.adapter.ConversationAdapter.ConversationHolder(view)
        } else {
            val view = inflater.inflate(R.layout.item_couple_inviet, parent, false)
            holder = RelationHolder(view)
        }
        return holder
    }

    /**
     * Fills one conversation row and sets its click handlers. The position is the adapter position
     * and is passed unchanged to the presenter on click.
     */
    fun bindConversation(
        holder: app.conversation.adapter.ConversationAdapter.ConversationHolder,
        conversation: Conversation,
        position: Int
    ) {
        // The icon is cleared in the else branch so a recycled row does not keep a failure icon
        // from an earlier item.
        if (conversation.isFail) {
            holder.contentView.setCompoundDrawablesWithIntrinsicBounds(failIcon, null, null, null)
        } else {
            holder.contentView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }
        // Types 3 and 4 show a bundled default avatar and types 1 and 2 load the conversation's
        // own avatar. Types 5 and 6 show fixed icons and fixed names instead of uname.
        when (conversation.type) {
            3, 4 -> {
                Glide.with(context).load(R.drawable.defauit_conversation_icon)
                    .apply(createOptions())
                    .into(holder.avatar)
                holder.nameView.text = conversation.uname
                holder.contentView.text = conversation.content
            }
            1 -> {
                Glide.with(context).load(conversation.avatar)
                    .apply(createOptions())
                    .into(holder.avatar)
                holder.nameView.text = conversation.uname
                holder.contentView.text = conversation.content
            }
            2 -> {
                Glide.with(context).load(conversation.avatar)
                    .apply(createOptions())
                    .into(holder.avatar)
                holder.nameView.text = conversation.uname
                holder.contentView.text = conversation.content
            }
            5 -> {
                Glide.with(context).load(R.drawable.receive_box_icon)
                    .apply(createOptions())
                    .into(holder.avatar)
                holder.nameView.text = "招呼盒子"
                val content = conversation.content
                // The sender name is prefixed only when content is non-null and contains the fixed
                // marker text. Otherwise the content is shown as is.
                if (content != null && content.contains("语音")) {
                    holder.contentView.text = conversation.uname + ":" + conversation.content
                } else {
                    holder.contentView.text = conversation.content
                }

            }
            6 -> {
                Glide.with(context).load(R.drawable.moment_icon)
                    .apply(createOptions())
                    .into(holder.avatar)
                holder.nameView.text = "情绪收发站"
                holder.contentView.text = conversation.content

            }
        }
        // The time, unread count, background and listeners below are set for every type, after the
        // when.
        holder.timeView.text = TimeFormatter.formatTime(conversation.timestamp)
        if (conversation.unreadCount > 0) {
            holder.unreadView.visibility = View.VISIBLE
            // Counts above 99 are capped in the label: 100 shows as 99+, while 7 shows as 7.
            holder.unreadView.text =
                if (conversation.unreadCount > 99) "99+" else conversation.unreadCount.toString()
        } else {
            holder.unreadView.visibility = View.GONE
        }
        // Both branches set a color, so a recycled row loses any highlight from a previous item.
        if (conversation.priority > 0) {
            holder.itemView.setBackgroundColor(highlightColor)
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT)
        }
        // The listener captures conversation and position at bind time and is replaced on every
        // bind, so a recycled row does not call back for an earlier item.
        holder.itemView.setOnClickListener {
            presenter.onConversationClick(conversation, position)
        }
        holder.itemView.setOnLongClickListener {
            // Long presses on type 5 rows return false, which leaves the event unconsumed. Other
            // types return whatever showConversationMenu reports.
            if (conversation.type != 5) {
                return@setOnLongClickListener presenter.showConversationMenu(conversation)
            }
            false
        }

    }

    /**
     * Only position 0 is the relation row, which pairs with the position - 1 offset in
     * onBindViewHolder.
     */
    override fun getItemViewType(position: Int): Int {

        return if (position == 0) {
            17
        } else {
            16
        }
    }

    /**
     * Looks up its five views once per inflated row, so binding does not repeat findViewById.
     */
    class ConversationHolder(itemView: View) : BaseViewHolder(itemView) {

        val avatar: ImageView = itemView.findViewById(R.id.avatar)
        val nameView: TextView = itemView.findViewById(R.id.nickname)
        val contentView: TextView = itemView.findViewById(R.id.message_content)
        val timeView: TextView = itemView.findViewById(R.id.message_time)
        val unreadView: TextView = itemView.findViewById(R.id.unreadCount)

    }

    /**
     * Declared inner so its click handler can reach the adapter's presenter.
     */
    inner class RelationHolder(itemView: View) : BaseViewHolder(itemView) {

        fun bindInviteClick() {

            itemView.setOnClickListener {

                presenter.openSearchBridge()
            }

        }

    }
}
