/*
 * Lists chat room members with avatar, nickname, an admin badge and a delete icon, and reports
 * taps through a MemberActionListener. canDeleteMember decides whether the delete icon shows. It
 * combines the admin-mode flag, the current user's member type from chatRoom and the current
 * user's id. Neither setAdminMode nor setOnMemberActionListener redraws rows. Call them before
 * binding, or notify the adapter afterwards.
 */
package app.im.chat.invite

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.call.common.UserSession
import app.im.chat.MemberType
import app.im.chat.R
import app.imageurl.ImageOptionsProvider
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.im_item_member.view.*
import me.zennerel.model.data.im.ChatRoomInfo
import me.zennerel.model.data.im.ChatRoomMember

/**
 * Chat room member adapter
 */
class MemberAdapter(
        private val context: Context,
        private val members: ArrayList<ChatRoomMember>?,
        private val chatRoom: ChatRoomInfo?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {
    /**
     * Off until setAdminMode is called, and while off no delete icon is shown.
     */
    private var adminMode = false
    /**
     * Read once at construction, so it keeps the id the session held at that moment.
     */
    private var currentUserId = UserSession.userId
    /**
     * While null, taps on a row or its delete icon do nothing.
     */
    private var actionListener: MemberActionListener? = null

    override fun getItemCount(): Int = members?.size ?: 0

    @SuppressLint("CheckResult")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        members?.let {
            it[position]?.let { member ->
                val friendHolder = holder as MemberHolder
                with(Glide.with(context)
                        .load(avatarUrl(member.avatar, 35, context))
                        .apply(placeholderOptions())) {
                    into(friendHolder.itemView.iv_avatar)
                }
                friendHolder.itemView.tv_name.text = member.nickname
                // Admins never get the delete icon. Example: admin mode on, room memberType ADMIN,
                // current user 5, a non-admin member 7 shows it. The same member as admin, or
                // member 5, hides it.
                if (canDeleteMember(member) && member.memberType != MemberType.ADMIN.value) {
                    friendHolder.itemView.iv_delete_member.visibility = View.VISIBLE
                } else {
                    friendHolder.itemView.iv_delete_member.visibility = View.GONE
                }
                if (member.memberType == MemberType.ADMIN.value) {
                    friendHolder.itemView.iv_admin.visibility = View.VISIBLE
                } else {
                    friendHolder.itemView.iv_admin.visibility = View.GONE
                }
                // Both listeners are replaced on every bind so a recycled row acts on the member
                // it now shows.
                friendHolder.itemView.iv_delete_member.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // The position from this bind is passed with the member so the listener
                        // knows which row was tapped.
                        actionListener?.onMemberDelete(member, position)
                    }
                })
                friendHolder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        actionListener?.onMemberClick(member)
                    }
                })
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.im_item_member, parent, false)
        return MemberHolder(view)
    }

    fun setOnMemberActionListener(listener: MemberActionListener) {
        this.actionListener = listener
    }

    fun setAdminMode(adminMode: Boolean) {
        this.adminMode = adminMode
    }

    /**
     * True only when admin mode is on, chatRoom is non-null with memberType ADMIN, and the member
     * is not the current user. A null chatRoom gives false.
     */
    fun canDeleteMember(member: ChatRoomMember) =
            adminMode && chatRoom?.memberType == MemberType.ADMIN.value && member.userId != currentUserId

    class MemberHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Callbacks for the two row actions. Delete also receives the row's position.
     */
    interface MemberActionListener {
        fun onMemberDelete(member: ChatRoomMember, position: Int)
        fun onMemberClick(member: ChatRoomMember)
    }
}
