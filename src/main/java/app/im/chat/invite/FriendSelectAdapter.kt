/*
 * Shows friends as rows with avatar, name and a selection mark, and sends every tap to the
 * presenter instead of changing selection itself. The presenter decides the new selection and
 * pushes it back through setSelectedFriends, which rebinds all rows. Both lists are the adapter's
 * own copies, refilled on each set call.
 */
package app.im.chat.invite

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chat.session.CreateGroupPresenter
import app.im.chat.R
import app.imageurl.ImageOptionsProvider
import com.bumptech.glide.Glide
import me.zennerel.model.data.user.Friend

class FriendSelectAdapter(
    private val context: Context,
    val presenter: CreateGroupPresenter
) : RecyclerView.Adapter<FriendSelectAdapter.FriendSelectViewHolder>(),
        ImageOptionsProvider {

    val friends = ArrayList<Friend>()
    /**
     * Membership is tested with contains, so marks depend on Friend equality, not on object
     * identity.
     */
    private val selectedFriends = ArrayList<Friend>()

    inner class FriendSelectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView = itemView.findViewById<ImageView>(R.id.iv_user_avatar)
        val nameView = itemView.findViewById<TextView>(R.id.tv_user_name)
        val selectView = itemView.findViewById<ImageView>(R.id.iv_select_state)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FriendSelectViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.im_item_invite_member, parent, false)
        return FriendSelectViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: FriendSelectViewHolder, position: Int) {
        val friend = friends[position]
        Glide.with(context)
                .load(avatarUrl(friend.avatar, 44, context))
                .apply(placeholderOptions())
                .into(holder.avatarView)
        holder.nameView.text = friend.name
        // The avatar is requested at size 44 through the ImageOptionsProvider helper. Placeholder
        // options cover the time while it loads.
        holder.selectView.isSelected = selectedFriends.contains(friend)
        // The mark is not flipped here. It changes only after the presenter calls
        // setSelectedFriends.
        holder.itemView.setOnClickListener {
            presenter.toggleFriendSelection(friend)
        }
    }

    override fun getItemCount(): Int {
        return friends.size
    }

    /**
     * Copies values, so later changes to the caller's list do not reach the rows until setData is
     * called again.
     */
    fun setData(values: List<Friend>) {
        friends.clear()
        friends.addAll(values)
        notifyDataSetChanged()
    }

    fun setSelectedFriends(selectedFriends: List<Friend>) {
        this.selectedFriends.clear()
        this.selectedFriends.addAll(selectedFriends)
        notifyDataSetChanged()
    }

    /**
     * Leaves selectedFriends untouched, so friends shown again later keep their previous marks.
     */
    fun clearFriends() {
        friends.clear()
        notifyDataSetChanged()
    }
}
