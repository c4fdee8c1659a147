/*
 * Shows a friend list in a RecyclerView, drawing each row from the friends list that only setData
 * and removeFriend change, with a full refresh after each change. Every bound row loads the avatar
 * through Glide and shows a display name, a gender mark, either a constellation or a country-based
 * image, a last-login age and a price marker. The row's taps are passed to FriendListPresenter:
 * the call button starts a call, a tap opens a greeting dialog and a long press asks to delete the
 * friend.
 */
package app.buddy.list.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.ImageOptionsProvider
import app.resources.DrawableIds
import app.resources.IdRes
import app.resources.LayoutIds
import app.friend.list.FriendListPresenter
import app.call.common.ChannelUtil.AppConfig
import app.download.TimeFormatter
import app.call.common.UserSession
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import me.zennerel.model.data.user.Friend
import me.zennerel.model.data.user.UserGender

/**
 * 好友列表适配器。
 */
class BuddyAdapter(val context: Context, val presenter: FriendListPresenter)
    : RecyclerView.Adapter<BuddyAdapter.BuddyViewHolder>(), ImageOptionsProvider {

    /**
     * Readable from outside but only reassigned here; setData and removeFriend change this same
     * list in place and then refresh the whole list.
     */
    var friends: MutableList<Friend> = mutableListOf()
        private set
    /**
     * Gender icons are loaded once in init and reused for every row in the AppConfig-enabled
     * layout; ContextCompat.getDrawable can return null, which leaves no end icon on the name.
     */
    private val maleIcon: Drawable?
    private val femaleIcon: Drawable?

    init {
        maleIcon = ContextCompat.getDrawable(context, DrawableIds.gender_male)
        femaleIcon = ContextCompat.getDrawable(context, DrawableIds.gender_female)
    }

    /**
     * 更新数据
     */
    fun setData(friends: List<Friend>?) {
        // The adapter keeps its own copy of the data, so later changes to the caller's list don't
        // show; null or empty input leaves the list empty and still refreshes it.
        this.friends.clear()
        if (!friends.isNullOrEmpty()) {
            this.friends.addAll(friends)
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: BuddyViewHolder, position: Int) {
        holder.bind(friends[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BuddyViewHolder {
        val itemView = LayoutInflater.from(context).inflate(LayoutIds.user_item_buddy_list, parent, false)
        return BuddyViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return friends.size
    }

    inner class BuddyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(friend: Friend, position: Int) {
            Glide.with(context).load(resolveAvatar(friend.avatar, 44, context)).apply(createOptions())
                    .into(view.findViewById<CircleImageView>(IdRes.iv_buddy_avatar))
            view.findViewById<TextView>(IdRes.tv_buddy_nick_name).text = getDisplayName(friend.userId, friend.name)

            // When AppConfig is enabled the gender shows as an end drawable on the nickname;
            // otherwise it is set on the separate gender ImageView.
            if (AppConfig.isEnabled()) {
                // Any gender value other than MALE's value, including unknown ones, gets the
                // female icon.
                if (friend.gender == UserGender.MALE.value) {
                    view.findViewById<TextView>(IdRes.tv_buddy_nick_name).setCompoundDrawablesWithIntrinsicBounds(null, null, maleIcon, null)
                } else
                    view.findViewById<TextView>(IdRes.tv_buddy_nick_name).setCompoundDrawablesWithIntrinsicBounds(null, null, femaleIcon, null)
            } else {
                if (friend.gender == UserGender.MALE.value) {
                    view.findViewById<ImageView>(IdRes.iv_buddy_gender).setImageResource(DrawableIds.gender_male)
                } else
                    view.findViewById<ImageView>(IdRes.iv_buddy_gender).setImageResource(DrawableIds.gender_female)
            }
            view.findViewById<TextView>(IdRes.tv_buddy_motto).text = friend.motto

            // An exact, case-sensitive match, so a null or lowercase code takes the non-CN branch.
            // Both branches set the visibility of both views, so a recycled row never keeps the
            // previous friend's state.
            if (friend.countryCode != "CN") {
                view.findViewById<TextView>(IdRes.tv_buddy_constellation).visibility = View.GONE
                view.findViewById<ImageView>(IdRes.iv_buddy_jack).visibility = View.VISIBLE
                // DrawableIds.user_default_jack is passed as the second argument; the result goes
                // straight to setImageResource.
                val jackId = presenter.getTypeValue(friend.countryCode, DrawableIds.user_default_jack)
                view.findViewById<ImageView>(IdRes.iv_buddy_jack).setImageResource(jackId)
            } else {
                view.findViewById<TextView>(IdRes.tv_buddy_constellation).visibility = View.VISIBLE
                view.findViewById<ImageView>(IdRes.iv_buddy_jack).visibility = View.GONE
                view.findViewById<TextView>(IdRes.tv_buddy_constellation).text = String.format("(%s)", TimeFormatter.constellation(friend.birthday))
            }

            // A null or non-numeric loginTime becomes null before it reaches timeAgo.
            view.findViewById<TextView>(IdRes.tv_buddy_sign_time).text = TimeFormatter.timeAgo(friend.loginTime?.toLongOrNull())
            // A zero or negative callPrice hides the price marker.
            if (friend.callPrice > 0)
                view.findViewById<ImageView>(IdRes.iv_buddy_price).visibility = View.VISIBLE
            else
                view.findViewById<ImageView>(IdRes.iv_buddy_price).visibility = View.GONE

            view.findViewById<ImageView>(IdRes.iv_buddy_call).setOnClickListener {
                presenter.callFriend(friend.userId, getDisplayName(friend.userId, friend.name))
            }

            // position is the one captured at bind time; because every change calls
            // notifyDataSetChanged, rows are rebound and the captured value is refreshed.
            itemView.setOnClickListener {
                presenter.showGreetingDialog(friend.userId, position)
            }
            // Returning true consumes the long press, so the ordinary click does not also fire.
            itemView.setOnLongClickListener {
                presenter.confirmDeleteFriend(friend)
                true
            }
        }

        private fun getDisplayName(userId: Int, nickName: String?): String {
            val remarkName = UserSession.getRemark(userId)
            // The stored remark wins when non-empty; otherwise the nickname is used. Example:
            // remark "" and nickname null give "", while remark "Bob" gives "Bob" whatever the
            // nickname is.
            return if (TextUtils.isEmpty(remarkName)) nickName ?: "" else remarkName.orEmpty()
        }
    }

    /**
     * Matching uses Friend's equals and removes only the first equal entry; if nothing matches, no
     * refresh happens.
     */
    fun removeFriend(friend: Friend) {
        if (friends.contains(friend)) {
            friends.remove(friend)
            notifyDataSetChanged()
        }
    }
}
