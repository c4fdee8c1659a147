/*
 * Lists side bar entries as rows with an icon, a title and a description. A tap passes the entry's
 * url to the onItemClicked callback from the constructor. replaceData swaps in a whole new list.
 */
package app.setting.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.imageurl.BaseRecyclerAdapter2
import app.ui.recording.BaseViewHolder
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import me.obvenia.obvenia.R
import me.zennerel.model.data.setting.SideBar

class SideBarAdapter(ctx: Context, data: MutableList<SideBar>,
                      val onItemClicked: (String)->Unit)
    : BaseRecyclerAdapter2<SideBar, SideBarAdapter.SideBarViewHolder>(data, ctx) {
    /**
     * Clears the list, then adds the new entries, then redraws all rows, since no per-item change
     * is computed.
     */
    fun replaceData(sideBars: MutableList<SideBar>) {
        items.clear()
        items.addAll(sideBars)
        notifyDataSetChanged()
    }

    inner class SideBarViewHolder(view: View) : BaseViewHolder(view) {
        fun bind(sideBar: SideBar, position: Int) {
            // The default drawable shows while the icon loads, when loading fails, and when icon
            // is null.
            Glide.with(context).load(sideBar.icon).apply(RequestOptions()
                    .placeholder(R.drawable.ic_default)
                    .error(R.drawable.ic_default)
                    .fallback(R.drawable.ic_default)).into(itemView.findViewById<ImageView>(R.id.iv_sidebar_icon))
            itemView.findViewById<TextView>(R.id.tv_sidebar_title).text = sideBar.title
            itemView.findViewById<TextView>(R.id.tv_sidebar_desc).text = sideBar.desc
            itemView.setOnClickListener {
                // A null url is passed as an empty string, so the callback always gets a String.
                onItemClicked(sideBar.url ?: "")
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): SideBarViewHolder {
        return SideBarViewHolder(inflater.inflate(R.layout.item_sidebar, parent, false))
    }

    override fun onBindViewHolder(hoder: SideBarViewHolder, i: Int) {
        hoder.bind(items[i], i)
    }
}
