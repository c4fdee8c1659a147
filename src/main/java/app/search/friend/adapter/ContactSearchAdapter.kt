/*
 * Shows contact search results as a RecyclerView list with a header row, one row per contact, and
 * a footer row. updateContacts replaces the contacts and the total count. Its notifyDataSetChanged
 * call makes RecyclerView run getItemCount, getItemViewType, onCreateViewHolder and
 * onBindViewHolder again. Contacts sit at positions 1 to size, one past the header. A row click
 * passes the contact's userId to item_click. The footer flips the expanded flag and reports it
 * through footer_click without changing the rows.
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
import me.zennerel.model.data.user.Contact

class ContactSearchAdapter(val context: Context, val item_click: (Int)->Unit, val footer_click: (Boolean)->Unit): SearchableAdapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {

    /**
     * Total passed with the latest update, separate from the list size. Only the footer uses it,
     * to decide whether the toggle shows.
     */
    private var totalCount = 0
    /**
     * Changed only by a footer click. updateContacts leaves it as it was.
     */
    var expanded = false
        private set
    private val likeList = ArrayList<Contact>()

    override fun getItemCount(): Int {
        // No contacts means 0 rows, with no header and no footer. 2 contacts give 4 rows.
        return if (likeList.isEmpty()) 0 else likeList.size+2
    }

    // view types: 2 = header, 0 = footer, 1 = item
    override fun getItemViewType(position: Int): Int {

        // With 2 contacts, position 3 (size+1) is the footer and positions 1 and 2 are contacts.
        return when(position) {
            0 -> 2
            likeList.size+1 -> 0
            else -> 1
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Contact rows read likeList[position-1] because the header sits at 0.
        when(holder) {
            is SearchHeaderViewHolder -> holder.setHeaderTitle(StringResources.search_fan)
            is ContactItemHolder -> holder.bind(likeList[position-1])
            is FooterHolder -> holder.bindFooter(totalCount)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            2 -> SearchHeaderViewHolder(LayoutInflater.from(context).inflate(LayoutIds.user_item_search_header, parent, false))
            1 -> ContactItemHolder(LayoutInflater.from(context).inflate(LayoutIds.user_item_search_buddy, parent, false))
            else -> FooterHolder(LayoutInflater.from(context).inflate(LayoutIds.user_layout_search_bridge_footer, parent, false))
        }
    }


    /**
     * Null or empty input leaves the list empty, so the whole section disappears.
     */
    fun updateContacts(list: List<Contact>?, totalCount: Int) {
        this@ContactSearchAdapter.totalCount = totalCount
        likeList.clear()
        if (!(list.isNullOrEmpty())) {
            likeList.addAll(list)
        }
        // Rebinds every row, so the footer label catches up with expanded.
        notifyDataSetChanged()
    }

    inner class ContactItemHolder(val view: View): RecyclerView.ViewHolder(view) {

        fun bind(likeItemModel: Contact) {
            // Loads the contact avatar through the inherited URL builder and options, with a
            // rounded-corner transform on top.
            Glide.with(context)
                    .load(buildImageUrl(likeItemModel.avatar, 44, context))
                    .apply(createOptions())
                    .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(5, 0)))
                    .into(view.findViewById<CircleImageView>(IdRes.iv_buddy_avatar))
            // Set on every bind so recycled rows keep a consistent nickname and note state.
            view.findViewById<TextView>(IdRes.tv_buddy_nickname).visibility = View.VISIBLE
            view.findViewById<TextView>(IdRes.tv_buddy_note).visibility = View.GONE
            // Marks the current searchContent inside the contact name.
            view.findViewById<TextView>(IdRes.tv_buddy_nickname).text = highlight(searchContent, likeItemModel.name)
            // Reports only the userId, not the Contact object, and rebinds the listener for
            // recycled rows.
            itemView.setOnClickListener { item_click.invoke(likeItemModel.userId) }

        }
    }

    inner class FooterHolder(val view: View): RecyclerView.ViewHolder(view) {
        fun bindFooter(totalCount: Int) {
            // The footer layout is shown only when totalCount is above 2; otherwise it is hidden
            // but the row still exists.
            if (totalCount > 2) {
                // The text and arrow name the next action: collapse when expanded, expand when
                // not.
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
                    // Flips the flag before reporting it, so the callback gets the new state. The
                    // footer itself is not redrawn here.
                    expanded = !expanded
                    footer_click.invoke(expanded)
                }
            } else
                view.findViewById<LinearLayout>(IdRes.ll_search_bridge_footer).visibility = View.GONE
        }
    }
}
