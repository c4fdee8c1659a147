/*
 * Lets the user pick friends to invite, either when creating a group or when adding to an existing
 * room. Search results in findOutList are shown when present, otherwise the whole list. Rows for
 * existing chatRoomMembers appear selected and disabled. Choices are recorded both in selectedList
 * and in each Friend's isAdded flag. Every change is reported to the presenter, which also
 * refreshes the title and the default group name. The list setters and clear methods do not
 * notify, so the caller must refresh the view afterwards.
 */
package app.im.chat.invite

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chat.session.GroupCreatePresenter
import app.call.common.UserSession
import app.im.chat.R
import app.imageurl.ImageOptionsProvider
import app.util.setEnabledAndAlpha
import com.bumptech.glide.Glide
import me.zennerel.model.data.im.ChatRoomMember
import me.zennerel.model.data.user.Friend

class InviteMemberAdapter(var context: Context, private val presenter: GroupCreatePresenter):
        RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {

    private var wholeList = ArrayList<Friend>()
    /**
     * A non-empty list switches binding into edit mode. In that mode the user is not counted as an
     * extra member.
     */
    var chatRoomMembers = ArrayList<ChatRoomMember>()
    val findOutList = ArrayList<Friend>()
    val selectedList = ArrayList<Friend>()

    fun setWholeList(fromList:ArrayList<Friend>) {
        wholeList.clear()
        wholeList.addAll(fromList)
    }

    /**
     * Matches by userId rather than equality and removes only the first match. That entry's
     * isAdded flag is reset so it rebinds as unselected.
     */
    fun removeSelectedFriend(friend: Friend) {
        for (it in selectedList) {
            if (friend.userId == it.userId) {
                selectedList.remove(it)
                it.isAdded = false
                break
            }
        }
        notifyDataSetChanged()
        presenter.updateDefaultGroupName()
    }

    fun setFindOutList(fromList: ArrayList<Friend>) {
        findOutList.clear()
        findOutList.addAll(fromList)
    }

    override fun getItemCount(): Int {
        // Search results take precedence. For example, 3 matches out of 50 friends show 3 rows.
        return if (findOutList.size > 0) findOutList.size else wholeList.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as InviteMemberViewHolder
        // Given getItemCount, the fallback to wholeList is reached only when findOutList is empty.
        val friend = if (findOutList.size > position) {
            findOutList[position]
        } else {
            wholeList[position]
        }
        Glide.with(context)
                .load(avatarUrl(friend.avatar, 44, context))
                .apply(placeholderOptions())
                .into(holder.avatarView)
        holder.nameView.text = UserSession.formatName(friend.userId, friend.name?:"")

        //has added
        if (chatRoomMembers.size != 0) {
            //edit mode
            chatRoomMembers.forEach {
                if (friend.userId == it.userId) {
                    friend.isAdded = true
                    holder.selectView.isSelected = true
                    holder.itemView.setEnabledAndAlpha(false)
                    return
                }
            }

        }
        //create group mode
        if(friend.isAdded) {
            //add self default
            if(position == 0) {

                if(!selectedList.contains(friend)) {
                    selectedList.add(friend)
                }
            }
        }
        holder.selectView.isSelected = friend.isAdded
        holder.itemView.setEnabledAndAlpha(true)
        holder.itemView.setOnClickListener {
            // The total counts room members plus selections, and in creation mode one more slot
            // for the user. For example, with no room and 199 selected, the count is 200.
            var count = chatRoomMembers.size + selectedList.size
            //自己
            if(chatRoomMembers.size == 0) {
                count += 1
            }
            when {
                // Above the limit, a new selection is refused with a toast. Tapping an already
                // selected row changes nothing apart from the title refresh below.
                count > 200 ->
                    if (!holder.selectView.isSelected) {
                        presenter.showToast(context.resources.getString(R.string.group_member_counts_limited))
                        return@setOnClickListener
                    }
                // At exactly the limit, selecting is refused, but an already selected friend can
                // still be removed.
                count == 200 -> {
                    if(!holder.selectView.isSelected) {
                        //已经达到最大值
                        presenter.showToast(context.resources.getString(R.string.group_member_counts_limited))
                        return@setOnClickListener
                    } else {
                        holder.selectView.isSelected = !holder.selectView.isSelected
                        if(selectedList.contains(friend)) {
                            selectedList.remove(friend)
                            presenter.onFriendDeselected(friend)
                            friend.isAdded = false
                            presenter.updateDefaultGroupName()
                        }
                    }
                }
                // Below the limit the mark toggles. Selecting appends without checking for
                // duplicates. Deselecting only acts if the friend is actually in selectedList.
                count < 200 -> {
                    holder.selectView.isSelected = !holder.selectView.isSelected
                    //选中
                    if (holder.selectView.isSelected) {
                        //已被添加
                        selectedList.add(friend)
                        presenter.onFriendSelected(friend)
                        friend.isAdded = true
                    } else {
                        if(selectedList.contains(friend)) {
                            selectedList.remove(friend)
                            presenter.onFriendDeselected(friend)
                            friend.isAdded = false
                        }
                    }
                    presenter.updateDefaultGroupName()
                }
            }
            // Runs after every tap that was not refused by a toast.
            presenter.refreshTitle()
        }
    }

    fun clearFindOutList() {
        findOutList.clear()
    }

    fun clearWholeList() {
        wholeList.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InviteMemberViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.im_item_invite_member,parent,false)
        return InviteMemberViewHolder(itemView)

    }

    class InviteMemberViewHolder(itemView: View):RecyclerView.ViewHolder(itemView) {
        val avatarView = itemView.findViewById<ImageView>(R.id.iv_user_avatar)
        val selectView = itemView.findViewById<ImageView>(R.id.iv_select_state)
        val nameView = itemView.findViewById<TextView>(R.id.tv_user_name)
    }
}
