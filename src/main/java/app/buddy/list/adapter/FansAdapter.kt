/*
 * Shows a list of Contact rows followed by one footer row, and sends every user action on a row to
 * FanListPresenter. Rows are appended through setData and dropped through clear or removeItem.
 * Each change calls notifyDataSetChanged, so RecyclerView asks again for the count, the view types
 * and the bindings. When removeItem leaves the list empty, the presenter is told to show its empty
 * state. The footer is only present while at least one contact is held.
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
import app.friend.list.FanListPresenter
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import me.zennerel.model.data.user.Contact
import me.zennerel.model.data.user.UserGender
import me.zennerel.model.data.user.UserRelationship

class FansAdapter(val context: Context, val presenter: FanListPresenter) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {

    private var fansList = ArrayList<Contact>()
    /**
     * Both gender drawables are loaded once per adapter and shared by every row that draws the
     * icon beside the nickname.
     */
    private val maleIcon = ContextCompat.getDrawable(context, R.drawable.gender_male)
    private val femaleIcon = ContextCompat.getDrawable(context, R.drawable.gender_female)
    /**
     * Only read when the footer is bound, so a change shows at the footer's next bind.
     */
    var editMode = false

    /**
     * The slot just past the last contact is the footer (type 1) and every other slot is a contact
     * (type 0). With 3 contacts, positions 0 to 2 are type 0 and position 3 is type 1.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == fansList.size) 1 else 0
    }

    override fun getItemCount(): Int {
        // An empty list shows nothing at all, not even the footer. Otherwise one extra slot is
        // added for the footer, so 3 contacts give a count of 4.
        return if (fansList.size == 0) 0 else fansList.size + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is FanViewHolder -> {
                holder.bind(fansList[position], position)
            }
            is FooterViewHolder -> {
                // Passes the edit flag, the number of loaded contacts and the fixed value 10 to
                // the footer.
                holder.updateFooter(editMode, fansList.size, 10)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 0) {
            val view = LayoutInflater.from(context).inflate(R.layout.user_item_fan_list, parent, false)
            return FanViewHolder(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.layout_load_more, parent, false)
            return FooterViewHolder(view)
        }
    }

    /**
     * Appends rather than replaces, so a reload from scratch needs clear first. A null or empty
     * list adds nothing but still triggers a refresh.
     */
    fun setData(data: List<Contact>?) {
        if (data != null && data.isNotEmpty()) {
            fansList.addAll(data)
        }
        notifyDataSetChanged()
    }

    fun clear() {
        fansList.clear()
        notifyDataSetChanged()
    }

    /**
     * Positions outside the contact list, including the footer slot, are ignored. The full refresh
     * rebinds visible rows, so positions captured by the listeners in bind stay in step after a
     * removal.
     */
    fun removeItem(position: Int) {
        if (position in fansList.indices) {
            fansList.removeAt(position)
            notifyDataSetChanged()
            if (fansList.isEmpty()) {
                presenter.showEmpty()
            }
        }
    }

    inner class FanViewHolder constructor(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * position is captured by the listeners set below and handed back to the presenter
         * together with the contact.
         */
        fun bind(likeItemModel: Contact, position: Int) {
            Glide.with(context)
                    .load(resolveAvatar(likeItemModel.avatar, 44, context))
                    .apply(createOptions())
                    .into(view.findViewById<CircleImageView>(R.id.iv_fan_avatar))

            val nickName: TextView = itemView.findViewById(R.id.tv_fan_nick_name)
            nickName.text = likeItemModel.name
            // With the flag on, the gender icon is drawn at the end of the nickname text;
            // otherwise it goes into its own ImageView. Any gender value other than MALE gets the
            // female icon.
            if (ChannelUtil.AppConfig.isEnabled()) {
                if (likeItemModel.gender == UserGender.MALE.value) {
                    itemView.findViewById<TextView>(R.id.tv_fan_nick_name).setCompoundDrawablesWithIntrinsicBounds(null, null, maleIcon, null)
                } else {
                    itemView.findViewById<TextView>(R.id.tv_fan_nick_name).setCompoundDrawablesWithIntrinsicBounds(null, null, femaleIcon, null)
                }
            } else {
                if (likeItemModel.gender == UserGender.MALE.value) {
                    itemView.findViewById<ImageView>(R.id.iv_fan_gender).setImageResource(R.drawable.gender_male)
                } else {
                    itemView.findViewById<ImageView>(R.id.iv_fan_gender).setImageResource(R.drawable.gender_female)
                }
            }
            val motto: TextView = itemView.findViewById(R.id.tv_fan_motto)
            motto.text = likeItemModel.motto

            // Wraps the value in parentheses, e.g. "Leo" becomes "(Leo)"; none shows nothing.
            itemView.findViewById<TextView>(R.id.tv_fan_constellation).text =
                if (likeItemModel.constellation.isNullOrEmpty()) "" else String.format("(%s)", likeItemModel.constellation)
            // The action button depends on relationship. A friend gets an enabled chat button, a
            // followee gets a disabled button and no new listener, and anyone else gets an add
            // button that greets them through the presenter.
            if (likeItemModel.relationship == UserRelationship.FRIEND.value) {
                itemView.findViewById<ImageView>(R.id.iv_fan_add).setImageResource(R.drawable.user_fans_chat)
                itemView.findViewById<ImageView>(R.id.iv_fan_add).isClickable = true
                itemView.findViewById<ImageView>(R.id.iv_fan_add).isEnabled = true
                itemView.findViewById<ImageView>(R.id.iv_fan_add).setOnClickListener {
                    presenter.startChat(likeItemModel, position)
                }
            } else if (likeItemModel.relationship == UserRelationship.FOLLOWEE.value) {
                itemView.findViewById<ImageView>(R.id.iv_fan_add).setImageResource(R.drawable.user_fans_like)
                itemView.findViewById<ImageView>(R.id.iv_fan_add).isClickable = false
                itemView.findViewById<ImageView>(R.id.iv_fan_add).isEnabled = false
            } else {
                itemView.findViewById<ImageView>(R.id.iv_fan_add).setImageResource(R.drawable.user_fans_add)
                // A recycled view may still be disabled from a followee row
                itemView.findViewById<ImageView>(R.id.iv_fan_add).isEnabled = true
                itemView.findViewById<ImageView>(R.id.iv_fan_add).setOnClickListener {
                    presenter.sayHelloTo(likeItemModel, position)
                }
            }
            itemView.setOnClickListener {
                presenter.openProfile(likeItemModel.userId, position)
            }
            // Returning true consumes the long press, so the plain click listener does not also
            // fire.
            itemView.setOnLongClickListener {
                presenter.confirmRemoveFan(likeItemModel.userId, position)
                true
            }
        }
    }
}
