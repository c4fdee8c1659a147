/*
 * Shows friend search results in a RecyclerView. Position 0 is a header, then one row per user,
 * then usually a footer. setFirstList and appendUsers keep paging mode, where the footer loads
 * more. replaceUsers turns on showFooter, where the footer leads back to the first page, and its
 * withHeader flag removes the footer. computeItemCount and getViewType must describe the same
 * layout, because onBindViewHolder reads users[position - 1]. Footer taps call the presenter, and
 * user row taps go to onItemClick.
 */
package app.search.friend.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.call.common.ChannelUtil
import app.imageurl.ImageOptionsProvider
import app.search.presenter.FriendSearchPresenter
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import me.zennerel.model.data.search.SearchUserModel

class SearchFriendAdapter2(
        private val context: Context,
        private val presenter: FriendSearchPresenter,
        val onItemClick: (SearchUserModel, Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {

    /**
     * Backs the content rows, and row p shows users[p - 1] because the header comes first.
     */
    private val users = mutableListOf<SearchUserModel>()

    /**
     * Only replaceUsers sets this to true, and setFirstList and appendUsers clear it. It sets both
     * what the footer shows and what a tap on it does.
     */
    var showFooter = false
        private set

    /**
     * Read only for the paging footer. When true, the footer shows load-more text and a tap calls
     * loadMore. When false, it shows no-more text and a tap does nothing.
     */
    var hasMore = false

    /**
     * Only replaceUsers sets this, and it is read only while showFooter is on. When set, no footer
     * row is counted.
     */
    private var withHeader = false

    /**
     * Returns zero for an empty list. Otherwise it counts the users, one header, and one footer
     * unless both showFooter and withHeader are on. For example, 3 users in paging mode give 5
     * rows.
     */
    fun computeItemCount(): Int {
        return when {
            users.isEmpty()                     ->      0
            showFooter ->
                when {
                    withHeader                  ->      users.size + 1  // header + content
                    else                        ->      users.size + 2  // header + content + footer
                }

            else ->
                when {
                    else                        ->      users.size + 2  // header + content + footer
                }
        }
    }

    fun clearUsers() {
        users.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = computeItemCount()

    override fun getItemViewType(position: Int): Int = getViewType(position)

    /**
     * Header rows need no binding. The footer gets a fresh listener built from the flags at bind
     * time.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ContentViewHolder) {
            holder.bind(users[position - 1], presenter, context, position)
        } else if (holder is FooterViewHolder) {
            holder.bindFooter(showFooter, hasMore, presenter)
        }
    }

    /**
     * Type 0 is the header and 1 is content. Any other type, which means 2 from getViewType,
     * becomes the footer.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0x1 -> {
                ContentViewHolder(LayoutInflater.from(context).inflate(R.layout.user_item_content_search_friend, parent, false))
            }
            0x0 ->{
                HeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.user_item_header_search_friend, parent, false))
            }
            else -> {
                FooterViewHolder(LayoutInflater.from(context).inflate(R.layout.user_item_footer_search_friend, parent, false))
            }
        }
    }

    /**
     * Starts a new paged listing, with the footer as the load-more row.
     */
    fun setFirstList(userList : MutableList<SearchUserModel>) {
        showFooter = false
        users.clear()
        users.addAll(userList)
        notifyDataSetChanged()
    }

    /**
     * Adds one page at the end. For example, 10 users plus 5 new ones give 15, so rows 11 to 15
     * are reported as inserted. A null list clears showFooter but sends no change notice.
     */
    fun appendUsers(list : MutableList<SearchUserModel>?) {
        showFooter = false
        if (list == null) {
            return
        }
        users.addAll(list)
        // The header shifts the rows by one, so the new users go in after the old ones.
        notifyItemRangeInserted(users.size - list.size + 1, list.size)
    }

    /**
     * Shows a whole new list in the first-page mode. With withHeader true, only the header and the
     * users appear.
     */
    fun replaceUsers(userList: List<SearchUserModel>, withHeader: Boolean) {
        showFooter = true
        this.withHeader = withHeader
        users.clear()
        users.addAll(userList)
        notifyDataSetChanged()
    }

    /**
     * Returns 0 for the header, 1 for content and 2 for the footer, which sits at users.size + 1.
     * For example, with 3 users in paging mode, row 0 is the header, rows 1 to 3 are content and
     * row 4 is the footer. When showFooter and withHeader are both on, every row after 0 is
     * content.
     */
    fun getViewType(position: Int): Int {
        return when {
            users.isEmpty()                     ->      0x0
            showFooter ->
                when {
                    //--------------------------------------------------------------------------------------------------------------------------
                    withHeader                  ->      when {
                                                            position == 0                   ->    0x0    //header
                                                            else                            ->     0x1  //content
                                                        }
                    //--------------------------------------------------------------------------------------------------------------------------
                    else                        ->      when {
                                                            position == 0 -> 0x0     //header
                                                            position == users.size + 1 -> 0x2     //footer
                                                            else          -> 0x1    //content
                                                        }
                }
            //--------------------------------------------------------------------------------------------------------------------------
            else                                -> when {
                                                        position == 0 -> 0x0    //header
                                                        position == users.size + 1 -> 0x2   //footer
                                                        else          -> 0x1   //content
                                                    }
        }
    }

    //Content item View Holder
    inner class ContentViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Loads a size-50 avatar, highlights the presenter's current search text in the name and
         * in the followers/user-id line, and passes the position from bind time to onItemClick.
         */
        fun bind(user: SearchUserModel, presenter: FriendSearchPresenter, context: Context, position : Int) {

            val userAvatar: CircleImageView = itemView.findViewById(R.id.iv_user_avatar)
            Glide.with(context)
                    .load(buildAvatarUrl(user.avatar, 50, context))
                    .apply(createOptions())
                    .into(userAvatar)

            val userName: TextView = itemView.findViewById(R.id.tv_user_name)
            userName.text = presenter.highlightKeyword(presenter.searchContent, user.name)

            val likeAndUid = itemView.findViewById<TextView>(R.id.tv_like_and_uid)
            likeAndUid.text = presenter.highlightSearchText(presenter.searchContent, "${user.followersTotal}人喜欢/${user.userId}")

            itemView.setOnClickListener { userClick(user, position) }
        }

        private fun userClick(user: SearchUserModel, position : Int) = onItemClick(user, position)
    }


    class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * In showFooter mode, it shows tv_more_user, and also iv_more outside the Google build. It
         * keeps the load-more text INVISIBLE so its space stays. In paging mode, the first two are
         * GONE and the text shows load-more or no-more depending on hasMore.
         */
        fun bindFooter(showFooter: Boolean, hasMore: Boolean, presenter: FriendSearchPresenter) {
            if (showFooter) {
                val loadMoreUser = itemView.findViewById<TextView>(R.id.tv_more_user)
                loadMoreUser.visibility = View.VISIBLE
                if (ChannelUtil.AppConfig.isGoogleVersion().not()) {
                    val ivMore = itemView.findViewById<ImageView>(R.id.iv_more)
                    ivMore.visibility = View.VISIBLE
                }
                itemView.findViewById<TextView>(R.id.tv_load_more_and_finish).visibility = View.INVISIBLE
            } else {
                itemView.findViewById<TextView>(R.id.tv_more_user).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.iv_more).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.tv_load_more_and_finish).visibility = View.VISIBLE
                if (hasMore) {
                    itemView.findViewById<TextView>(R.id.tv_load_more_and_finish).setText(R.string.recycler_load_more)
                } else {
                    itemView.findViewById<TextView>(R.id.tv_load_more_and_finish).setText(R.string.recycler_no_more)
                }
            }
            itemView.setOnClickListener(FooterClickListener(showFooter, presenter, hasMore))
        }

        /**
         * Holds the flags from the last bind. A tap calls showFirstPage in showFooter mode, calls
         * loadMore when more pages exist, and otherwise does nothing.
         */
        class FooterClickListener(
                private val showFooter: Boolean,
                private val presenter: FriendSearchPresenter,
                private val hasMore: Boolean) : View.OnClickListener {
            override fun onClick(v: View?) {
                if (showFooter) {
                    presenter.showFirstPage()
                } else if (hasMore) {
                    presenter.loadMore()
                }
            }
        }
    }

    /**
     * Binds no data, so the header shows its layout exactly as inflated.
     */
    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)

}
