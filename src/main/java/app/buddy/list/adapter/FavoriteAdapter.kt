/*
 * Shows followed contacts as rows plus a trailing footer, using the same count and view type rules
 * as the fans list, and hands row taps and long presses to FolloweeListPresenter. setData appends,
 * clear empties the list and removeFavorite drops one contact by equality, and each is followed by
 * a full refresh. Unlike the fans list, emptying the list here makes no empty-state call.
 */
package app.buddy.list.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.FooterViewHolder
import app.imageurl.ImageOptionsProvider
import app.call.common.ChannelUtil
import app.core.user.R
import app.friend.list.FolloweeListPresenter
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import me.zennerel.model.data.user.Contact
import me.zennerel.model.data.user.UserGender

class FavoriteAdapter(val context: Context, val presenter: FolloweeListPresenter) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {

    private var favoriteList = ArrayList<Contact>()
    private val maleIcon = ContextCompat.getDrawable(context, R.drawable.gender_male)
    private val femaleIcon = ContextCompat.getDrawable(context, R.drawable.gender_female)
    var editMode = false

    override fun getItemViewType(position: Int): Int {
        // The position equal to the list size is the footer slot (type 1), so with 2 favorites,
        // position 2 is the footer.
        return if (position == favoriteList.size) 1 else 0
    }

    override fun getItemCount(): Int {
        // There is no footer while the list is empty; otherwise the count is one more than the
        // list size.
        return if (favoriteList.size == 0) 0 else favoriteList.size + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is FavoriteViewHolder -> {
                holder.bind(favoriteList[position], position)
            }
            is FooterViewHolder -> {
                holder.updateFooter(editMode, favoriteList.size, 10)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 0) {
            val view = LayoutInflater.from(context).inflate(R.layout.user_item_favorite_list, parent, false)
            return FavoriteViewHolder(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.layout_load_more, parent, false)
            return FooterViewHolder(view)
        }
    }

    /**
     * Adds to what is already held; a null or empty argument only refreshes.
     */
    fun setData(data: List<Contact>?) {
        if (data != null && data.isNotEmpty()) {
            favoriteList.addAll(data)
        }
        notifyDataSetChanged()
    }

    fun clear() {
        favoriteList.clear()
        notifyDataSetChanged()
    }

    /**
     * Matches the contact through equals and drops only the first match. A contact that equals no
     * held one removes nothing, yet the list is still refreshed.
     */
    fun removeFavorite(likeItemModel: Contact) {
        if (favoriteList.contains(likeItemModel)) {
            favoriteList.remove(likeItemModel)
        }
        notifyDataSetChanged()
    }

    inner class FavoriteViewHolder constructor(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Unlike the fans rows, this binding has no action button. Only the row itself reacts: a
         * tap opens the detail and a long press asks to cancel the like.
         */
        fun bind(likeItemModel: Contact, position: Int) {
            Glide.with(context)
                    .load(resolveAvatar(likeItemModel.avatar, 44, context))
                    .apply(createOptions())
                    .into(view.findViewById<CircleImageView>(R.id.iv_favorite_avatar))

            val nickName: TextView = view.findViewById(R.id.tv_favorite_nick_name)
            nickName.text = likeItemModel.name
            // With the flag on, the gender icon goes at the end of the nickname; otherwise it goes
            // into a separate ImageView. Any value other than MALE shows the female icon.
            if (ChannelUtil.AppConfig.isEnabled()) {
                if (likeItemModel.gender == UserGender.MALE.value) {
                    itemView.findViewById<TextView>(R.id.tv_favorite_nick_name).setCompoundDrawablesWithIntrinsicBounds(null, null, maleIcon, null)
                } else {
                    itemView.findViewById<TextView>(R.id.tv_favorite_nick_name).setCompoundDrawablesWithIntrinsicBounds(null, null, femaleIcon, null)
                }
            } else {
                if (likeItemModel.gender == UserGender.MALE.value) {
                    view.findViewById<ImageView>(R.id.iv_favorite_gender).setImageResource(R.drawable.gender_male)
                } else {
                    view.findViewById<ImageView>(R.id.iv_favorite_gender).setImageResource(R.drawable.gender_female)
                }
            }
            val motto: TextView = view.findViewById(R.id.tv_favorite_motto)
            motto.text = likeItemModel.motto

            val constellation: TextView = view.findViewById(R.id.tv_favorite_constellation)
            // Uses the same parenthesized format as the fans rows; a null or empty constellation
            // shows an empty string.
            constellation.text = if (likeItemModel.constellation.isNullOrEmpty()) "" else String.format("(%s)", likeItemModel.constellation)
            view.setOnClickListener {
                presenter.openLikeDetail(likeItemModel.userId, position)
            }
            // The long press passes the whole contact, which removeFavorite can later match by
            // equality, and returns true to consume the press.
            view.setOnLongClickListener {
                presenter.confirmCancelLike(likeItemModel)
                true
            }
        }
    }
}
