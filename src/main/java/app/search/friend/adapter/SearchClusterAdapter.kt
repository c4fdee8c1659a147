/*
 * Shows group search results in a RecyclerView as a title row, one row per ChatRoomInfo in
 * dataList, and a load-more footer, using the same position layout as the user search list.
 * addItems and clearData change dataList and call notifyDataSetChanged; onBindViewHolder then
 * subtracts one from the position to reach an entry. Each row shows an avatar and the group name
 * and passes the whole ChatRoomInfo to item_click when tapped.
 */
package app.search.friend.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.FooterViewHolder
import app.imageurl.ImageOptionsProvider
import app.imageurl.SearchableAdapter
import app.resources.IdRes
import app.resources.LayoutIds
import app.resources.StringResources
import app.util.orDefault
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import me.zennerel.model.data.im.ChatRoomInfo

class SearchClusterAdapter(val context: Context, val item_click: (info: ChatRoomInfo) -> Unit) : SearchableAdapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {
    /**
     * Passed to the footer on each bind; a change shows at the next rebind, such as after
     * addItems.
     */
    var hasMore = false

    private val dataList = ArrayList<ChatRoomInfo>()

    inner class ClusterViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(tabFindGroupInfo: ChatRoomInfo) {
            val iconSize = 44
            //头像
            Glide.with(context)
                    .load(avatarUrl(tabFindGroupInfo.icon, iconSize, context))
                    .apply(createOptions())
                    .into(view.findViewById<CircleImageView>(IdRes.iv_cluster_avatar))
            //昵称
            if (!tabFindGroupInfo.name.isNullOrEmpty()) {
                view.findViewById<TextView>(IdRes.tv_cluster_nickname).also {
                    it.visibility = View.VISIBLE
                    it.text = highlight(searchContent, tabFindGroupInfo.name.orDefault())
                }
            } else {
                view.findViewById<TextView>(IdRes.tv_cluster_nickname).also {
                    it.visibility = View.GONE
                }
            }
            // The callback receives the full ChatRoomInfo, not an id or position.
            itemView.setOnClickListener {
                item_click(tabFindGroupInfo)
            }
        }
    }

    override fun getItemCount(): Int {
        // An empty list gives 0 rows with no title or footer; 4 groups give 6 rows, with the
        // footer at position 5.
        return if (dataList.isEmpty()) 0 else dataList.size + 2
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            position == 0 -> {
                2//标题
            }
            position == dataList.size + 1 -> {
                0//底部刷新
            }
            else -> {
                1//列表项
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is SearchHeaderViewHolder -> {
                holder.setHeaderTitle(StringResources.search_cluster)
            }
            is ClusterViewHolder -> {
                // Position 1 reads dataList[0], because position 0 is the title.
                holder.bind(dataList[position - 1])
            }
            is FooterViewHolder -> {
                // hasMore, the current entry count and 10 are passed to the footer.
                holder.updateFooter(hasMore, dataList.size, 10)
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
                ClusterViewHolder(LayoutInflater.from(context).inflate(LayoutIds.user_item_search_cluster, parent, false))
            }
            else -> {
                //底部刷新
                FooterViewHolder(LayoutInflater.from(context).inflate(LayoutIds.layout_load_more, parent, false))
            }
        }
    }

    /**
     * clear set with a null or empty list leaves the adapter empty; clear unset only appends.
     */
    fun addItems(list: List<ChatRoomInfo>?, clear: Boolean = false) {
        if (clear) dataList.clear()
        if (!list.isNullOrEmpty()) {
            dataList.addAll(list)
        }
        notifyDataSetChanged()
    }

    fun clearData() {
        dataList.clear()
        notifyDataSetChanged()
    }
}
