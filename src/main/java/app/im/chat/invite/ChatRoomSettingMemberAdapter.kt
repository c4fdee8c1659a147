/*
 * Lists chat room members on the settings screen with avatar and nickname, and reports the tapped
 * member's userId through onMemberClick. The member list comes from the constructor and is never
 * changed here. A null list counts as empty.
 */
package app.im.chat.invite

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.im.chat.R
import app.imageurl.ImageOptionsProvider
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.im_item_chatroom_setting_member.view.*
import me.zennerel.model.data.im.ChatRoomMember

/**
 * 聊天室设置界面成员列表适配器
 */
class ChatRoomSettingMemberAdapter(
        private val context: Context,
        private val members: ArrayList<ChatRoomMember>?,
        val onMemberClick: (Int) -> Unit) : RecyclerView.Adapter<ChatRoomSettingMemberAdapter.SettingMemberHolder>(), ImageOptionsProvider {

    /**
     * A null list gives zero rows, so onBindViewHolder is not asked for any position in it.
     */
    override fun getItemCount(): Int = members?.size ?: 0

    @SuppressLint("CheckResult")
    override fun onBindViewHolder(holder: SettingMemberHolder, position: Int) {
        members?.let {
            // A null entry leaves the row unbound, so a recycled view keeps whatever it showed
            // last.
            it[position]?.let { member ->
                with(Glide.with(context)
                        .load(avatarUrl(member.avatar, 40, context))
                        .apply(placeholderOptions())) {
                    into(holder.itemView.iv_avatar)
                }
                holder.itemView.tv_name.text = member.nickname
                // Set on every bind so a recycled row reports the member it now shows. Only the
                // userId reaches the callback.
                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        onMemberClick(member.userId)
                    }
                })
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): SettingMemberHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.im_item_chatroom_setting_member, parent, false)
        return SettingMemberHolder(view)
    }

    class SettingMemberHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
