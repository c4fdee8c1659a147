/*
 * Shows chat-room search results as a RecyclerView list made of a header row, one row per room,
 * and a footer row. updateChatRooms replaces the rooms and the total count. Its
 * notifyDataSetChanged call makes RecyclerView run getItemCount, getItemViewType,
 * onCreateViewHolder and onBindViewHolder again. Rooms sit at positions 1 to size, one past the
 * header. The footer flips the expanded flag and passes the new value to footer_click; the adapter
 * does not change its rows on a toggle.
 */
package app.search.friend.adapter

import android.content.Context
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
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import de.hdodenhof.circleimageview.CircleImageView
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import me.zennerel.model.data.im.ChatRoomInfo

class ChatRoomSearchAdapter(val context: Context, val item_click: (ChatRoomInfo)->Unit, val footer_click: (Boolean)->Unit): SearchableAdapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {

    /**
     * Count passed with the latest update, which may differ from the list size. Only the footer
     * reads it, to decide whether to show the toggle.
     */
    private var totalCount = 0
    /**
     * Readable from outside but changed only by a footer click. updateChatRooms does not reset it,
     * so it survives new results.
     */
    var expanded = false
        private set
    private val chatRoomList = ArrayList<ChatRoomInfo>()

    override fun getItemCount(): Int {
        // An empty list gives 0 rows, so the header and footer vanish too. Otherwise 3 rooms give
        // 5 rows: header, 3 rooms, footer.
        return if (chatRoomList.isEmpty()) 0 else chatRoomList.size+2
    }

    // view types: 2 = header, 0 = footer, 1 = item
    override fun getItemViewType(position: Int): Int {
        // With 3 rooms, position 0 is the header, position 4 (size+1) is the footer, and positions
        // 1 to 3 are rooms.
        return when(position) {
            0 -> 2
            chatRoomList.size+1 -> 0
            else -> 1
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Item rows read chatRoomList[position-1] because the header takes position 0.
        when(holder) {
            is SearchHeaderViewHolder -> holder.setHeaderTitle(StringResources.search_cluster)
            is ChatRoomItemHolder -> holder.bind(chatRoomList[position-1])
            is FooterHolder -> holder.bindFooter(totalCount)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            2 -> SearchHeaderViewHolder(LayoutInflater.from(context).inflate(LayoutIds.user_item_search_header, parent, false))
            1 -> ChatRoomItemHolder(LayoutInflater.from(context).inflate(LayoutIds.user_item_search_buddy, parent, false))
            else -> FooterHolder(LayoutInflater.from(context).inflate(LayoutIds.user_layout_search_bridge_footer, parent, false))
        }
    }


    /**
     * A null list and an empty list both leave the adapter with no rows, whatever totalCount is.
     */
    fun updateChatRooms(list: List<ChatRoomInfo>?, totalCount: Int) {
        this@ChatRoomSearchAdapter.totalCount = totalCount
        chatRoomList.clear()
        if (!(list.isNullOrEmpty())) {
            chatRoomList.addAll(list)
        }
        // Full refresh, so every row, including the footer's label, is rebound.
        notifyDataSetChanged()
    }

    inner class ChatRoomItemHolder(val view: View): RecyclerView.ViewHolder(view) {
        fun bind(chatRoomInfo: ChatRoomInfo) {
            // Loads the room icon into the avatar view through the inherited URL builder and
            // shared options, then adds a rounded-corner transform.
            Glide.with(context)
                    .load(buildImageUrl(chatRoomInfo.icon, 44, context))
                    .apply(createOptions())
                    .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(5, 0)))
                    .into(view.findViewById<CircleImageView>(IdRes.iv_buddy_avatar))
            // Both text views are set on every bind so a recycled row never keeps another state.
            view.findViewById<TextView>(IdRes.tv_buddy_nickname).visibility = View.VISIBLE
            view.findViewById<TextView>(IdRes.tv_buddy_note).visibility = View.GONE
            // Highlights the current searchContent within the room name.
            view.findViewById<TextView>(IdRes.tv_buddy_nickname).text = highlight(searchContent, chatRoomInfo.name)
            // The listener is replaced on each bind so a recycled row reports the room it now
            // shows.
            itemView.setOnClickListener { item_click.invoke(chatRoomInfo) }

        }
    }

    inner class FooterHolder(val view: View): RecyclerView.ViewHolder(view) {
        fun bindFooter(totalCount: Int) {
            // The toggle appears only when more than 2 results exist. With 2 or fewer the footer
            // row stays but its layout is hidden.
            if (totalCount > 2) {
                // The label and arrow show the action the next click will take: collapse when
                // expanded, expand otherwise.
                when(expanded) {
                    true -> {
                        view.findViewById<TextView>(IdRes.tv_search_bridge_footer).setText(StringResources.search_collapse)
                        view.findViewById<ImageView>(IdRes.iv_search_bridge_footer).setImageResource(DrawableIds.user_search_up)
                    }
                    false -> {
                        view.findViewById<TextView>(IdRes.tv_search_bridge_footer).setText(StringResources.search_expand)
                        view.findViewById<ImageView>(IdRes.iv_search_bridge_footer).setImageResource(DrawableIds.user_search_down)
                    }
                }
                view.findViewById<LinearLayout>(IdRes.ll_search_bridge_footer).visibility = View.VISIBLE
                view.findViewById<LinearLayout>(IdRes.ll_search_bridge_footer).setOnClickListener {
                    // Flips the flag and reports the new value. Nothing here rebinds the footer,
                    // so its label changes only when the row is bound again.
                    expanded = !expanded
                    footer_click.invoke(expanded)
                }
            } else
                view.findViewById<LinearLayout>(IdRes.ll_search_bridge_footer).visibility = View.GONE
        }
    }
}
