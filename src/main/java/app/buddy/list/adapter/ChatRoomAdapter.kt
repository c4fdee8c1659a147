/*
 * Shows a paged list of chat rooms with a load-more footer after the last room. setData appends
 * pages, clear empties the list, and clicks and long presses pass the ChatRoomInfo to the two
 * callbacks given at construction.
 */
package app.buddy.list.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.FooterViewHolder
import app.imageurl.ImageOptionsProvider
import app.resources.IdRes
import app.resources.LayoutIds
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import me.zennerel.model.data.im.ChatRoomInfo

class ChatRoomAdapter(
        val context: Context,
        val item_click: ((info: ChatRoomInfo) -> Unit),
        val long_click: ((info: ChatRoomInfo) -> Unit)) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {
    private var chatRooms: MutableList<ChatRoomInfo> = mutableListOf()
    /**
     * Read only when the footer is bound, together with the room count and 10, so a change shows
     * after the footer rebinds.
     */
    var hasMore: Boolean = false

    /**
     * 更新数据
     */
    fun setData(data: List<ChatRoomInfo>?) {
        // Appends rather than replaces; to show fresh data, call clear first.
        if (!data.isNullOrEmpty()) {
            this.chatRooms.addAll(data)
        }
        notifyDataSetChanged()
    }

    fun clear() {
        this.chatRooms.clear()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ChatRoomViewHolder) {
            holder.bind(chatRooms[position])
        } else if (holder is FooterViewHolder) {
            holder.updateFooter(hasMore, chatRooms.size, 10)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType 0 inflates a room row; any other value inflates the footer.
        val holder: RecyclerView.ViewHolder =
                if (viewType == 0) {
                    val itemView = LayoutInflater.from(context).inflate(LayoutIds.user_item_chat_room_list, parent, false)
                    ChatRoomViewHolder(itemView)
                } else {
                    val footerView = LayoutInflater.from(context).inflate(LayoutIds.layout_load_more, parent, false)
                    FooterViewHolder(footerView)
                }
        return holder
    }

    override fun getItemCount(): Int {
        // The footer appears only when there is at least one room. Example: 3 rooms give 4 items,
        // and an empty list gives 0.
        return if (chatRooms.isEmpty()) 0 else chatRooms.size + 1

    }

    override fun getItemViewType(position: Int): Int {
        // The footer sits at index chatRooms.size. With 3 rooms, positions 0 to 2 return 0 and
        // position 3 returns 1.
        return if (position == chatRooms.size) 1 else 0
    }

    inner class ChatRoomViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(groupInfo: ChatRoomInfo) {
            Glide.with(context).load(resolveAvatar(groupInfo.icon, 44, context)).apply(createOptions())
                    .into(view.findViewById<CircleImageView>(IdRes.iv_chat_room_avatar))
            view.findViewById<TextView>(IdRes.tv_chat_room_name).text = groupInfo.name

            itemView.setOnClickListener {
                item_click(groupInfo)
            }

            itemView.setOnLongClickListener {
                long_click(groupInfo)
                // true consumes the long press, so item_click is not also called.
                true
            }
        }
    }

    fun removeChatRoom(groupInfo: ChatRoomInfo) {
        if (chatRooms.contains(groupInfo)) {
            // Removing the last room brings the count to 0, so the footer disappears too.
            chatRooms.remove(groupInfo)
            notifyDataSetChanged()
        }
    }
}
