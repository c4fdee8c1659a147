/*
 * Shows a list of UserBrief entries, each row with an avatar, a formatted name, a formatted login
 * time and an invite button. Tapping the button marks that entry selected, redraws its row and
 * passes the user id to onUserClick. setData replaces the whole list, and release disposes the
 * adapter's CompositeDisposable. Selection is stored on the UserBrief objects themselves, so any
 * entry whose isSelected is true shows the disabled button on every rebind.
 */
package app.lark.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.ImageOptionsProvider
import app.util.setClickInterval
import app.call.common.UserSession
import app.download.TimeFormatter
import app.lark.R
import com.bumptech.glide.Glide
import io.reactivex.rxjava3.disposables.CompositeDisposable
import me.zennerel.larkmodule.widget.RoundFourImageView
import me.zennerel.model.data.user.UserBrief

class InviteListAdapter(val context: Context, val onUserClick: (uid: Int) -> Unit) : RecyclerView.Adapter<InviteListAdapter.InviteHolder>(), ImageOptionsProvider {

    /**
     * Only disposed in release; once disposed, anything later added to it is disposed at once.
     */
    private val disposables = CompositeDisposable()

    private val buddies = mutableListOf<UserBrief>()

    fun release(){
        disposables.dispose()
    }

    override fun getItemCount(): Int {
        return buddies.size
    }

    /**
     * Copies the entries into the adapter's own list, so later adds or removes on the caller's
     * list are not seen until the next call; an empty list clears every row.
     */
    fun setData(buddyList: List<UserBrief>){
        buddies.clear()
        if(buddyList.isNotEmpty()){
            buddies.addAll(buddyList)
        }
        // The whole list may have changed, so every row is rebound.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InviteHolder {
        return InviteHolder(LayoutInflater.from(context).inflate(R.layout.lark_item_invite_list,parent,false))
    }

    override fun onBindViewHolder(holder: InviteHolder, position: Int) {
        holder.bind(buddies[position],position)
    }

    inner class InviteHolder(val view: View) : RecyclerView.ViewHolder(view) {

        fun bind(brief: UserBrief,position: Int){
            Glide.with(context)
                    .load(translateText(brief.avatar, 40, context))
                    .apply(this@InviteListAdapter.createOptions())
                    .into(view.findViewById<RoundFourImageView>(R.id.iv_avatar))
            // Only gender 1 passes true; any other value passes false.
            if(brief.gender == 1){
                view.findViewById<RoundFourImageView>(R.id.iv_avatar).setGender(true)
            }else{
                view.findViewById<RoundFourImageView>(R.id.iv_avatar).setGender(false)
            }
            view.findViewById<TextView>(R.id.tv_user_name).text = UserSession.formatName(brief.userId,brief.name)
            // toLongOrNull turns a null or non-numeric loginTime such as "abc" into null before it
            // reaches formatTime.
            view.findViewById<TextView>(R.id.tv_sign_in_time).text = TimeFormatter.formatTime(brief.loginTime?.toLongOrNull())
            // A selected entry gets the default background and a disabled button, so it cannot be
            // invited again from this row.
            if(!brief.isSelected){
                view.findViewById<TextView>(R.id.tv_invite).setBackgroundResource(R.drawable.lark_invite_friend_enable)
                view.findViewById<TextView>(R.id.tv_invite).isEnabled = true
            }else {
                view.findViewById<TextView>(R.id.tv_invite).setBackgroundResource(R.drawable.lark_invite_friend_default)
                view.findViewById<TextView>(R.id.tv_invite).isEnabled = false
            }
            // Sets the flag on the stored entry first, so the rebind triggered by
            // notifyItemChanged draws the disabled state, then reports the user id.
            view.findViewById<TextView>(R.id.tv_invite).setClickInterval {
                buddies[position].isSelected = true
                notifyItemChanged(position)
                onUserClick(buddies[position].userId)
            }
        }
    }
}
