/*
 * Shows user search results in a RecyclerView as a title row, one row per SearchUserModel in
 * dataList, and a load-more footer. Callers fill or reset the list through addItems and clearData,
 * and both call notifyDataSetChanged. getItemCount and getItemViewType then place the title at
 * position 0, the entries after it and the footer last. onBindViewHolder subtracts one from the
 * adapter position to reach dataList. searchType picks the title text and, when it is 0, lets the
 * note lead each row ahead of the name.
 */
package app.search.friend.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.call.common.ChannelUtil
import app.imageurl.FooterViewHolder
import app.imageurl.ImageOptionsProvider
import app.imageurl.SearchableAdapter
import app.resources.DrawableIds
import app.resources.IdRes
import app.resources.LayoutIds
import app.resources.StringResources
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import me.zennerel.model.data.search.SearchUserModel
import me.zennerel.model.data.user.UserGender

/**
 * searchType chooses the header string and the nickname layout in bind; item_click gets the user
 * id and the adapter position of the tapped row.
 */
class SearchBuddyAdapter(val context: Context, private val searchType: Int,val item_click:(userId:Int, position:Int)->Unit) : SearchableAdapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {

    /**
     * Read only when the footer row is bound, so a new value appears at the next rebind, such as
     * the one addItems triggers.
     */
    var hasMore = false

    private val dataList = ArrayList<SearchUserModel>()
    /**
     * Both gender drawables are loaded once per adapter and shared by every row.
     */
    private val maleIcon = ContextCompat.getDrawable(context, DrawableIds.gender_male)

    private val femaleIcon = ContextCompat.getDrawable(context, DrawableIds.gender_female)

    inner class BuddyViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(buddyModel: SearchUserModel, position: Int) {
            // The size 44 is passed with the context to avatarUrl to build the image address.
            val iconSize = 44
            //头像
            Glide.with(context)
                    .load(avatarUrl(buddyModel.avatar, iconSize, context))
                    .apply(createOptions())
                    .into(view.findViewById<CircleImageView>(IdRes.iv_buddy_avatar))

            // 昵称显示
            val showGender = ChannelUtil.shouldShowGender()
            // Any gender value other than UserGender.MALE.value gets the female icon; when
            // showGender is false this call leaves the nickname drawables as they were.
            if (showGender) {
                if (buddyModel.gender == UserGender.MALE.value) {
                    view.findViewById<TextView>(IdRes.tv_buddy_nickname).setCompoundDrawablesWithIntrinsicBounds(null, null, maleIcon, null)
                } else {
                    view.findViewById<TextView>(IdRes.tv_buddy_nickname).setCompoundDrawablesWithIntrinsicBounds(null, null, femaleIcon, null)
                }
            }
            //昵称
            if (searchType == 0) { //联系人搜索
                // For searchType 0, a non-empty note takes the main line and the name moves to the
                // second line with the 昵称: prefix; an empty name hides that second line.
                if (!TextUtils.isEmpty(buddyModel.note)) {
                    view.findViewById<TextView>(IdRes.tv_buddy_nickname).also {
                        it.visibility = View.VISIBLE
                        it.text = highlight(searchContent, buddyModel.note)
                    }
                    if (!TextUtils.isEmpty(buddyModel.name)) {
                        view.findViewById<TextView>(IdRes.tv_buddy_note).also {
                            it.visibility = View.VISIBLE
                            it.text = highlight(searchContent, buddyModel.name, "昵称:")
                        }
                    } else {
                        view.findViewById<TextView>(IdRes.tv_buddy_note).also {
                            it.visibility = View.GONE
                        }
                    }
                } else {
                    // With no note, the main line shows the name and the second line is hidden,
                    // even when the name is empty.
                    view.findViewById<TextView>(IdRes.tv_buddy_nickname).also {
                        it.visibility = View.VISIBLE
                    }
                    view.findViewById<TextView>(IdRes.tv_buddy_note).also {
                        it.visibility = View.GONE
                    }
                    view.findViewById<TextView>(IdRes.tv_buddy_nickname).also {
                        it.text = highlight(searchContent, buddyModel.name)
                    }
                }
            } else {
                // For other search types the note is ignored; an empty name hides both text lines,
                // leaving only the avatar.
                if (!TextUtils.isEmpty(buddyModel.name)) {
                    view.findViewById<TextView>(IdRes.tv_buddy_nickname).also {
                        it.visibility = View.VISIBLE
                    }
                    view.findViewById<TextView>(IdRes.tv_buddy_note).also {
                        it.visibility = View.GONE
                    }
                    view.findViewById<TextView>(IdRes.tv_buddy_nickname).also {
                        it.text = highlight(searchContent, buddyModel.name)
                    }
                } else {
                    view.findViewById<TextView>(IdRes.tv_buddy_nickname).also {
                        it.visibility = View.GONE
                    }
                    view.findViewById<TextView>(IdRes.tv_buddy_note).also {
                        it.visibility = View.GONE
                    }
                }
            }
            // position is the adapter position, which counts the title row, so the first entry
            // reports 1, not 0.
            itemView.setOnClickListener {
                item_click(buddyModel.userId, position)
            }
        }
    }

    override fun getItemCount(): Int {
        // An empty list gives 0 rows, with no title or footer; 3 entries give 5 rows: title at 0,
        // entries at 1 to 3, footer at 4.
        return if (dataList.isEmpty()) 0 else dataList.size + 2
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            position == 0 -> {
                2//标题
            }
            // The last position, dataList.size + 1, is the footer, so positions 1 to dataList.size
            // are entries.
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
                // 0, 1 and 2 map to search_buddy, search_favorite and search_fan; any other value
                // falls back to search_buddy.
                val title = when (searchType) {
                    0 -> StringResources.search_buddy
                    1 -> StringResources.search_favorite
                    2 -> StringResources.search_fan
                    else -> StringResources.search_buddy
                }
                holder.setHeaderTitle(title)
            }
            is BuddyViewHolder -> {
                // Subtracting one skips the title row, so position 1 reads dataList[0].
                val buddy = dataList[position - 1]
                holder.bind(buddy, position)
            }
            is FooterViewHolder -> {
                // hasMore, the current entry count and 10 are handed to the footer each time it is
                // bound.
                holder.updateFooter(hasMore, dataList.size, 10)
            }
        }
    }


    /**
     * The view types match getItemViewType; any type other than 2 or 1 builds the footer.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            2 -> {
                //标题
                SearchHeaderViewHolder(LayoutInflater.from(context).inflate(LayoutIds.user_item_search_header, parent, false))
            }
            1 -> {
                //搜索结果展示
                BuddyViewHolder(LayoutInflater.from(context).inflate(LayoutIds.user_item_search_buddy, parent, false))
            }
            else -> {
                //底部刷新
                FooterViewHolder(LayoutInflater.from(context).inflate(LayoutIds.layout_load_more, parent, false))
            }
        }
    }


    /**
     * Once the list is empty, getItemCount returns 0, so the title and footer disappear as well.
     */
    fun clearData() {
        dataList.clear()
        notifyDataSetChanged()
    }

    /**
     * With clear set, the list is replaced; a null or empty list then empties the adapter, while
     * without clear it only triggers a rebind.
     */
    fun addItems(list: List<SearchUserModel>?, clear: Boolean = false) {
        if (clear) dataList.clear()
        if (!list.isNullOrEmpty()) {
            dataList.addAll(list)
        }
        notifyDataSetChanged()
    }

}
