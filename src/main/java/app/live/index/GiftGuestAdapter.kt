/*
 * Lists guests who can receive a gift as round avatars with a selected mark, and tracks which of
 * them are picked. userInfoList holds the rows and selectedUserInfoList the picks. Each guest's
 * isSelected flag has to agree with membership in the picks, and binding and clicks keep the two
 * in step. After addUserInfos or reset, binding position 0 picks the first guest once. Taps then
 * toggle picks but never leave fewer than one, and each accepted tap reports the total and picked
 * counts through countListener.
 */
package app.live.index

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import app.download.CommonUtils
import app.imageurl.ImageOptionsProvider
import app.live.R
import app.ui.recording.BaseViewHolder
import me.zennerel.model.data.live.LiveGuest

class GiftGuestAdapter(var context: Context, private val selfUserId: Int, val countListener: (guestCount: Int, selectedGuestCount: Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {
    private val ownerBorderColor: Int = ContextCompat.getColor(context, R.color.live_gift_receiver_owner_border)
    private val borderWidth = CommonUtils.dipToPx(context, 1f)

    /**
     * Stays 0, a fully transparent color, so non-owner avatars show no visible border whatever
     * width a recycled view still carries.
     */
    private var defaultBorderColor = 0
    /**
     * Cleared as soon as position 0 is bound, so scrolling the first row back into view does not
     * re-pick a guest the user has since unpicked.
     */
    private var firstSelectionPending = true
    var userInfoList: ArrayList<LiveGuest> = ArrayList()
    var selectedUserInfoList: ArrayList<LiveGuest> = ArrayList()

    private fun removeSelectedGuest(guest: LiveGuest) {
        selectedUserInfoList.remove(guest)
    }

    fun clearSelectedGuests() {
        selectedUserInfoList.clear()
    }

    override fun getItemCount(): Int {
        return userInfoList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is GiftGuestHolder) return

        val guestKotlin = userInfoList[position]

        val requestBuilder = Glide.with(context)
                .load(getImageUrl(guestKotlin.avatar, 30, context))
                .apply(createOptions())

        requestBuilder.into(holder.avatar)

        // After each data load the first guest is selected automatically
        if (position == 0 && firstSelectionPending) {
            firstSelectionPending = false
            selectGuest(guestKotlin)
            guestKotlin.isSelected = true
        }

        // Holders are recycled, so every row sets its border color here; otherwise a non-owner row
        // could keep the owner color from an earlier bind.
        if (guestKotlin.userId == selfUserId) {
            holder.avatar.borderColor = ownerBorderColor
            holder.avatar.borderWidth = borderWidth
        } else {
            holder.avatar.borderColor = defaultBorderColor
        }

        if (guestKotlin.isSelected) {
            holder.selectedIcon.visibility = View.VISIBLE
        } else {
            holder.selectedIcon.visibility = View.GONE
        }

        holder.itemView.setOnClickListener {
            if (guestKotlin.isSelected) {
                // At least one guest must stay selected
                if (selectedUserInfoList.size <= 1) {
                    return@setOnClickListener
                }
                removeSelectedGuest(guestKotlin)
                guestKotlin.isSelected = false
            } else {
                guestKotlin.isSelected = true
                selectGuest(guestKotlin)
            }

            this@GiftGuestAdapter.notifyItemChanged(position)
            // Example: with 4 guests and 2 picked, unpicking one reports (4, 1).
            countListener.invoke(userInfoList.size, selectedUserInfoList.size)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.live_item_send_gift_guest, parent, false)
        return GiftGuestHolder(view)
    }

    /**
     * Clears both lists without notifying the RecyclerView; the next addUserInfos issues the full
     * refresh.
     */
    fun reset() {
        firstSelectionPending = true
        userInfoList.clear()
        selectedUserInfoList.clear()
    }

    fun selectGuest(liveGuest: LiveGuest) {
        if (!selectedUserInfoList.contains(liveGuest)) {
            selectedUserInfoList.add(liveGuest)
        }
    }

    /**
     * Replaces the picks but leaves every guest's isSelected flag and the rows as they are, so
     * callers must set the flags to match.
     */
    fun setSelectedGuests(guestList: ArrayList<LiveGuest>) {
        this.selectedUserInfoList.clear()
        this.selectedUserInfoList.addAll(guestList)
    }

    /**
     * Appends to any guests already held. A null list changes nothing, not even the pending first
     * pick.
     */
    fun addUserInfos(list: List<LiveGuest>?) {
        if (list == null) return

        firstSelectionPending = true
        userInfoList.addAll(list)
        notifyDataSetChanged()
    }

    class GiftGuestHolder(itemView: View) : BaseViewHolder(itemView) {
        val avatar: CircleImageView = itemView.findViewById(R.id.civ_avatar)
        val selectedIcon: ImageView = itemView.findViewById(R.id.iv_is_selected)
    }
}
