/*
 * Shows friend search results in a RecyclerView as a title row, one row per Friend, and a footer
 * that expands or collapses the list. setData replaces the entries and stores a separate
 * totalCount, which only decides whether the footer control is visible. Tapping the footer flips
 * expanded and passes the new value to footer_click. The rows shown change only when setData is
 * called again, and that call also rebinds the footer with its new label and arrow.
 */
package app.search.friend.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.ImageOptionsProvider
import app.imageurl.SearchableAdapter
import app.resources.DrawableIds
import app.resources.IdRes
import app.resources.LayoutIds
import app.resources.StringResources
import app.util.orDefault
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import de.hdodenhof.circleimageview.CircleImageView
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import me.zennerel.model.data.user.Friend

/**
 * item_click receives the friend's userId; footer_click receives the expanded state after it is
 * toggled.
 */
class SearchFriendAdapter(val context: Context, val item_click: (id: Int) -> Unit, val footer_click: (expanded: Boolean) -> Unit) : SearchableAdapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {
    private val dataList = ArrayList<Friend>()
    /**
     * Set only by setData, separately from dataList; the footer control shows only when it is
     * above 2.
     */
    private var totalCount = 0
    /**
     * Changed only by the footer click handler, and read when the footer is bound to choose
     * between the collapse and expand text and arrow.
     */
    var expanded = false
        private set
    inner class FriendViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(friend: Friend) {
            val iconSize = 44
            //头像
            Glide.with(context)
                    .load(avatarUrl(friend.avatar, iconSize, context))
                    .apply(createOptions())
                    .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(5, 0)))
                    .into(view.findViewById<CircleImageView>(IdRes.iv_buddy_avatar))

            // A non-empty note leads on the main line, and the name moves to the second line with
            // the 昵称: prefix; without a note, only the name is shown.
            if (!TextUtils.isEmpty(friend.note)) {
                view.findViewById<TextView>(IdRes.tv_buddy_nickname).also {
                    it.visibility = View.VISIBLE
                    it.text = highlight(searchContent, friend.note.orDefault())
                }
                if (!TextUtils.isEmpty(friend.name)) {
                    view.findViewById<TextView>(IdRes.tv_buddy_note).also {
                        it.visibility = View.VISIBLE
                        it.text = highlight(searchContent, friend.name.orDefault(), "昵称:")
                    }
                } else {
                    view.findViewById<TextView>(IdRes.tv_buddy_note).also {
                        it.visibility = View.GONE
                    }
                }
            } else {
                view.findViewById<TextView>(IdRes.tv_buddy_nickname).also {
                    it.visibility = View.VISIBLE
                }
                view.findViewById<TextView>(IdRes.tv_buddy_note).also {
                    it.visibility = View.GONE
                }
                view.findViewById<TextView>(IdRes.tv_buddy_nickname).also {
                    it.text = highlight(searchContent, friend.name.orDefault())
                }
            }
            // Only the userId is passed; the position is not reported.
            itemView.setOnClickListener {
                item_click(friend.userId)
            }
        }
    }

    inner class BridgeFooterViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bindFooter(count: Int) {
            // With totalCount of 2 or less, the footer control is hidden and no click listener is
            // set in this call.
            if (count > 2) {
                if (expanded) {
                    view.findViewById<TextView>(IdRes.tv_search_bridge_footer).setText(StringResources.search_collapse)
                    view.findViewById<ImageView>(IdRes.iv_search_bridge_footer).setImageResource(DrawableIds.user_search_up)
                } else {
                    view.findViewById<TextView>(IdRes.tv_search_bridge_footer).setText(StringResources.search_expand)
                    view.findViewById<ImageView>(IdRes.iv_search_bridge_footer).setImageResource(DrawableIds.user_search_down)
                }
                view.findViewById<LinearLayout>(IdRes.ll_search_bridge_footer).visibility = View.VISIBLE
                view.findViewById<LinearLayout>(IdRes.ll_search_bridge_footer).setOnClickListener {
                    // Only the flag flips here; the label and arrow update when the footer is
                    // bound again, for example after setData calls notifyDataSetChanged.
                    expanded = !expanded
                    footer_click.invoke(expanded)
                }
            } else {
                view.findViewById<LinearLayout>(IdRes.ll_search_bridge_footer).also {
                    it.visibility = View.GONE
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // An empty list gives 0 rows, so the footer is hidden even when totalCount is above 2.
        return if (dataList.isEmpty()) 0 else dataList.size + 2
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            position == 0 -> {
                2//标题
            }
            // The last position, dataList.size + 1, is the footer; position 0 is the title, and
            // everything between is an entry.
            position == dataList.size + 1 -> {
                //底部扩展
                0
            }
            else -> {
                1//展示
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is SearchHeaderViewHolder -> {
                holder.setHeaderTitle(StringResources.search_buddy)
            }
            is FriendViewHolder -> {
                // Position 1 reads dataList[0], because of the title row.
                val friend = dataList[position - 1]
                holder.bind(friend)
            }
            is BridgeFooterViewHolder -> {
                holder.bindFooter(this.totalCount)
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            2 -> {
                //标题
                SearchHeaderViewHolder(LayoutInflater.from(context).inflate(LayoutIds.user_item_search_header, parent, false))
            }
            1 -> {
                //搜索结果展示
                FriendViewHolder(LayoutInflater.from(context).inflate(LayoutIds.user_item_search_buddy, parent, false))
            }
            else -> {
                //底部扩展
                BridgeFooterViewHolder(LayoutInflater.from(context).inflate(LayoutIds.user_layout_search_bridge_footer, parent, false))
            }
        }
    }

    /**
     * This always replaces the whole list; a null or empty list with any count leaves zero rows.
     */
    fun setData(list: List<Friend>?,count:Int) {
        this.totalCount = count
        dataList.clear()
        if (!list.isNullOrEmpty()) {
            dataList.addAll(list)
        }
        notifyDataSetChanged()
    }

}
