/*
 * Displays the saved accounts in a RecyclerView, one row each with avatar, name and formatted id,
 * and passes user actions to SwitchAccountPresenter. setData replaces all rows; each bound row
 * marks the signed-in account, ignores taps on it, asks the presenter to switch for any other, and
 * on long press confirms before asking the presenter to delete.
 */
package account.switcher

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.call.common.UserSession
import app.imageurl.ImageOptionsProvider
import app.resources.IdRes
import app.resources.LayoutIds
import app.resources.StringResources
import app.util.disableAssistAndAutoFill
import app.util.setClickInterval
import account.login.phone.SwitchAccountPresenter
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import me.zennerel.model.data.user.PWUser
import java.util.Locale

class SwitchAccountAdapter(val context: Context, val presenter: SwitchAccountPresenter) :
    RecyclerView.Adapter<SwitchAccountAdapter.AccountViewHolder>(), ImageOptionsProvider {

    /**
     * Owned by the adapter; setData copies the given elements in, so later changes to the caller's
     * list do not reach the rows.
     */
    private var pwUsers = ArrayList<PWUser>()
    override fun getItemCount() = pwUsers.size

    /**
     * A null or empty argument leaves the current rows untouched, so this cannot clear the list; a
     * non-empty one replaces every row and refreshes all of them.
     */
    fun setData(datas: ArrayList<PWUser>?) {
        datas?.run {
            if (size > 0) {
                pwUsers.clear()
                pwUsers.addAll(datas)
                notifyDataSetChanged()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountViewHolder {
        return AccountViewHolder(LayoutInflater.from(context).inflate(LayoutIds.user_item_switch_account, parent, false))
    }

    override fun onBindViewHolder(holder: AccountViewHolder, position: Int) {
        holder.bind(pwUsers[position], position)
    }

    inner class AccountViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(pwUser: PWUser, position: Int) {
            Glide.with(context).load(avatarUrl(pwUser.avatar,
                    42, context)).apply(placeholderOptions()).into(itemView.findViewById<CircleImageView>(IdRes.iv_drawer_avatar))
            itemView.findViewById<TextView>(IdRes.tv_switch_account_name).text = pwUser.name
            itemView.findViewById<TextView>(IdRes.tv_switch_account_number).text = String.format(Locale.getDefault(), context.getString(StringResources.app_id_number), pwUser.userId)
            val loginIcon = itemView.findViewById<ImageView>(IdRes.iv_switch_account_login)
            // The login icon shows only on the row whose userId equals UserSession.userId at bind
            // time.
            if (pwUser.userId == UserSession.userId) {
                loginIcon.visibility = View.VISIBLE
            } else {
                loginIcon.visibility = View.GONE
            }
            itemView.setClickInterval {
                // A tap on the account already in use returns early, so no switch is requested for
                // it.
                if (pwUser.userId == UserSession.userId) {
                    return@setClickInterval
                }
                presenter.switchToAccount(pwUser.userId)
            }
            // The position passed to deleteAccount is the one captured when this row was bound;
            // returning true consumes the long press so no click follows it.
            itemView.setOnLongClickListener {
                val alert = AlertDialog.Builder(context)
                        .setMessage(String.format(Locale.getDefault(), context.getString(StringResources.app_id_number_delete_tips), pwUser.userId))
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定") { _, _ ->
                            presenter.deleteAccount(pwUser.userId, position)
                        }
                        .create()
                alert.disableAssistAndAutoFill()
                alert.show()
                true
            }
        }
    }

}
