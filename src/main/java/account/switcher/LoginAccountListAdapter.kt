/*
 * Shows saved login accounts for the phone-login screen in a RecyclerView. Each row has a
 * Glide-loaded avatar, the name and the account number, and a tap passes the account and phone
 * code to itemClick. Deleting a row first asks for confirmation. It then calls
 * AccountCache.hideAccount with fromPhoneLogin set, removes the account from the adapter's own
 * list, and passes what remains to PhoneLoginPresenter.setUserList. When the list empties, the
 * presenter's hideLoading is called. Rows are loaded only through setData.
 */
package account.switcher

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.ImageOptionsProvider
import app.util.disableAssistAndAutoFill
import app.util.orDefault
import app.cache.user.AccountCache
import app.resources.IdRes
import app.resources.LayoutIds
import account.login.phone.PhoneLoginPresenter
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Consumer
import me.zennerel.model.data.user.PWUser

class LoginAccountListAdapter(
        val context: Context,
        val callback: PhoneLoginPresenter?,
        val itemClick: (String, String) -> Unit
) : RecyclerView.Adapter<LoginAccountListAdapter.AccountViewHolder>(), ImageOptionsProvider {

    /**
     * The adapter keeps its own copy. setData fills it and deletions shrink it, so the list passed
     * to setData is never changed.
     */
    private var accounts = ArrayList<PWUser>()

    fun setData(list: ArrayList<PWUser>?) {
        // Null or empty input keeps the old rows but still triggers a refresh, so an empty list
        // cannot clear the adapter.
        if (list != null && list.size > 0) {
            accounts.clear()
            accounts.addAll(list)
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return accounts.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountViewHolder {
        val view = LayoutInflater.from(context).inflate(LayoutIds.user_item_login_account, parent, false)
        return AccountViewHolder(view)
    }

    override fun onBindViewHolder(holder: AccountViewHolder, position: Int) {
        val account = accounts[position]
        holder.bind(account, position)
    }

    inner class AccountViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        @SuppressLint("SetTextI18n")
        fun bind(user: PWUser, position: Int) {
            Glide.with(context).load(avatarUrl(user.avatar, 40, context))
                    .apply(createOptions())
                    .into(itemView.findViewById<View>(IdRes.civ_login_avatar) as CircleImageView)
            itemView.findViewById<TextView>(IdRes.tv_login_name).text = user.name
            // Accounts with country code 86 are shown without the code prefix
            if ("86" == user.phoneCode) {
                itemView.findViewById<TextView>(IdRes.tv_login_uid).text = user.loginAccount
            } else {
                // For example, phoneCode "1" with loginAccount "5550100" shows as "+1:5550100".
                itemView.findViewById<TextView>(IdRes.tv_login_uid).text = "+" + user.phoneCode + ":" + user.loginAccount
            }
            val ivDelete = itemView.findViewById<ImageView>(IdRes.iv_login_delete_account)
            // The listener captures the position at bind time. notifyDataSetChanged after each
            // deletion rebinds all rows, so the captured positions are updated.
            ivDelete.setOnClickListener(DeleteClickListener(user, position))
            itemView.setOnClickListener { v ->
                if (user.loginAccount.isNullOrEmpty()) {
                    return@setOnClickListener
                }
                itemClick.invoke(user.loginAccount.orDefault(), user.phoneCode.orDefault())
            }
        }

        private inner class DeleteClickListener(private val user: PWUser, private val position: Int) : View.OnClickListener {

            override fun onClick(v: View) {
                AlertDialog.Builder(context).setMessage("确定要删除帐号" + user.loginAccount + "吗?")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确认") { dialog, id ->
                            AccountCache.hideAccount(user.userId, fromPhoneLogin = true)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(Consumer<Boolean> { })
                            // The local removal does not wait for hideAccount to finish. The size
                            // check prevents an out-of-range removal if the captured position is
                            // past the end of the list.
                            if (accounts.size > position) {
                                accounts.removeAt(position)
                            }
                            // The presenter gets the shortened list before the rows are redrawn.
                            callback?.setUserList(accounts)
                            notifyDataSetChanged()
                            // When the last account is removed, the presenter is told to hide its
                            // loading state instead of showing the login page.
                            if (accounts.size == 0) {
                                callback?.hideLoading()
                            }
                        }
                        .create()
                        .apply { disableAssistAndAutoFill() }
                        .show()
            }
        }
    }
}
