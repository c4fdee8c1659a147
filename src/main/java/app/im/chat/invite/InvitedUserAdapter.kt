/*
 * Shows a row of avatars for friends already invited and lets a tap on a clickable avatar remove
 * that friend. The adapter updates its own list first, then reports the removed friend through
 * removeCallback so the owner can sync its selection. addFriend notifies only one insertion at the
 * end. The other changes refresh every row.
 */
package app.im.chat.invite

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.im.chat.R
import app.imageurl.ImageOptionsProvider
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import me.zennerel.model.data.user.Friend

class InvitedUserAdapter(val context: Context, val removeCallback: (Friend) -> Unit):RecyclerView.Adapter<InvitedUserAdapter.InvitedUserViewHolder>(),ImageOptionsProvider {

    private val inflater = LayoutInflater.from(context)
    var friendList = ArrayList<Friend>()

    /**
     * Appends without removing duplicates.
     */
    fun addFriends(list: ArrayList<Friend>) {
        friendList.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Removes the first element equal to friend, using Friend equality.
     */
    fun removeFriend(friend: Friend) {
        friendList.remove(friend)
        notifyDataSetChanged()
    }

    fun addFriend(friend: Friend) {
        friendList.add(friend)
        // Only the new last position is notified, since existing rows keep their places.
        notifyItemInserted(friendList.size -1)
    }

    override fun getItemCount(): Int {
        return friendList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InvitedUserViewHolder {
        val itemView = inflater.inflate(R.layout.im_item_invited_user, parent, false)
        return InvitedUserViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: InvitedUserViewHolder, position: Int) {
        holder.bind(friendList[position],position)
    }

    inner class InvitedUserViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        /**
         * The click handler removes by the position captured at bind time. Because removal calls
         * notifyDataSetChanged, the remaining rows are rebound with fresh positions.
         */
        fun bind(friend: Friend, position: Int) {
            val circleImageView = itemView.findViewById<CircleImageView>(R.id.iv_invited_user)
            Glide.with(context)
                    .load(avatarUrl(friend.avatar ?: "", 35, context))
                    .apply(placeholderOptions())
                    .into(circleImageView)
            itemView.setOnClickListener{
                // A friend with clickable false stays in the row and the callback is not called.
                if(!friend.clickable) {
                    return@setOnClickListener
                }
                //删除
                friendList.removeAt(position)
                notifyDataSetChanged()
                removeCallback(friend)
            }
        }
    }
}
