/*
 * Shows a list of chat rooms, each row with a Glide-loaded avatar and the room name, and passes a
 * tapped room to the presenter's openRoom. The adapter owns its list: setData replaces the
 * contents and clearData empties it. Both redraw every row, since no per-item change is reported.
 */
package app.im.chat.invite

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.im.chat.R
import app.chat.session.ChatRoomListPresenter
import app.imageurl.ImageOptionsProvider
import com.bumptech.glide.Glide
import me.zennerel.model.data.im.ChatRoomInfo

class ChatRoomAdapter(
        private val mContext: Context,
        val presenter: ChatRoomListPresenter) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {
    /**
     * Backing list. Only setData and clearData change it, so each bound position indexes into it.
     */
    private val chatRooms: MutableList<ChatRoomInfo> = mutableListOf()

    override fun getItemCount(): Int = chatRooms.size

    @SuppressLint("CheckResult")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only ever creates ChatRoomHolder, so this check passes for every row
        // bound here.
        if (holder is ChatRoomHolder) {
            val chatRoom = chatRooms[position]
            // The icon, 44 and the context go to avatarUrl from ImageOptionsProvider, and
            // placeholderOptions is applied before loading into the row's avatar.
            with(Glide.with(mContext)
                    .load(avatarUrl(chatRoom.icon, 44, mContext))
                    .apply(placeholderOptions())) {
                into(holder.avatar)
            }
            holder.nameView.text = chatRoom.name
            // A new listener is set on every bind because holders are recycled; otherwise a reused
            // row would open the room it showed before.
            holder.itemView.setOnClickListener(ChatRoomClickListener(chatRoom, this, holder))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.im_item_chatroom, parent, false)
        return ChatRoomHolder(view)
    }

    fun setData(groups: List<ChatRoomInfo>) {
        chatRooms.clear()
        chatRooms.addAll(groups)
        notifyDataSetChanged()
    }

    fun clearData() {
        chatRooms.clear()
        notifyDataSetChanged()
    }

    inner class ChatRoomHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: ImageView = itemView.findViewById(R.id.iv_chat_room_avatar)
        val nameView: TextView = itemView.findViewById(R.id.tv_chat_room_name)
    }

    private class ChatRoomClickListener(
            private val info: ChatRoomInfo,
            private val adapter: ChatRoomAdapter,
            holder: RecyclerView.ViewHolder) : View.OnClickListener {

        override fun onClick(v: View) {
            adapter.presenter.openRoom(info)
        }
    }
}
