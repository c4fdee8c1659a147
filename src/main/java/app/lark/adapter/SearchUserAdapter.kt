/*
 * Lists user search results between a header row and a load-more footer, each user row with an
 * invite button. Positions map as 0 for the header, 1 to n for users and n+1 for the footer, and
 * an empty result shows no rows at all, header included. setData replaces the results, appendUsers
 * adds a later page, and loadFinished is read by the footer each time it binds. Pressing invite
 * marks the model selected, redraws that row with a disabled button and reports the userId. Name
 * highlighting uses searchContent and highlight from SearchableAdapter.
 */
package app.lark.adapter

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.FooterViewHolder
import app.imageurl.ImageOptionsProvider
import app.imageurl.SearchableAdapter
import app.lark.R
import app.util.setClickInterval
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.lark_item_search_list.view.*
import kotlinx.android.synthetic.main.layout_load_more.view.*
import me.zennerel.model.data.search.SearchUserModel

class SearchUserAdapter(val context: Context, val userClickListener: (Int) -> Unit) :
        SearchableAdapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {
    /**
     * Read only when the footer binds, so a change shows once the footer is rebound, for example
     * by the notify in setData or appendUsers.
     */
    var loadFinished = false
    private var users: MutableList<SearchUserModel> = arrayListOf()
    private var disposables = CompositeDisposable()

    override fun getItemCount(): Int {
        // The two extra rows are the header and footer, so 3 users give 5 rows and 0 users give
        // none.
        return if (users.isEmpty()) 0 else users.size + 2
    }

    // 0: header, 1: user item, 2: load-more footer
    override fun getItemViewType(position: Int): Int {
        // With 3 users, position 0 is the header, 1 to 3 are users and 4 is the footer.
        return if (position == 0) 0 else if (position == users.size + 1) 2 else 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                val itemView = LayoutInflater.from(context).inflate(R.layout.lark_item_search_header, parent, false)
                SearchHeaderViewHolder(itemView)
            }
            1 -> {
                val itemView = LayoutInflater.from(context).inflate(R.layout.lark_item_search_list, parent, false)
                SearchUserViewHolder(itemView)
            }
            else -> {
                val itemView = LayoutInflater.from(context).inflate(R.layout.layout_load_more, parent, false)
                FooterViewHolder(itemView)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SearchUserViewHolder) {
            // Subtracting 1 skips the header, so position 1 binds users[0]; the header holder
            // needs no binding.
            holder.bindUser(users[position - 1], position)
        } else if (holder is FooterViewHolder) {
            holder.itemView.tv_describe.setTextColor(Color.parseColor("#A1A1B3"))
            holder.updateFooter(loadFinished, users.size, Int.MAX_VALUE)
        }
    }

    fun dispose() {
        disposables.dispose()
    }

    fun setData(list: List<SearchUserModel>?) {
        // A null or empty list leaves no users, so getItemCount drops to 0 and the header and
        // footer disappear too.
        users.clear()
        if (!list.isNullOrEmpty()) {
            users.addAll(list)
        }
        notifyDataSetChanged()
    }

    fun appendUsers(list: List<SearchUserModel>?) {
        // The notify runs even when nothing is added, which rebinds the footer with the current
        // loadFinished.
        if (!list.isNullOrEmpty()) {
            users.addAll(list)
        }
        notifyDataSetChanged()
    }

    override fun resolveAvatar(avatar: String?, width: Int, context: Context): String {
        return super<ImageOptionsProvider>.resolveAvatar(avatar, width, context)
    }

    override fun createOptions(version: Int): RequestOptions {
        return super<ImageOptionsProvider>.createOptions(version)
    }

    inner class SearchUserViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        fun bindUser(user: SearchUserModel, position: Int) {
            Glide.with(context)
                    .load(resolveAvatar(user.avatar, 40, context))
                    .apply(createOptions())
                    .into(rootView.iv_avatar)
            // Gender here is tested against the literal 1, and every other value counts as not
            // male.
            if (user.gender == 1) {
                rootView.iv_avatar.setGender(true)
            } else {
                rootView.iv_avatar.setGender(false)
            }

            // With a remark, the remark is the main line and the nickname is shown below it
            if (!TextUtils.isEmpty(user.note)) {
                rootView.tv_user_remark.visibility = View.VISIBLE
                rootView.tv_user_remark.text = highlight(searchContent, user.note)
                if (!TextUtils.isEmpty(user.name)) {
                    rootView.tv_user_name.visibility = View.VISIBLE
                    // The nickname line gets its label prefix from the third argument of
                    // highlight.
                    rootView.tv_user_name.text = highlight(searchContent, user.name, "昵称:")
                } else {
                    rootView.tv_user_name.visibility = View.GONE
                }
            } else {
                // Without a remark the name line is always shown, even when the name is empty.
                rootView.tv_user_name.visibility = View.VISIBLE
                rootView.tv_user_remark.visibility = View.GONE
                rootView.tv_user_name.text = highlight(searchContent, user.name)
            }

            // isSelected lives on the model, so once a user is invited the button stays disabled
            // each time that model is bound.
            if (!user.isSelected) {
                rootView.tv_invite.setBackgroundResource(R.drawable.lark_invite_friend_enable)
                rootView.tv_invite.isEnabled = true
            } else {
                rootView.tv_invite.setBackgroundResource(R.drawable.lark_invite_friend_default)
                rootView.tv_invite.isEnabled = false
            }

            // The model is marked selected before notifyItemChanged, so the rebind sees it and
            // disables the button. The captured position already includes the header offset.
            rootView.tv_invite.setClickInterval {
                user.isSelected = true
                notifyItemChanged(position)
                userClickListener.invoke(user.userId)
            }
        }
    }

    /**
     * Holds only the inflated header layout; onBindViewHolder never binds it.
     */
    class SearchHeaderViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {

    }
}
